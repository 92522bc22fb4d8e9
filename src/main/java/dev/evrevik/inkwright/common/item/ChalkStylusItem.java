/*
 * Opens the inscribe panel for an initiated player after a use in the air or on a block, with the
 * number of rune rings taken from CarriedFocusItem.ringsFor. An uninitiated player is refused with
 * a message, and the panel stays shut. Both paths act only on the server; the client only returns
 * its sided result.
 */
package dev.evrevik.inkwright.common.item;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;

import org.jetbrains.annotations.Nullable;

/**
 * The chalk stylus: opens the inscribe panel for an initiated player,
 * used in the air or on a block, with three rune rings plus any a
 * carried focus adds.
 */
public class ChalkStylusItem extends Item {

    /** Rune rings the stylus offers before any focus: three. */
    public static final int RUNE_SLOTS = 3;

    public ChalkStylusItem(Item.Properties properties) {
        super(properties);
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stylus = player.m_21120_(hand);
        // Refusal is checked before ringsFor, so a refused player spends no ink on a focus.
        if (!level.f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (refused(serverPlayer)) {
                return InteractionResultHolder.m_19100_(stylus);
            }
            // With a carried focus in the off-hand and ink available, 3 becomes 4 and one ink is
            // used each time the panel opens; otherwise the count stays at 3.
            InkwrightNetwork.openInscribe(serverPlayer,
                    CarriedFocusItem.ringsFor(serverPlayer, RUNE_SLOTS));
        }
        // Success on the client and consume on the server; a refusal has already returned a
        // failure above.
        return InteractionResultHolder.m_19092_(stylus, level.f_46443_);
    }

    @Override
    public InteractionResult m_6225_(UseOnContext context) {
        Player player = context.m_43723_();
        // No player in the context means there is no one to open the panel for.
        if (player == null) {
            return InteractionResult.PASS;
        }
        if (!context.m_43725_().f_46443_ && player instanceof ServerPlayer serverPlayer) {
            if (refused(serverPlayer)) {
                return InteractionResult.FAIL;
            }
            InkwrightNetwork.openInscribe(serverPlayer,
                    CarriedFocusItem.ringsFor(serverPlayer, RUNE_SLOTS));
        }
        return InteractionResult.m_19078_(context.m_43725_().f_46443_);
    }

    /** Tells an uninitiated player they are refused; true if so. */
    private static boolean refused(ServerPlayer player) {
        // Initiated players pass without any message; only a refusal sends one.
        if (Initiation.isInitiated(player)) {
            return false;
        }
        Initiation.sayRefusal(player);
        return true;
    }

    @Override
    public void m_7373_(ItemStack stack, @Nullable Level level,
            List<Component> tooltip, TooltipFlag flag) {
        // A single usage line; the focus's ink cost appears on the focus's own tooltip.
        tooltip.add(Component.m_237115_("tooltip.inkwright.stylus.use").m_130940_(ChatFormatting.GRAY));
    }
}
