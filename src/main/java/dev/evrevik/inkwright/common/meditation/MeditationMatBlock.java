package dev.evrevik.inkwright.common.meditation;

import dev.evrevik.inkwright.common.resonance.SpiritTrials;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The Meditation Mat: a thin floor mat to sit on.
 *
 * <p>Out in the world, using it seats the player for a {@link Meditation}, which initiates them the
 * first time it completes; an initiate who uses it crouching steps into their mind space instead
 * ({@link MindSpace#enter}). Inside the mind space it is the return mat, and using it steps the
 * player back to their body.</p>
 */
public class MeditationMatBlock extends Block {

    /** One pixel of mat, so the block can still be aimed at and clicked. */
    private static final VoxelShape SHAPE = Block.m_49796_(0, 0, 0, 16, 1, 16);

    public MeditationMatBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public VoxelShape m_5940_(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return SHAPE;
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // The client only swings; the server decides.
        if (level.f_46443_ || !(player instanceof ServerPlayer wright)
                || !(level instanceof ServerLevel server)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        if (MindSpace.isMind(level)) {
            // Stepping out by the mat is leaving on purpose, so a running spirit trial is abandoned
            // as "Return to body" abandons it.
            SpiritTrials.cancel(wright, true);
            MindSpace.leave(wright);
        } else if (wright.m_6047_() && Initiation.isInitiated(wright)) {
            // An initiate who kneels at the mat steps straight into their mind, to the archive.
            MindSpace.enter(server, wright);
        } else {
            // Meditation.begin checks the height, riding and the cap, and seats the player.
            Meditation.begin(server, wright, pos);
        }
        return InteractionResult.CONSUME;
    }
}
