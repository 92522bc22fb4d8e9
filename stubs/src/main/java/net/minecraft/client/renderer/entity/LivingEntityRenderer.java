// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.LivingEntityRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.entity;

import java.util.ArrayList;
import java.util.List;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.model.EntityModel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LivingEntity;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.common.MinecraftForge;

/** Poses the model and hands the draw to the model and each layer in turn, between Forge's RenderLivingEvent.Pre (which may cancel it) and Post; the buffers discard what is drawn. */
public abstract class LivingEntityRenderer<T extends LivingEntity, M extends EntityModel<T>> extends EntityRenderer<T>
        implements RenderLayerParent<T, M> {
    protected M f_115290_;
    protected final List<RenderLayer<T, M>> f_115291_ = new ArrayList<>();

    public LivingEntityRenderer(EntityRendererProvider.Context context, M model, float shadowRadius) {
        super(context);
        this.f_115290_ = model;
        this.f_114477_ = shadowRadius;
    }

    public final boolean m_115326_(RenderLayer<T, M> layer) {
        return f_115291_.add(layer);
    }

    @Override
    public M m_7200_() {
        return f_115290_;
    }

    @Override
    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
        if (MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Pre<>(entity, this, partialTick, pose, buffers, light))) return;
        pose.m_85836_();
        f_115290_.f_102608_ = entity.m_21324_(partialTick);
        f_115290_.f_102609_ = entity.m_20159_();
        f_115290_.f_102610_ = entity.m_6162_();
        float ageInTicks = entity.f_19797_ + partialTick;
        float headYaw = entity.m_6080_() - entity.m_146908_();
        float headPitch = entity.m_146909_();
        f_115290_.m_6839_(entity, 0.0F, 0.0F, partialTick);
        // Limb swing and its amount are passed as zero here and to the layers, where Minecraft
        // derives them from the walk animation, and the pose gets no scale, flip or body rotation.
        f_115290_.m_6973_(entity, 0.0F, 0.0F, ageInTicks, headYaw, headPitch);
        ResourceLocation texture = m_5478_(entity);
        if (texture != null && !entity.m_20145_()) {
            VertexConsumer buffer = buffers.m_6299_(f_115290_.renderType(texture));
            f_115290_.m_7695_(pose, buffer, light, m_115338_(entity, 0.0F), 1.0F, 1.0F, 1.0F, 1.0F);
        }
        if (!entity.m_5833_()) {
            for (RenderLayer<T, M> layer : f_115291_) {
                layer.m_6494_(pose, buffers, light, entity, 0.0F, 0.0F, partialTick, ageInTicks, headYaw, headPitch);
            }
        }
        pose.m_85849_();
        super.m_7392_(entity, entityYaw, partialTick, pose, buffers, light);
        MinecraftForge.EVENT_BUS.post(new RenderLivingEvent.Post<>(entity, this, partialTick, pose, buffers, light));
    }

    public static int m_115338_(LivingEntity entity, float whiteOverlay) {
        // Only hurt time picks the red tint here; Minecraft also tints while death time is above
        // zero.
        return OverlayTexture.m_118093_(OverlayTexture.m_118088_(whiteOverlay), OverlayTexture.m_118096_(entity.f_20916_ > 0));
    }
}
