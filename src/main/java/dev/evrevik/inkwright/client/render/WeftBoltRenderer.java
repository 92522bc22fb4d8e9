/*
 * Draws WeftBoltEntity with the base entity renderer and reports one fixed trail texture for it.
 * Its render override adds no drawing of its own and hands everything to the base.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.entity.WeftBoltEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;

public class WeftBoltRenderer extends EntityRenderer<WeftBoltEntity> {

    private static final ResourceLocation TRAIL =
            new ResourceLocation("inkwright", "textures/entity/bolt_trail.png");

    public WeftBoltRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(WeftBoltEntity entity) {
        // The same texture is returned for every bolt, whatever its state.
        return TRAIL;
    }

    @Override
    public void m_7392_(WeftBoltEntity entity, float entityYaw, float partialTick,
                         PoseStack poseStack, MultiBufferSource buffer, int packedLight) {
        // All arguments go straight to the base renderer, so the output is exactly what the base
        // draws for this entity.
        super.m_7392_(entity, entityYaw, partialTick, poseStack, buffer, packedLight);
    }
}
