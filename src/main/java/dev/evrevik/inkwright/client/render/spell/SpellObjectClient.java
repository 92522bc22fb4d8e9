/*
 * Hooks the spell object entity into Forge's client-only mod-bus events. One handler binds the
 * type from SpellObjects.get() to SpellObjectRenderer's constructor, and the other passes
 * layer-definition registration to SpellObjectModels.
 */
package dev.evrevik.inkwright.client.render.spell;

import dev.evrevik.inkwright.common.registry.SpellObjects;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class SpellObjectClient {

    private SpellObjectClient() {
    }

    @SubscribeEvent
    public static void registerSpellObjectRenderers(EntityRenderersEvent.RegisterRenderers event) {
        event.registerEntityRenderer(SpellObjects.get(), SpellObjectRenderer::new);
    }

    @SubscribeEvent
    public static void registerSpellObjectLayers(EntityRenderersEvent.RegisterLayerDefinitions event) {
        SpellObjectModels.registerLayers(event);
    }
}
