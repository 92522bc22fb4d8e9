/*
 * Turns part of the player's weft into a sealed form item when the vessel is used on a slate
 * block. On the server, the code checks in order for a standing work near the player, a weft
 * capability, and at least MINIMUM_SEAL weft. It stops with a chat message at the first check that
 * fails. On success it spends up to 80 weft, uses up one vessel, hands over the form, plays a
 * sound and syncs the lowered weft to the client. The client returns its result early and changes
 * nothing.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.block.SlateBlock;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;
import dev.evrevik.inkwright.common.work.StandingWorks;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * Used on a slate near a standing work, seals up to 80 of the player's weft into a sealed form.
 */
public class WeftVesselItem extends Item {

    /** Below this much weft the seal is refused. */
    private static final float MINIMUM_SEAL = 20.0F;

    public WeftVesselItem(Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext ctx) {
        Level level = ctx.m_43725_();
        // Any block other than a slate passes, so the vessel does nothing there.
        if (!(level.m_8055_(ctx.m_8083_()).m_60734_() instanceof SlateBlock))
            return InteractionResult.PASS;

        Player player = ctx.m_43723_();
        if (player == null) return InteractionResult.PASS;
        // The client stops here, so only the server spends weft or creates items.
        if (level.f_46443_) return InteractionResult.m_19078_(true);

        // 48 is the range handed to StandingWorks.near around the player's block position.
        if (!StandingWorks.of((ServerLevel) level).near(player.m_20183_(), 48)) {
            say(player, "message.inkwright.seal.no_work");
            return InteractionResult.CONSUME;
        }

        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) {
            say(player, "message.inkwright.no_capacity");
            return InteractionResult.CONSUME;
        }

        // Worked cases: 120 weft seals 80, 35 seals 35, and 15 is below 20 and refused.
        float sealed = Math.min(80.0F, weft.current());
        if (sealed < MINIMUM_SEAL) {
            say(player, "message.inkwright.seal.overdraw");
            return InteractionResult.CONSUME;
        }
        // Weft is spent only after every check passes, so a refusal leaves it untouched.
        weft.spend(sealed);

        ItemStack form = SealedFormItem.of(sealed);
        ItemStack hand = ctx.m_43722_();
        // The vessel is shrunk first. If that empties the hand, the form takes its place;
        // otherwise the form goes to the inventory, with the fallback call when the inventory
        // cannot take it.
        hand.m_41774_(1);
        if (hand.m_41619_()) player.m_21008_(ctx.m_43724_(), form);
        else if (!player.m_150109_().m_36054_(form)) player.m_36176_(form, false);

        level.m_5594_(null, ctx.m_8083_(), SoundEvents.f_144243_, SoundSource.BLOCKS,
                0.9f, 0.7f);
        // The sync lets the client show the reduced weft. The message rounds the amount to a whole
        // number, so 35.4 is shown as 35.
        if (player instanceof ServerPlayer sp) {
            InkwrightNetwork.syncTo(sp, weft);
            sp.m_5661_(Component.m_237110_("message.inkwright.seal.closed",
                    new Object[]{String.format("%.0f", sealed)}), false);
        }
        return InteractionResult.CONSUME;
    }

    /**
     * Only server players get the message; any other player is silently skipped.
     */
    private static void say(Player player, String key) {
        if (player instanceof ServerPlayer sp)
            sp.m_5661_(Component.m_237115_(key), false);
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
                        List<Component> tip, TooltipFlag flag) {
        tip.add(Component.m_237115_("tooltip.inkwright.vessel.use")
                .m_130940_(ChatFormatting.GRAY));
        tip.add(Component.m_237115_("tooltip.inkwright.vessel.gate")
                .m_130940_(ChatFormatting.DARK_GRAY));
    }
}
