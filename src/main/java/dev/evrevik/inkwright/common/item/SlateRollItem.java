/*
 * Checks that a slate roll may be laid, then spends one and opens the inscribing screen. The use
 * handler works on the server only and runs its checks in a fixed order: a present player, then
 * initiation through Initiation, then the placement test in lies. Only after all of them pass does
 * it shrink the stack, play a sound and call InkwrightNetwork.openInscribe. Any refusal returns
 * before the stack is touched, so a failed attempt costs nothing.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * A slate roll laid out on the ground. Right-click the top face of a sturdy block with room above it:
 * an initiated wright spends one roll and the inscribing screen opens
 * ({@link dev.evrevik.inkwright.common.network.InkwrightNetwork#openInscribe}).
 */
public class SlateRollItem extends Item {
    public static final int EXTRA_RUNE_RINGS = 2;

    public SlateRollItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // A use without a player, for example one started by a machine rather than a hand, passes
        // so other handlers can act.
        if (player == null) return InteractionResult.PASS;
        Level level = context.m_43725_();
        // Both the f_46443_ case and a non-ServerPlayer user end here, with the result picked from
        // that flag, and nothing is spent.
        if (level.f_46443_ || !(player instanceof ServerPlayer wright))
            return InteractionResult.m_19078_(level.f_46443_);
        // An uninitiated player gets the refusal from Initiation and FAIL before the ground is
        // even looked at.
        if (!Initiation.isInitiated(wright)) {
            Initiation.sayRefusal(wright);
            return InteractionResult.FAIL;
        }
        if (!lies(level, context.m_8083_(), context.m_43719_())) {
            wright.m_5661_(Component.m_237115_("message.inkwright.slate_roll.uneven")
                    .m_130940_(ChatFormatting.GRAY), true);
            return InteractionResult.FAIL;
        }
        ItemStack roll = context.m_43722_();
        // The roll is taken only here, after every check has passed, so a refused or uneven
        // placement leaves the stack whole.
        roll.m_41774_(1);
        level.m_5594_(null, context.m_8083_(), SoundEvents.f_12642_, SoundSource.PLAYERS, 0.8F, 0.9F);
        InkwrightNetwork.openInscribe(wright, 5);
        return InteractionResult.SUCCESS;
    }

    /** A face turned up, on a sturdy block outside two excluded tags, with a replaceable block over it. */
    private static boolean lies(Level level, BlockPos pos, Direction face) {
        // Only a click on the top face qualifies; a click on a side or the underside fails at
        // once.
        if (face != Direction.UP) return false;
        BlockState ground = level.m_8055_(pos);
        if (!ground.m_60783_(level, pos, Direction.UP)) return false;
        // A block in either tag is turned down even when its top face is sturdy.
        if (ground.m_204336_(BlockTags.f_13035_) || ground.m_204336_(BlockTags.f_144279_)) return false;
        return level.m_8055_(pos.m_7494_()).m_247087_();
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level, List<Component> tooltip, TooltipFlag flag) {
        // The three lines are fixed and never depend on the stack or the level.
        tooltip.add(Component.m_237115_("tooltip.inkwright.slate_roll.use").m_130940_(ChatFormatting.GRAY));
        tooltip.add(Component.m_237115_("tooltip.inkwright.slate_roll.cost").m_130940_(ChatFormatting.DARK_RED));
        tooltip.add(Component.m_237115_("tooltip.inkwright.slate_roll.not_a_sheet").m_130940_(ChatFormatting.DARK_GRAY));
    }
}
