// Stand-in helper for Forge 47's overlay registration (RegisterGuiOverlaysEvent places overlays through it); not a real Forge class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.resources.ResourceLocation;

import org.jetbrains.annotations.Nullable;

public final class OverlayRegistration {
    private OverlayRegistration() {}

    public static void place(@Nullable ResourceLocation other, boolean above, ResourceLocation id, IGuiOverlay overlay) {
        GuiOverlayManager.insert(other, above, new NamedGuiOverlay(id, overlay));
    }
}
