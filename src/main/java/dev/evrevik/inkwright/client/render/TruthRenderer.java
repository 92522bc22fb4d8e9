/*
 * Draws TruthEntity as a mob using the vanilla humanoid model, baked from a vanilla model layer,
 * with one fixed texture.
 */
package dev.evrevik.inkwright.client.render;

import dev.evrevik.inkwright.common.entity.TruthEntity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelLayers;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.MobRenderer;
import net.minecraft.resources.ResourceLocation;

public class TruthRenderer extends MobRenderer<TruthEntity, HumanoidModel<TruthEntity>> {

    private static final ResourceLocation WHITE =
            new ResourceLocation("inkwright", "textures/entity/truth.png");

    public TruthRenderer(EntityRendererProvider.Context ctx) {
        // The 0f shadow radius means no ground shadow is drawn under the entity.
        super(ctx, new HumanoidModel<>(ctx.m_174023_(ModelLayers.f_171162_)), 0f);
    }

    @Override
    public ResourceLocation m_5478_(TruthEntity entity) {
        // Every instance gets the same texture, whatever its state.
        return WHITE;
    }
}
