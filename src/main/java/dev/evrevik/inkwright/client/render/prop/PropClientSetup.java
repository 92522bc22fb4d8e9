/*
 * Hooks the prop loader into client resource reloads on the mod event bus, so props are rebuilt
 * from assets on every reload.
 */
package dev.evrevik.inkwright.client.render.prop;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Registers the prop loader as a client resource reload listener. */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class PropClientSetup {
    private PropClientSetup() {}

    @SubscribeEvent
    public static void registerPropReloadListener(RegisterClientReloadListenersEvent event) {
        // Each reload replaces the loaded props and faults wholesale.
        event.registerReloadListener(Props.LISTENER);
    }
}
