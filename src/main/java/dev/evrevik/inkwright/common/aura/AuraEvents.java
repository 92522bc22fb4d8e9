package dev.evrevik.inkwright.common.aura;

import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Aura coating of a held stick. An initiated wright right-clicks a plain
 * stick, or sneak-right-clicks a reinforced stick, and pours a nearly full
 * Weft reserve into it; the whole reserve is spent.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class AuraEvents {

    private AuraEvents() {}

    @SubscribeEvent
    public static void onRightClick(PlayerInteractEvent.RightClickItem event) {
        Player wright = event.getEntity();
        // The client side stops here, so coating and spending happen only on the server.
        if (wright.m_9236_().f_46443_) return;
        if (!(wright instanceof ServerPlayer player)) return;

        ItemStack inHand = event.getItemStack();
        boolean soft = inHand.m_150930_(Items.f_42398_);
        boolean fitted = inHand.m_150930_(ModItems.REINFORCED_STICK.get());
        // Plain sticks take the coat on a right-click; reinforced sticks
        // take it only while the wright is sneaking.
        if (!soft && !(fitted && wright.m_6144_())) return;

        // Only initiated wrights may reinforce.
        if (!mayReinforce(player)) return;
        Weft weft = player.getCapability(WeftCapability.WEFT).orElse(null);
        if (weft == null) return;

        // A coat needs a nearly full reserve; an infinite one always suffices.
        if (!weft.isInfinite() && weft.current() < weft.max() * Aura.REQUIRED) {
            player.m_5661_(Component.m_237115_("message.inkwright.aura.not_full")
                    .m_130940_(ChatFormatting.DARK_AQUA), true);
            // The click is cancelled with FAIL, so the stick's own use does not run after a
            // refused coat.
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.FAIL);
            return;
        }
        // The coat spends the whole reserve.
        if (!weft.isInfinite()) weft.spend(weft.current());

        AuraObjects.coatHeld(player, event.getHand());

        if (player.m_9236_() instanceof ServerLevel sl) {
            AuraObjects.poured(sl, player);
        }

        player.m_5661_(Component.m_237115_("message.inkwright.aura.reinforced")
                .m_130940_(ChatFormatting.AQUA), true);
        // The click is cancelled with SUCCESS, so the stick's normal use does not also run.
        event.setCanceled(true);
        event.setCancellationResult(InteractionResult.SUCCESS);
    }

    /**
     * Whether the player has been initiated and so may use aura.
     */
    public static boolean mayReinforce(Player player) {
        // A player without the initiation capability counts as not initiated.
        return player.getCapability(Initiation.INITIATION)
                .map(i -> i.isInitiated())
                .orElse(false);
    }
}
