/*
 * During client setup on the mod bus, subscribes StormherdVfx.frame to every RenderLevelStageEvent
 * on the Forge game bus. enqueueWork defers that subscription to the main thread instead of
 * running it on the parallel setup dispatch.
 */
package dev.evrevik.inkwright.client.render.stormherd;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-only wiring for the Stormherd visual effects.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class StormherdClientSetup {

    private StormherdClientSetup() {
    }

    @SubscribeEvent
    public static void wireStormherdVfx(FMLClientSetupEvent event) {
        // Register the per-frame Stormherd effect renderer on the Forge event bus.
        event.enqueueWork(() -> MinecraftForge.EVENT_BUS.addListener(
                EventPriority.NORMAL, false,
                RenderLevelStageEvent.class, StormherdVfx::frame));
    }
}
