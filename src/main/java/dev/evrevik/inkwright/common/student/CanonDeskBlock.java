/*
 * Defines a full-cube desk whose block state stores a horizontal facing, a school number and a
 * seat number. Placing it by hand sets only the facing, while state() builds a fully specified
 * state for code that places desks. A main-hand use on the server passes the player and position
 * to CanonDesks.open.
 */
package dev.evrevik.inkwright.common.student;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A desk block carrying a facing, a school index and a seat index; using it opens the canon desk for
 * the player on the server.
 */
public final class CanonDeskBlock extends HorizontalDirectionalBlock {

    /**
     * state() stores StudentRole.ordinal() here, so only roles with ordinal 0 to 3 fit; setting a
     * larger value is rejected by the property.
     */
    public static final IntegerProperty SCHOOL = IntegerProperty.m_61631_("school", 0, 3);
    /**
     * state() passes its seat argument through unchecked, so callers must keep it within 0 to 15.
     */
    public static final IntegerProperty SEAT = IntegerProperty.m_61631_("seat", 0, 15);

    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 16, 16);

    public CanonDeskBlock(BlockBehaviour.Properties properties) {
        super(properties);
        m_49959_(f_49792_.m_61090_().m_61124_(f_54117_, Direction.NORTH)
                .m_61124_(SCHOOL, 0).m_61124_(SEAT, 0));
    }

    @Override
    protected void m_7926_(StateDefinition.Builder<Block, BlockState> builder) {
        builder.m_61104_(new Property[]{f_54117_, SCHOOL, SEAT});
    }

    @Override
    public BlockState m_5573_(BlockPlaceContext context) {
        // The desk faces opposite the direction the context reports, with school and seat left at
        // their default of 0.
        return m_49966_().m_61124_(f_54117_, context.m_8125_().m_122424_());
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Only the main hand reacts, so one click opens the desk once.
        if (hand != InteractionHand.MAIN_HAND) {
            return InteractionResult.PASS;
        }
        // Only the logical server opens the desk, where the player is a ServerPlayer.
        if (!level.f_46443_ && player instanceof ServerPlayer reader) {
            CanonDesks.open(reader, pos);
        }
        // Both sides report the click as handled, and the result differs only by whether the level
        // is client-side.
        return InteractionResult.m_19078_(level.f_46443_);
    }

    public static BlockState state(StudentRole role, int seat, Direction facing) {
        return CanonContent.DESK.get().m_49966_().m_61124_(f_54117_, facing)
                .m_61124_(SCHOOL, role.ordinal()).m_61124_(SEAT, seat);
    }
}
