/*
 * Draws a thrown reinforced stick. The model is turned to the entity's interpolated yaw and pitch,
 * spun while recalled, flipped, scaled to 0.85, and then drawn. Its coating's aura is drawn in
 * that same pose, which is pushed before and popped after so none of it reaches the base renderer.
 */
package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.item.AuraStickRenderer;
import dev.evrevik.inkwright.client.render.item.InstrumentModels;
import dev.evrevik.inkwright.common.entity.ReinforcedStickEntity;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

public class ReinforcedStickRenderer extends EntityRenderer<ReinforcedStickEntity> {

    private final ModelPart stick;

    public ReinforcedStickRenderer(EntityRendererProvider.Context context) {
        super(context);
        this.stick = context.m_174023_(InstrumentModels.STICK);
    }

    @Override
    public void m_7392_(ReinforcedStickEntity entity, float yaw, float partialTick,
                      PoseStack pose, MultiBufferSource buffers, int light) {

        pose.m_85836_();
        // Each angle is interpolated between last tick's and this tick's rotation. For example,
        // partial 0.5 with yaw 10 then 20 gives 15, turned by -75.
        pose.m_252781_(Axis.f_252436_.m_252977_(
                        Mth.m_14179_(partialTick, entity.f_19859_, entity.m_146908_()) - 90.0F));
        pose.m_252781_(Axis.f_252403_.m_252977_(
                        Mth.m_14179_(partialTick, entity.f_19860_, entity.m_146909_()) + 90.0F));

        if (entity.isRecalled()) {
            // Spins 46 degrees per tick, so it turns 920 degrees after 20 ticks.
            pose.m_252781_(Axis.f_252436_.m_252977_((entity.f_19797_ + partialTick) * 46.0F));
        }

        pose.m_252781_(Axis.f_252403_.m_252977_(180.0F));
        pose.m_85841_(0.85F, 0.85F, 0.85F);

        stick.m_104301_(pose, buffers.m_6299_(RenderType.m_110458_(InstrumentModels.STICK_TEXTURE)),
                        light, OverlayTexture.f_118083_);

        // Drawn before the pop so the aura shares the stick's rotation, flip and scale.
        AuraStickRenderer.aura(pose, buffers, entity.coating());

        pose.m_85849_();
        super.m_7392_(entity, yaw, partialTick, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(ReinforcedStickEntity entity) {
        return InstrumentModels.STICK_TEXTURE;
    }
}
