/*
 * Keeps a per-player eye status from accept, each entry lasting 60 game ticks past its arrival,
 * and reads it back through get, which hides expired entries; tick prunes them and logout empties
 * the map. At the end of each client tick, presses of the two key mappings become resonance
 * requests: UTILITY for ART and OPEN for PACTS, both with NONE. After the hotbar overlay draws,
 * the local player's status is drawn as a lower-right panel with a title, a pressure bar and a
 * hint naming the pact key. The nested Registration class registers both keys and adds a
 * RightEyeLayer to each player skin renderer.
 */
package dev.evrevik.inkwright.client;

import com.mojang.blaze3d.platform.InputConstants;

import dev.evrevik.inkwright.client.render.RightEyeLayer;
import dev.evrevik.inkwright.common.resonance.ResonanceNetwork;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;

/**
 * The Right Eye on this client: the pact and spirit art keys, the eye status above the hotbar,
 * and the eye layer on player renderers.
 *
 * Opening the pact record is on {@code J} and the spirit art on {@code K}.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ClientSpiritEye {

    public static final KeyMapping PACTS = new KeyMapping("key.inkwright.spirit_pacts",
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_J, "key.categories.inkwright");
    public static final KeyMapping ART = new KeyMapping("key.inkwright.spirit_art",
        InputConstants.Type.KEYSYM, GLFW.GLFW_KEY_K, "key.categories.inkwright");

    /**
     * The expires check is inclusive, so a status stored at world time 1000 is still returned by
     * get at 1060 and not at 1061.
     */
    private record Seen(ResonanceNetwork.EyeStatus status, long expires) {}
    /**
     * Keyed by player UUID, so a new status for the same player replaces the old one and restarts
     * its 60 ticks.
     */
    private static final Map<UUID, Seen> EYES = new HashMap<>();

    /** Stores a player's eye status for 60 ticks; an empty name clears it. */
    public static void accept(ResonanceNetwork.EyeStatus status) {
        Minecraft mc = Minecraft.m_91087_();
        // Without a world there is no clock to stamp the expiry, so the status is discarded.
        if (mc.f_91073_ == null) return;
        if (status.name().isEmpty()) {
            EYES.remove(status.player());
        } else {
            EYES.put(status.player(), new Seen(status, mc.f_91073_.m_46467_() + 60));
        }
    }

    /**
     * Returns null when there is no entry, no world or an expired entry; an expired entry stays in
     * the map until tick prunes it.
     */
    public static ResonanceNetwork.EyeStatus get(UUID player) {
        Minecraft mc = Minecraft.m_91087_();
        Seen seen = EYES.get(player);
        return seen != null && mc.f_91073_ != null && seen.expires >= mc.f_91073_.m_46467_() ? seen.status : null;
    }

    @SubscribeEvent
    public static void logout(ClientPlayerNetworkEvent.LoggingOut event) {
        EYES.clear();
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        Minecraft mc = Minecraft.m_91087_();
        // Key presses are read only when the local player exists and mc.f_91080_ is null;
        // otherwise they are left for a later tick.
        if (event.phase != TickEvent.Phase.END || mc.f_91074_ == null || mc.f_91080_ != null) return;
        // The loop sends one request each time the call returns true, so several presses
        // registered in one tick send several requests.
        while (ART.m_90859_()) {
            ResonanceNetwork.request(ResonanceNetwork.Action.UTILITY, ResonanceNetwork.NONE);
        }
        while (PACTS.m_90859_()) {
            ResonanceNetwork.request(ResonanceNetwork.Action.OPEN, ResonanceNetwork.NONE);
        }
        // Drop expired entries every 60 ticks
        if (mc.f_91074_.f_19797_ % 60 == 0) {
            // The schedule follows the player's f_19797_ counter while expiry is judged against
            // world time; with no world, every entry is dropped.
            EYES.entrySet().removeIf(e -> mc.f_91073_ == null || e.getValue().expires < mc.f_91073_.m_46467_());
        }
    }

    @SubscribeEvent
    public static void overlay(RenderGuiOverlayEvent.Post event) {
        Minecraft mc = Minecraft.m_91087_();
        // Drawing happens only after the hotbar overlay, and is skipped while the options flag
        // f_92062_ is set.
        if (mc.f_91074_ == null || mc.f_91066_.f_92062_
            || !event.getOverlay().id().equals(VanillaGuiOverlay.HOTBAR.id())) return;
        ResonanceNetwork.EyeStatus s = get(mc.f_91074_.m_20148_());
        if (s == null) return;
        GuiGraphics g = event.getGuiGraphics();
        // The panel is anchored 142 px from the right edge and 62 px from the bottom; its
        // background spans x-4 to x+135 and y-4 to y+28.
        int x = mc.m_91268_().m_85445_() - 142;
        int y = mc.m_91268_().m_85446_() - 62;
        g.m_280509_(x - 4, y - 4, x + 135, y + 28, 0xBC12212D);
        // Takeover outranks pressure; otherwise a pressure of 80 or more picks the second colour,
        // and anything lower the third.
        int c = s.takeover() ? 0xFFFF785F : s.pressure() >= 80 ? 0xFFFFB875 : 0xFF85E6D1;
        g.m_280056_(mc.f_91062_, s.takeover() ? "SPIRIT TAKEOVER" : (s.awake() ? "RIGHT EYE  /  AWAKE" : "RIGHT EYE  /  DORMANT"), x, y, c, false);
        g.m_280509_(x, y + 13, x + 130, y + 17, 0xFF33434B);
        // The fill caps pressure at 100 and scales it to the 130 px track with integer division:
        // pressure 45 gives 45*130/100 = 58 px.
        g.m_280509_(x, y + 13, x + Math.min(100, s.pressure()) * 130 / 100, y + 17, c);
        // The hint reads the current PACTS binding, so a rebound key shows its new name.
        g.m_280056_(mc.f_91062_, "Pressure " + s.pressure() + "  |  " + PACTS.m_90863_().getString() + ": pact",
            x, y + 20, 0xFFCBD7D2, false);
    }

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Registration {
        @SubscribeEvent
        public static void keys(RegisterKeyMappingsEvent event) {
            event.register(PACTS);
            event.register(ART);
        }

        @SuppressWarnings({"rawtypes", "unchecked"})
        @SubscribeEvent
        public static void layers(EntityRenderersEvent.AddLayers event) {
            for (String skin : event.getSkins()) {
                PlayerRenderer renderer = event.getSkin(skin);
                // The raw cast, with its warnings suppressed, hands the renderer to RightEyeLayer
                // as a RenderLayerParent; skins with no renderer are skipped.
                if (renderer != null) renderer.m_115326_(new RightEyeLayer((RenderLayerParent) renderer));
            }
        }
    }
}
