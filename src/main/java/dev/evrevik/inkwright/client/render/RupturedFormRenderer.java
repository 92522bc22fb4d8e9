/*
 * Renders the Ruptured Form using a RupturedFormModel baked from RupturedFormModel.LAYER, one
 * fixed texture and a 0.35 shadow radius. The model computes its own animation and tint. This
 * class only supplies the model, the texture and a constant block light of 15.
 */
package dev.evrevik.inkwright.client.render;

import dev.evrevik.inkwright.common.entity.RupturedFormEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;

/** Renderer for the Ruptured Form. */
public class RupturedFormRenderer extends MobRenderer<RupturedFormEntity, RupturedFormModel> {
    private static final ResourceLocation TEXTURE =
            new ResourceLocation("inkwright", "textures/entity/ruptured_form.png");

    public RupturedFormRenderer(EntityRendererProvider.Context context) {
        super(context, new RupturedFormModel(context.m_174023_(RupturedFormModel.LAYER)), 0.35F);
    }

    @Override
    public ResourceLocation m_5478_(RupturedFormEntity entity) {
        return TEXTURE;
    }

    @Override
    protected int m_6086_(RupturedFormEntity entity, BlockPos pos) {
        return 15; // always drawn at full block light
    }
}
