package dev.evrevik.inkwright.client.mob;

import dev.evrevik.inkwright.common.entity.ForgedMobEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.resources.ResourceLocation;

/**
 * Draws a forged mob entity through {@link ForgedMobModel}.
 */
public class ForgedMobRenderer extends LivingEntityRenderer<ForgedMobEntity, ForgedMobModel> {

    /** The model carries its own vertex colours, so vanilla's white texture
     * stands in as the sampler's texture. */
    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    public ForgedMobRenderer(EntityRendererProvider.Context context) {
        // 0.4 is only the starting shadow radius; m_7392_ replaces it on every render.
        super(context, new ForgedMobModel(), 0.4F);
    }

    @Override
    public ResourceLocation m_5478_(ForgedMobEntity entity) {
        // Every forged mob uses the same texture, and its colour comes from the vertices.
        return WHITE;
    }

    /** The shadow radius follows the body's width, with a small minimum. */
    @Override
    public void m_7392_(ForgedMobEntity entity, float yaw, float partialTick,
            com.mojang.blaze3d.vertex.PoseStack pose,
            net.minecraft.client.renderer.MultiBufferSource buffers, int light) {
        var d = entity.definition();
        // For example, a width of 2 gives 1.0 and a width of 0.2 gives 0.15. A null definition
        // gives 0.4.
        this.f_114477_ = d == null ? 0.4F : Math.max(0.15F, d.width() * 0.5F);
        // The radius is set before super so this frame's shadow uses it.
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

}
