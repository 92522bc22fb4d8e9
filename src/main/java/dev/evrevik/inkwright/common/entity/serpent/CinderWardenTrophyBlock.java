/*
 * A horizontally facing block whose only state property is its facing. The facing starts at NORTH,
 * is set from the placement context, and is turned or mirrored along with the state. The shape is
 * a fixed stack of three boxes, and each placed block gets its own CinderWardenTrophyBlockEntity.
 */
package dev.evrevik.inkwright.common.entity.serpent;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

public final class CinderWardenTrophyBlock extends HorizontalDirectionalBlock implements EntityBlock {

    // Top of the trophy's shape, in pixels.
    static final double HEAD_TOP = 24.0;

    /**
     * In pixels: a full-width plinth 3 high, a 14-wide step from 3 to 6, and a 14-wide column from
     * 6 to 24, which ends at HEAD_TOP. All three boxes are centered, so the shape looks the same
     * from every facing.
     */
    private static final VoxelShape SHAPE = Shapes.m_83124_(
            Block.m_49796_(0, 0, 0, 16, 3, 16),
            Block.m_49796_(1, 3, 1, 15, 6, 15),
            Block.m_49796_(1, 6, 1, 15, 24, 15));

    public CinderWardenTrophyBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(f_54117_);
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // faces the placing player
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public BlockState m_6843_(BlockState state, Rotation rotation) {
        // Only the facing property changes, because it is the only one the builder above adds.
        return state.m_61124_(f_54117_, rotation.m_55954_(state.m_61143_(f_54117_)));
    }

    @Override
    public BlockState m_6943_(BlockState state, Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(f_54117_)));
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape comes back for every state and position, so it does not turn with the
        // facing.
        return SHAPE;
    }

    @Override
    public BlockEntity m_142194_(BlockPos pos, BlockState state) {
        return new CinderWardenTrophyBlockEntity(pos, state);
    }
}
