/*
 * Adds the strain veil overlay to Forge's GUI overlay stack when the mod event bus fires overlay
 * registration.
 */
package dev.evrevik.inkwright.client.strain;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Places the veil into the overlay stack, <em>below</em> the vanilla vignette.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StrainOverlays {

    private StrainOverlays() {
    }

    @SubscribeEvent
    public static void registerOverlays(RegisterGuiOverlaysEvent event) {
        // Placing the veil below the vignette layer means the vanilla vignette is painted over it.
        // "strain_vision" is the id of this layer.
        event.registerBelow(VanillaGuiOverlay.VIGNETTE.id(), "strain_vision",
                StrainOverlay.INSTANCE);
    }
}
