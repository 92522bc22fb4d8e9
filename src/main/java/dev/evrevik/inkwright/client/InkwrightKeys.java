package dev.evrevik.inkwright.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.evrevik.inkwright.common.network.AuraActionPacket;
import dev.evrevik.inkwright.common.network.AuraThrowPacket;
import dev.evrevik.inkwright.common.network.ChantlessCastPacket;
import dev.evrevik.inkwright.common.network.CrestActionPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.InputEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The mod's key mappings, registered on the mod bus; the nested {@link Input}
 * class polls them every client tick on the Forge bus, consuming every pending
 * press. Defaults: cast crest G, cycle crest V, chantless R, aura H, leaf B.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class InkwrightKeys {
    /**
     * Translation key for the controls-screen category that groups all five mappings.
     */
    private static final String CATEGORY = "key.categories.inkwright";

    // default keys are GLFW key codes
    public static final KeyMapping CAST_CREST = new KeyMapping(
            "key.inkwright.cast_crest", InputConstants.Type.KEYSYM, 71, CATEGORY);
    public static final KeyMapping CYCLE_CREST = new KeyMapping(
            "key.inkwright.cycle_crest", InputConstants.Type.KEYSYM, 86, CATEGORY);
    public static final KeyMapping CHANTLESS = new KeyMapping(
            "key.inkwright.chantless", InputConstants.Type.KEYSYM, 82, CATEGORY);
    public static final KeyMapping AURA = new KeyMapping(
            "key.inkwright.aura", InputConstants.Type.KEYSYM, 72, CATEGORY);
    public static final KeyMapping LEAF = new KeyMapping(
            "key.inkwright.leaf", InputConstants.Type.KEYSYM, 66, CATEGORY);

    private InkwrightKeys() {}

    @SubscribeEvent
    public static void register(RegisterKeyMappingsEvent event) {
        // Only registered mappings show in the controls screen and keep user rebinds.
        event.register(CAST_CREST);
        event.register(CYCLE_CREST);
        event.register(CHANTLESS);
        event.register(AURA);
        event.register(LEAF);
    }

    /** The input poller, subscribed on the Forge bus. */
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.FORGE)
    public static final class Input {
        private Input() {}

        @SubscribeEvent
        public static void clientTick(TickEvent.ClientTickEvent event) {
            // ClientTickEvent fires in both START and END phases; handling only END sends each
            // press once per tick.
            if (event.phase != TickEvent.Phase.END) return;
            var mc = Minecraft.m_91087_();
            // Without a player there is no one to cast for.
            if (mc.f_91074_ == null || mc.f_91080_ != null) return;   // no casts from inside a screen

            while (CAST_CREST.m_90859_()) InkwrightNetwork.sendToServer(new CrestActionPacket(CrestActionPacket.Action.CAST));
            while (CYCLE_CREST.m_90859_()) InkwrightNetwork.sendToServer(new CrestActionPacket(CrestActionPacket.Action.CYCLE));
            while (CHANTLESS.m_90859_()) InkwrightNetwork.sendToServer(new ChantlessCastPacket());
            while (AURA.m_90859_()) InkwrightNetwork.sendToServer(new AuraActionPacket());
        }

        /**
         * Empty-hand USE with nothing targeted throws the aura spear when allowed —
         * attacks, blocks and entity clicks are untouched.
         */
        @SubscribeEvent
        public static void onThrowUse(InputEvent.InteractionKeyMappingTriggered event) {
            var mc = Minecraft.m_91087_();
            // Only main-hand USE with the main-hand item passing the m_41619_ check reaches the
            // throw.
            if (!event.isUseItem() || event.getHand() != InteractionHand.MAIN_HAND
                    || mc.f_91074_ == null || !mc.f_91074_.m_21205_().m_41619_()) return;
            // A null hit result counts as nothing targeted, the same as MISS.
            if (mc.f_91077_ != null && mc.f_91077_.m_6662_() != HitResult.Type.MISS) return;
            if (!ClientAura.mayThrowSpear()) return;
            // Cancelling stops vanilla use handling for this press; the hand still swings.
            event.setCanceled(true);
            event.setSwingHand(true);
            InkwrightNetwork.sendToServer(new AuraThrowPacket());
        }
    }
}
