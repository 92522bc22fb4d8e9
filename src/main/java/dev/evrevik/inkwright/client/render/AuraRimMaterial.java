package dev.evrevik.inkwright.client.render;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * What the aura coat's rim shells are drawn in: the aura skin, added onto what lies behind, so
 * the stacked shells build up to a bright rim where the body turns away from the eye. Under a
 * shader pack the pack-safe variant of the same type is used.
 */
public final class AuraRimMaterial {

    private AuraRimMaterial() {}

    /**
     * Whether the coat can be drawn: the skin ships in the resources now loaded. Without it the
     * coat is left out rather than drawn as the missing texture. It is asked afresh each time, so
     * a resource pack that brings or drops the skin counts at once.
     */
    public static boolean ready() {
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        return resources != null && resources.m_213713_(AuraShell.SKIN).isPresent();
    }

    /** The rim surface; it takes the entity vertices a player model draws. */
    public static RenderType surface() {
        return InkwrightRenderTypes.additiveEntity(AuraShell.SKIN);
    }
}
