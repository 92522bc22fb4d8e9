/*
 * Renders the Ink Titan as the forged mob model plus an extra layer that redraws the same model in
 * glow-only mode. That redraw is white, full-bright and additive, slightly enlarged, and has a
 * pulsing alpha. The layer is skipped whenever ShaderPacks reports a pack as active.
 */
package dev.evrevik.inkwright.client.render.ultimate;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.mob.ForgedMobModel;
import dev.evrevik.inkwright.client.mob.ForgedMobRenderer;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.ShaderPacks;
import dev.evrevik.inkwright.common.entity.ForgedMobEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Client view for the Ink Titan: the forged mob model plus a breathing white
 * glow sheen.
 */
public class InkTitanRenderer extends ForgedMobRenderer {

    private static final ResourceLocation WHITE =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    public InkTitanRenderer(EntityRendererProvider.Context context) {
        super(context);
        // Layers draw after the base model, so the sheen sits over the titan's normal pass.
        m_115326_(new Sheen(this));
    }

    private static final class Sheen extends RenderLayer<ForgedMobEntity, ForgedMobModel> {
        Sheen(RenderLayerParent<ForgedMobEntity, ForgedMobModel> parent) {
            super(parent);
        }

        @Override
        public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light,
                            ForgedMobEntity titan, float limbSwing, float limbSwingAmount,
                            float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            if (ShaderPacks.isActive()) return;          // no sheen while a shader pack is active
            ForgedMobModel model = m_117386_();
            // The sine sends the alpha between 0.40 and 0.70. The period is 2π/0.12 ≈ 52.4 ticks,
            // about 2.6 seconds at 20 ticks per second.
            float breathe = 0.55F + 0.15F * Mth.m_14031_(ageInTicks * 0.12F);
            pose.m_85836_();
            // Swell the shell slightly about the entity's vertical center.
            float mid = titan.m_20206_() * 0.5F;
            // Translate, scale, translate back keeps model height 1.501-mid fixed. For a titan 3
            // tall, mid is 1.5 and the fixed point is 0.001; width grows by 5% and height by 2%.
            pose.m_85837_(0, 1.501 - mid, 0);
            pose.m_85841_(1.05F, 1.02F, 1.05F);
            pose.m_85837_(0, mid - 1.501, 0);
            // The glow-only flag is set only around this draw and cleared straight after, so the
            // model's next use sees it false.
            model.glowOnly = true;
            // 15728880 is packed full block and sky light, so the sheen ignores world lighting.
            model.m_7695_(pose,
                    buffers.m_6299_(InkwrightRenderTypes.additiveEntity(WHITE)),
                    15728880, OverlayTexture.f_118083_, 1.0F, 1.0F, 1.0F, breathe);
            model.glowOnly = false;
            pose.m_85849_();
        }
    }
}
