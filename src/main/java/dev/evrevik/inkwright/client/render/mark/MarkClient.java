/*
 * Wires the marks into client start-up on the mod event bus. The layer-definition event is handed
 * whole to the mark registry, and the renderer event binds the falling pillar entity type to its
 * renderer's constructor.
 */
package dev.evrevik.inkwright.client.render.mark;

import dev.evrevik.inkwright.common.registry.MarkEntities;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client wiring for the marks: the model layer registrations and the falling
 * pillar's entity renderer.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT,
		bus = Mod.EventBusSubscriber.Bus.MOD)
public final class MarkClient {
	private MarkClient() {
	}

	@SubscribeEvent
	public static void registerLayerDefinitions(EntityRenderersEvent.RegisterLayerDefinitions event) {
		CreatureMarks.registerLayers(event);
	}

	@SubscribeEvent
	public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
		// The entity type is looked up when the event fires, not when the class loads.
		event.registerEntityRenderer(MarkEntities.FALLING_PILLAR.get(), FallingPillarRenderer::new);
	}
}
