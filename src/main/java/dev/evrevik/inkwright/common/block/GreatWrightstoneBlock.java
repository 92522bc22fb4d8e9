/*
 * A SlateBlock variant whose use action branches on a flag read from the player. When the flag is
 * false, it keeps the parent behaviour. Otherwise, on the server with a server player, it hands
 * the player and position to Schooling.offer and returns its result.
 */
package dev.evrevik.inkwright.common.block;

import dev.evrevik.inkwright.common.school.Schooling;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class GreatWrightstoneBlock extends SlateBlock {

    /**
     * Passes both numbers straight to SlateBlock; this class adds no state of its own.
     */
    public GreatWrightstoneBlock(BlockBehaviour.Properties properties, int extraRuneRings,
                                 int heightPixels) {
        super(properties, extraRuneRings, heightPixels);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        if (!player.m_36341_()) {
            return super.m_6227_(state, level, pos, player, hand, hit);
        }
        // Client calls and non-server players return without reaching Schooling, with a result
        // built from the client flag.
        if (level.f_46443_ || !(player instanceof ServerPlayer wright)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }
        return Schooling.offer(wright, pos);
    }
}
