// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.Entity;

public abstract class EntityRenderer<T extends Entity> {
    protected final EntityRenderDispatcher f_114476_;
    protected float f_114477_;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.f_114476_ = context.entityRenderDispatcher();
    }

    /**
     * When the entity is not on fire this gives 0, where the real renderer reads the level's block
     * light at pos.
     */
    protected int m_6086_(T entity, BlockPos pos) {
        return entity.m_6060_() ? 15 : 0;
    }

    public boolean m_5523_(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum == null || frustum.m_113029_(entity.m_20191_());
    }

    public void m_7392_(T entity, float entityYaw, float partialTick, PoseStack pose, MultiBufferSource buffers, int light) {
    }

    public abstract ResourceLocation m_5478_(T entity);

}
