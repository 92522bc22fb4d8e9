// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.GuiOverlayManager: only what Inkwright uses; not the real class.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.blaze3d.platform.Window;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.RenderGuiOverlayEvent;
import net.minecraftforge.common.MinecraftForge;

import org.jetbrains.annotations.Nullable;

/** The HUD overlays in drawing order: the vanilla ones, with those registered by RegisterGuiOverlaysEvent placed among them. */
public final class GuiOverlayManager {
    private static final List<NamedGuiOverlay> OVERLAYS = new ArrayList<>();

    static {
        for (VanillaGuiOverlay v : VanillaGuiOverlay.values()) OVERLAYS.add(v.type());
    }

    private GuiOverlayManager() {}

    public static synchronized List<NamedGuiOverlay> getOverlays() {
        return Collections.unmodifiableList(new ArrayList<>(OVERLAYS));
    }

    @Nullable
    public static synchronized NamedGuiOverlay findOverlay(ResourceLocation id) {
        for (NamedGuiOverlay o : OVERLAYS) if (o.id().equals(id)) return o;
        return null;
    }

    /** Host-internal: puts an overlay before or after another (or first/last when other is null). */
    static synchronized void insert(@Nullable ResourceLocation other, boolean above, NamedGuiOverlay overlay) {
        for (NamedGuiOverlay o : OVERLAYS) {
            if (o.id().equals(overlay.id())) throw new IllegalStateException("Overlay already registered: " + overlay.id());
        }
        int at = above ? OVERLAYS.size() : 0;
        if (other != null) {
            for (int i = 0; i < OVERLAYS.size(); i++) {
                if (OVERLAYS.get(i).id().equals(other)) {
                    at = above ? i + 1 : i;
                    break;
                }
            }
        }
        OVERLAYS.add(at, overlay);
    }

    /** Host-internal: draws every overlay in order, each between RenderGuiOverlayEvent.Pre (cancelable) and Post. */
    public static void renderOverlays(ForgeGui gui, GuiGraphics graphics, Window window, float partialTick) {
        int width = window.m_85445_();
        int height = window.m_85446_();
        for (NamedGuiOverlay overlay : getOverlays()) {
            if (MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Pre(window, graphics, partialTick, overlay))) continue;
            overlay.overlay().render(gui, graphics, partialTick, width, height);
            MinecraftForge.EVENT_BUS.post(new RenderGuiOverlayEvent.Post(window, graphics, partialTick, overlay));
        }
    }
}
