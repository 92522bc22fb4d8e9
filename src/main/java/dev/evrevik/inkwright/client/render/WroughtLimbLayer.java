/*
 * Draws extra cubes over a player's arms and legs for each limb whose bit is set in the mask from
 * ClientLimbs. The static layerFor and buildLayer give a layer location and a mesh for each limb,
 * and the constructor looks up the part named "limb" from each of those layers. Each mesh is a
 * full-length sleeve plus an inflated cuff over its top, with slim arms one unit narrower. At
 * render time each selected part takes the transform of the matching part of the parent player
 * model before it is drawn, so the sleeve follows that limb's animation.
 */
package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.common.injury.Limb;

import java.util.Locale;

import net.minecraft.client.model.PlayerModel;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.RenderLayerParent;
import net.minecraft.client.renderer.entity.layers.RenderLayer;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;

public class WroughtLimbLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    private static final ResourceLocation TEXTURE =
            new ResourceLocation("inkwright", "textures/entity/wrought_limb.png");

    /**
     * Rows are indexed by Limb ordinal, so their order must match the Limb declaration. Each row
     * holds two coordinate pairs: the first is passed before the 12-tall sleeve cube and the
     * second before the cuff cube.
     */
    private static final int[][] UV = {{32, 48, 48, 48}, {40, 16, 40, 32}, {16, 48, 0, 48}, {0, 16, 0, 32}};
    /**
     * The cuff is grown by a quarter unit on every side, so it stands just off the sleeve it
     * covers.
     */
    private static final float CUFF_INFLATE = 0.25f;
    private static final int CUFF_DEPTH = 4;

    /**
     * One baked part per limb, indexed by ordinal and filled once in the constructor.
     */
    private final ModelPart[] parts = new ModelPart[Limb.values().length];

    public WroughtLimbLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                            EntityModelSet models, boolean slim) {
        super(parent);
        for (Limb limb : Limb.values()) {
            // The slim flag only matters for arms, so legs always load their single non-slim
            // layer.
            parts[limb.ordinal()] = models.m_171103_(layerFor(limb, slim && limb.isArm())).m_171324_("limb");
        }
    }

    /**
     * Builds names such as "wrought_left_arm", "wrought_left_arm_slim" or "wrought_right_leg".
     * Legs never get the "_slim" suffix, even when slim is true.
     */
    public static ModelLayerLocation layerFor(Limb limb, boolean slim) {
        String name = "wrought_" + limb.name().toLowerCase(Locale.ROOT)
                + (slim && limb.isArm() ? "_slim" : "");
        return new ModelLayerLocation(new ResourceLocation("inkwright", name), "main");
    }

    /**
     * Must be registered under the same limb and slim pair that layerFor names, or the
     * constructor's lookup fails. Both cubes use a 64x64 texture and share the same corner.
     */
    public static LayerDefinition buildLayer(Limb limb, boolean slim) {
        int[] uv = UV[limb.ordinal()];
        float width = limb.isArm() && slim ? 3f : 4f;
        float x;
        float y;
        // Worked x ranges: the left arm starts at -1 and spans -1..3, or -1..2 when slim. The
        // right arm starts at -3 and spans -3..1, or -2..1 when slim, so both arms keep one edge
        // at the same place. Legs span -2..2, from y 0 down 12 units.
        if (limb.isArm()) {
            y = -2;
            if (limb == Limb.LEFT_ARM) {
                x = -1;
            } else {
                x = slim ? -2f : -3f;
            }
        } else {
            x = -2f;
            y = 0f;
        }
        float z = -2f;
        MeshDefinition mesh = new MeshDefinition();
        // Full limb sleeve plus an inflated cuff over its top
        mesh.m_171576_().m_171599_("limb", CubeListBuilder.m_171558_()
                        .m_171514_(uv[0], uv[1]).m_171481_(x, y, z, width, 12f, 4f)
                        .m_171514_(uv[2], uv[3]).m_171488_(x, y, z, width, CUFF_DEPTH, 4f,
                                new CubeDeformation(CUFF_INFLATE)),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * Skips the player on either of the two player checks, and also when no limb is marked. In
     * both cases no buffer is fetched.
     */
    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                       float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                       float netHeadYaw, float headPitch) {
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }
        // The mask comes from ClientLimbs and has one bit per limb. For example, a mask holding
        // only the left-arm bit draws just the left sleeve.
        int mask = ClientLimbs.getWrought(player.m_20148_());
        if (mask == 0) {
            return;
        }
        VertexConsumer buffer = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        for (Limb limb : Limb.values()) {
            if ((mask & limb.bit()) == 0) {
                continue;
            }
            // The paired pose calls bracket each limb, so one limb's transform is not carried into
            // the next.
            pose.m_85836_();
            // Copies the parent model part's current pose onto the stack, then draws the sleeve in
            // that space.
            partFor(model, limb).m_104299_(pose);
            parts[limb.ordinal()].m_104301_(pose, buffer, light, OverlayTexture.f_118083_);
            pose.m_85849_();
        }
    }

    /**
     * The switch must name every Limb constant. A new limb needs a case here and a row in UV.
     */
    private static ModelPart partFor(PlayerModel<AbstractClientPlayer> model, Limb limb) {
        return switch (limb) {
            case LEFT_ARM -> model.f_102812_;
            case RIGHT_ARM -> model.f_102811_;
            case LEFT_LEG -> model.f_102814_;
            case RIGHT_LEG -> model.f_102813_;
        };
    }
}
