/*
 * Registers CollegeCaseRenderer for the case block-entity type when the client-only mod event bus
 * fires renderer registration, so every case in the world is drawn through it.
 */
package dev.evrevik.inkwright.client.render.college;

import dev.evrevik.inkwright.common.student.CampusAccessContent;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Client-only wiring for the case's renderer.
 */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class CollegeCaseClient {

    private CollegeCaseClient() {}

    @SubscribeEvent
    public static void registerCaseRenderer(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference is the renderer provider; it ignores its context, so every
        // renderer instance draws through the one static look.
        event.registerBlockEntityRenderer(CampusAccessContent.CASE_ENTITY.get(), CollegeCaseRenderer::new);
    }
}
