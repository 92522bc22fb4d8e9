// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.LightningBoltRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.LightningBolt;

public class LightningBoltRenderer extends EntityRenderer<LightningBolt> {
    public LightningBoltRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    /**
     * Draws nothing, unlike Minecraft, which builds the bolt's quads here.
     */
    @Override
    public void m_7392_(LightningBolt bolt, float yaw, float partialTick, PoseStack pose, MultiBufferSource buffers,
            int light) {
    }

    @Override
    public ResourceLocation m_5478_(LightningBolt bolt) {
        return TextureAtlas.f_118260_;
    }
}
