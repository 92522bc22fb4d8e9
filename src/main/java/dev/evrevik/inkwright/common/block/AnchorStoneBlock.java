/*
 * Reports, when a player uses the block on the server, which standing work is recorded at its
 * position. The use handler looks up the entry through StandingWorks and passes it to report.
 * report sends either an idle message plus any pattern fault, or the law's name with the wright
 * value and then the law's rule text.
 */
package dev.evrevik.inkwright.common.block;

import dev.evrevik.inkwright.common.work.StandingWork;
import dev.evrevik.inkwright.common.work.StandingWorks;
import dev.evrevik.inkwright.common.work.WorkPattern;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class AnchorStoneBlock extends Block {

    private static final int ECHO_SHARDS_PER_DRAW = 1;

    public AnchorStoneBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6227_(BlockState state, Level level, BlockPos pos,
                                     Player player, InteractionHand hand, BlockHitResult hit) {
        // Client calls and cases without a server player or server level stop here. The result is
        // built from the client flag, so the two sides answer differently.
        if (level.f_46443_ || !(player instanceof ServerPlayer wright)
                || !(level instanceof ServerLevel serverLevel)) {
            return InteractionResult.m_19078_(level.f_46443_);
        }

        player.m_21120_(hand);
        // A null result means no work stands at this position, and report treats that as idle.
        StandingWork standing = StandingWorks.of(serverLevel).at(pos);
        report(serverLevel, wright, pos, standing);
        return InteractionResult.CONSUME;
    }

    private static void report(ServerLevel level, ServerPlayer wright, BlockPos pos,
                               StandingWork standing) {
        // When idle, WorkPattern.fault is asked why. A non-null value is sent as a second message.
        if (standing == null) {
            wright.m_5661_(Component.m_237115_("message.inkwright.work.idle"), false);
            String fault = WorkPattern.fault(level, pos);
            if (fault != null) {
                wright.m_5661_(Component.m_237115_(fault), false);
            }
            return;
        }
        // The standing message takes two arguments, the law's translated name and the wright
        // value. A separate message carries the law's rule key.
        wright.m_5661_(Component.m_237110_("message.inkwright.work.standing",
                Component.m_237115_(standing.law().translationKey()),
                standing.wright()), false);
        wright.m_5661_(Component.m_237115_(standing.law().ruleKey()), false);
    }

    /**
     * Scans slots in order and returns the first whose stack holds the same item as wanted,
     * ignoring count; returns -1 when no slot matches.
     */
    private static int findItem(Player player, ItemStack wanted) {
        for (int i = 0; i < player.m_150109_().m_6643_(); i++) {
            if (player.m_150109_().m_8020_(i).m_150930_(wanted.m_41720_())) {
                return i;
            }
        }
        return -1;
    }
}
