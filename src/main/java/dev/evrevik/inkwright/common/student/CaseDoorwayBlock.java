/*
 * Marks the two empty cells standing above an open college case, and hands a player who touches
 * one to CollegeCaseBlock.walkThrough. Each cell stores FACING and its height as PART, so casePos
 * can step PART cells down to reach the case. A cell removes itself when its support below goes:
 * the lower cell needs the case, and the upper cell needs a lower doorway cell. Losing the case
 * therefore collapses the whole column from the bottom up. The cells have no collision, render
 * nothing, give no pick item and are never pathable for mobs.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.pathfinder.PathComputationType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The invisible doorway of an open {@link CollegeCaseBlock} — two {@link #PART}s
 * stacked above the case. A player walking into it goes through the case.
 */
public final class CaseDoorwayBlock extends Block {

    /** Same property as {@link CollegeCaseBlock#FACING}. */
    public static final DirectionProperty FACING = BlockStateProperties.f_61374_;
    /** 1 for the lower cell, 2 for the upper one. */
    public static final IntegerProperty PART = IntegerProperty.m_61631_("part", 1, 2);

    public CaseDoorwayBlock(final BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(this.f_49792_.m_61090_().m_61124_(FACING, Direction.NORTH).m_61124_(PART, 1));
    }

    @Override
    protected void m_7926_(final StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(FACING, PART);
    }

    /** The case this doorway cell stands on, {@link #PART} cells below it. */
    public static BlockPos casePos(final BlockState doorway, final BlockPos cell) {
        // For example, an upper cell (PART 2) at y=66 finds its case at y=64, and a lower cell
        // (PART 1) at y=65 finds the same case.
        return cell.m_6625_(doorway.m_61143_(PART));
    }

    @Override
    public void m_7892_(final BlockState state, final Level level, final BlockPos pos, final Entity entity) {
        // Travel is decided only on the server, and only for players; any other entity passes
        // through and nothing happens.
        if (level.f_46443_ || !(entity instanceof final ServerPlayer player)) {
            return;
        }
        final BlockPos caseAt = casePos(state, pos);
        // A leftover cell with no case beneath it does nothing here; its shape update below takes
        // it down.
        if (!(level.m_8055_(caseAt).m_60734_() instanceof CollegeCaseBlock)) {
            return;
        }
        // The state is read at the case, not at this cell, so the role and facing used for travel
        // come from the case itself.
        CollegeCaseBlock.walkThrough(level, caseAt, level.m_8055_(caseAt), player);
    }

    @Override
    public BlockState m_7417_(
            final BlockState state, final Direction direction, final BlockState neighbour,
            final LevelAccessor level, final BlockPos pos, final BlockPos neighbourPos) {
        // A cell without the case, or the lower part, right below it removes itself.
        if (direction == Direction.DOWN) {
            final int part = state.m_61143_(PART);
            // The lower cell (PART 1) must sit on a case. The upper cell (PART 2) must sit on a
            // doorway cell whose PART is 1. A doorway cell of any other height does not hold it.
            final boolean held = part == 1
                    ? neighbour.m_60734_() instanceof CollegeCaseBlock
                    : neighbour.m_60734_() instanceof CaseDoorwayBlock && neighbour.m_61143_(PART) == part - 1;
            if (!held) {
                // Once this cell is replaced, the cell above gets its own downward update and
                // fails the same check.
                return Blocks.f_50016_.m_49966_();
            }
        }
        return state;
    }

    @Override
    public VoxelShape m_5940_(
            final BlockState state, final BlockGetter level, final BlockPos pos, final CollisionContext context) {
        // Nothing solid from any side.
        return Shapes.m_83040_();
    }

    @Override
    public RenderShape m_7514_(final BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public ItemStack m_7397_(final BlockGetter level, final BlockPos pos, final BlockState state) {
        // Nothing to pick.
        return ItemStack.f_41583_;
    }

    /** Mobs do not path through a doorway. */
    @Override
    public boolean m_7357_(final BlockState state, final BlockGetter level, final BlockPos pos, final PathComputationType type) {
        return false;
    }

    @Override
    public BlockState m_6843_(final BlockState state, final Rotation rotation) {
        // Only FACING turns; PART stays the same, so the cell keeps its height above the case.
        return state.m_61124_(FACING, rotation.m_55954_(state.m_61143_(FACING)));
    }

    @Override
    public BlockState m_6943_(final BlockState state, final Mirror mirror) {
        return state.m_60717_(mirror.m_54846_(state.m_61143_(FACING)));
    }
}
