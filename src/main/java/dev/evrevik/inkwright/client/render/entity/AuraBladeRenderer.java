package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraSwordMesh;
import dev.evrevik.inkwright.common.entity.AuraBladeEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * Draws an aura blade entity: anchored just below the top of its box, turned to the blade's
 * yaw and pitch, banked, then laid a quarter turn about X before the sword mesh is drawn.
 */
public class AuraBladeRenderer extends EntityRenderer<AuraBladeEntity> {
    /**
     * How far below the top of the entity's box the mesh is anchored.
     */
    private static final float SINK = 0.01F;

    public AuraBladeRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void m_7392_(AuraBladeEntity blade, float yaw, float partial, PoseStack pose,
                      MultiBufferSource buffers, int light) {
        // Every transform until the matching pop is undone before the base call, so the base
        // renderer gets the pose as it was passed in.
        pose.m_85836_();
        // Anchors the mesh SINK below the top of the box: a box 0.5 high puts it at 0.49.
        pose.m_252880_(0.0F, blade.m_20206_() - SINK, 0.0F);

        // Yaw is interpolated between last tick and this one by the partial tick, then negated.
        // The rotations compose in order, so each later turn acts in the frame the earlier ones
        // left.
        pose.m_252781_(Axis.f_252436_.m_252977_(-Mth.m_14189_(partial, blade.f_19859_, blade.m_146908_())));
        pose.m_252781_(Axis.f_252529_.m_252977_(Mth.m_14189_(partial, blade.f_19860_, blade.m_146909_())));

        // The bank comes after yaw and pitch, so it rolls the blade about its already aimed frame.
        pose.m_252781_(Axis.f_252403_.m_252977_(blade.bank(partial)));

        // The quarter turn comes last and acts in the blade's own frame just before the mesh is
        // drawn. Moving it earlier changes the final orientation.
        pose.m_252781_(Axis.f_252529_.m_252977_(90.0F));

        AuraSwordMesh.render(pose, buffers, light);

        pose.m_85849_();
        super.m_7392_(blade, yaw, partial, pose, buffers, light);
    }

    @Override
    public ResourceLocation m_5478_(AuraBladeEntity blade) {
        // Shares the sword mesh texture with the aura spear.
        return AuraSwordMesh.TEXTURE;
    }

}
