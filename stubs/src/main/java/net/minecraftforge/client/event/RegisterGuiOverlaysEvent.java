// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterGuiOverlaysEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.client.event;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.gui.overlay.IGuiOverlay;
import net.minecraftforge.client.gui.overlay.OverlayRegistration;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.IModBusEvent;

/** Overlays registered here are placed into GuiOverlayManager's order, named under the active mod's namespace. */
public class RegisterGuiOverlaysEvent extends Event implements IModBusEvent {
    public RegisterGuiOverlaysEvent() {}

    public void registerBelowAll(String id, IGuiOverlay overlay) {
        OverlayRegistration.place(null, false, name(id), overlay);
    }

    public void registerBelow(ResourceLocation other, String id, IGuiOverlay overlay) {
        OverlayRegistration.place(other, false, name(id), overlay);
    }

    public void registerAbove(ResourceLocation other, String id, IGuiOverlay overlay) {
        OverlayRegistration.place(other, true, name(id), overlay);
    }

    public void registerAboveAll(String id, IGuiOverlay overlay) {
        OverlayRegistration.place(null, true, name(id), overlay);
    }

    private static ResourceLocation name(String id) {
        return new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), id);
    }

}
