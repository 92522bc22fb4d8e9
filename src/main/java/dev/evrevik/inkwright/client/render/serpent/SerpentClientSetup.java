/*
 * Wires up the magma serpent's client side on the mod event bus. It registers a renderer for each
 * of the five serpent entity types and a reload listener that loads the serpent's look. During
 * client setup it also adds a listener that passes each RenderLevelStageEvent to SerpentVfx.frame.
 * The same setup step gives SerpentFx the covers query, which the renderers also call to skip
 * effects that the VFX pass already draws.
 */
package dev.evrevik.inkwright.client.render.serpent;

import dev.evrevik.inkwright.common.entity.serpent.SerpentEntities;
import dev.evrevik.inkwright.common.entity.serpent.SerpentFx;

import net.minecraft.client.renderer.entity.NoopRenderer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client wiring for the magma serpent: entity renderers, the look reload
 * listener, and the VFX pass.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SerpentClientSetup {

    private SerpentClientSetup() {
    }

    @SubscribeEvent
    public static void registerSerpentRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SerpentEntities.MAGMA_SERPENT.get(), MagmaSerpentRenderer::new);
        event.registerEntityRenderer(SerpentEntities.MAGMA_GLOB.get(), MagmaGlobRenderer::new);
        // The molten pool draws nothing as an entity.
        event.registerEntityRenderer(SerpentEntities.MOLTEN_POOL.get(), NoopRenderer::new);
        event.registerEntityRenderer(SerpentEntities.MAGMA_WAVE.get(), MagmaSurgeRenderers.Wave::new);
        event.registerEntityRenderer(SerpentEntities.MAGMA_VENT.get(), MagmaSurgeRenderers.Vent::new);
    }

    @SubscribeEvent
    public static void registerSerpentLook(RegisterClientReloadListenersEvent event) {
        // Because it is a reload listener, the look is re-read on each resource reload, not only
        // at startup.
        event.registerReloadListener(new SerpentAssets());
    }

    @SubscribeEvent
    public static void wireSerpentVfx(FMLClientSetupEvent event) {
        // The frame listener goes on MinecraftForge.EVENT_BUS, the game bus, rather than the mod
        // bus this class subscribes to, because Forge posts level render events on the game bus.
        event.enqueueWork(() -> {
            // Draw the VFX each level render, and let common code ask whether
            // the VFX already covers an effect.
            MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false,
                    RenderLevelStageEvent.class,
                    SerpentVfx::frame);
            SerpentFx.answerWith(SerpentVfx::covers);
        });
    }
}
