/*
 * Renders lightning bolts on the client in place of the vanilla renderer, registered on the mod
 * event bus for the lightning bolt entity type. Each frame, before drawing a bolt, it asks Strikes
 * whether the bolt's spot is claimed. If the spot is claimed, that bolt is skipped for the frame;
 * if not, the vanilla drawing runs unchanged.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.look.Strikes;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LightningBoltRenderer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LightningBolt;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The vanilla bolt, drawn only when no mod strike claims its spot, so the same
 * lightning is not drawn twice.
 */
@Mod.EventBusSubscriber(modid = "inkwright", bus = Mod.EventBusSubscriber.Bus.MOD, value = Dist.CLIENT)
public final class StrikeBoltRenderer extends LightningBoltRenderer {

    public StrikeBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public void m_7392_(LightningBolt bolt, float yaw, float partialTick, PoseStack pose,
                        MultiBufferSource buffers, int light) {
        // The check runs on the bolt's current position each frame, so a claim that lapses lets
        // the vanilla bolt show again.
        if (Strikes.claims(bolt.m_20182_())) return;
        super.m_7392_(bolt, yaw, partialTick, pose, buffers, light);
    }

    @SubscribeEvent
    public static void register(EntityRenderersEvent.RegisterRenderers event) {
        // The constructor reference makes the game build this class instead of the vanilla bolt
        // renderer for every lightning bolt.
        event.registerEntityRenderer(EntityType.f_20465_, StrikeBoltRenderer::new);
    }
}
