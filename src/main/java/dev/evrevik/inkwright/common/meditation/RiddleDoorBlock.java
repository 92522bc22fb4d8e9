package dev.evrevik.inkwright.common.meditation;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * A panel of the sealed door in a mind archive room.
 *
 * <p>Using it in the mind space asks the player a riddle ({@link Riddles#ask}). The answer comes as
 * their next chat line, and a right one opens the door through {@link MindArchive#openDoor}.</p>
 */
public class RiddleDoorBlock extends Block {

    public RiddleDoorBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // Outside the mind space a panel is plain stone.
        if (!MindSpace.isMind(level)) {
            return InteractionResult.PASS;
        }
        if (level.f_46443_ || !(player instanceof ServerPlayer wright)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        // The game time stands in for the visit number: it only seeds the first pick, and a
        // pending riddle is asked again unchanged.
        Riddles.ask(wright, level.m_46467_());
        return InteractionResult.CONSUME;
    }
}
