/*
 * When entity renderers are registered on the client mod bus, binds InkTitanRenderer as the
 * renderer for the INK_TITAN entity type.
 */
package dev.evrevik.inkwright.client.render.ultimate;

import dev.evrevik.inkwright.common.spell.ultimate.UltimateEntitiesC;

import net.minecraft.world.entity.EntityType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** Client renderer wiring for Ultimate forms. */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
public final class UltimateRenderersC {

    private UltimateRenderersC() {
    }

    @SubscribeEvent
    public static void renderers(EntityRenderersEvent.RegisterRenderers event) {
        // The raw EntityType cast drops the registry object's generic type, so
        // InkTitanRenderer::new is accepted without a matching type argument.
        event.registerEntityRenderer((EntityType) UltimateEntitiesC.INK_TITAN.get(), InkTitanRenderer::new);
    }
}
