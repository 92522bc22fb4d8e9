package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.client.render.prop.Props;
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
import net.minecraft.util.Mth;

/**
 * Limb regrow — bone, then muscle, then pale, sealed skin. The limb grows out
 * of the stump over the regrow window reported by {@link ClientLimbs}.
 */
public class RegrowLimbLayer extends RenderLayer<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> {

    /**
     * Textures for the bone and muscle stages; the flesh stage draws with the player's own skin
     * instead.
     */
    private static final ResourceLocation BONE_TEXTURE =
            new ResourceLocation("inkwright", "textures/entity/regrow_bone.png");
    private static final ResourceLocation MUSCLE_TEXTURE =
            new ResourceLocation("inkwright", "textures/entity/regrow_muscle.png");

    public static final String STAGE_BONE = "bone";
    public static final String STAGE_MUSCLE = "muscle";
    public static final String STAGE_FLESH = "flesh";

    /**
     * CubeDeformation grows each side by this many px, so a 4 px wide limb becomes a 1.9 px bone.
     * Muscle at -0.4 leaves 3.2 px, so each later stage covers the one before it.
     */
    private static final float BONE_DEFLATE = -1.05F;      // cuboid grow, px
    private static final float MUSCLE_DEFLATE = -0.4F;
    /**
     * The outer skin cube sits 0.25 px outside the base skin cube on every side.
     */
    private static final float OVERLAY_INFLATE = 0.25F;             // flesh: skin overlay layer
    // 12% of the bone already shows at the start; from then on the growth is
    // continuous, scaled about the socket so the limb stays attached to it.
    private static final float BONE_START_LENGTH = 0.12F;
    /**
     * Flesh grows in and is fully sealed by this fraction of the whole regrow.
     */
    static final float FLESH_SEALED_AT = 0.92F;
    /**
     * Starting argument of the pale tint, scaled down to 0 as the regrow ends. At progress 0.875
     * it is 0.65 * 0.5 = 0.325.
     */
    private static final float PALE_START = 0.65F;     // initial pale tint of the fresh flesh

    /**
     * Indexed by Limb.ordinal(). A new Limb constant also needs a SKIN_UV row and a case in
     * partFor.
     */
    private final ModelPart[] bone = new ModelPart[Limb.values().length];
    private final ModelPart[] muscle = new ModelPart[Limb.values().length];
    private final ModelPart[] flesh = new ModelPart[Limb.values().length];
    private final boolean slim;

    public RegrowLimbLayer(RenderLayerParent<AbstractClientPlayer, PlayerModel<AbstractClientPlayer>> parent,
                           EntityModelSet models, boolean slim) {
        super(parent);
        this.slim = slim;
        // Every limb gets all three stages. Each location comes from layerFor, so the definitions
        // registered for it must use the same limb, slim flag and stage.
        for (Limb limb : Limb.values()) {
            // Legs never take the slim layers, whatever the model's slim flag.
            boolean thin = slim && limb.isArm();
            bone[limb.ordinal()] = models.m_171103_(layerFor(limb, thin, STAGE_BONE)).m_171324_("limb");
            muscle[limb.ordinal()] = models.m_171103_(layerFor(limb, thin, STAGE_MUSCLE)).m_171324_("limb");
            flesh[limb.ordinal()] = models.m_171103_(layerFor(limb, thin, STAGE_FLESH)).m_171324_("limb");
        }
    }

    /**
     * For example, LEFT_ARM, slim, "muscle" gives inkwright:regrow_muscle_left_arm_slim with layer
     * "main". The stage goes into a resource path, so it must stay lowercase.
     */
    public static ModelLayerLocation layerFor(Limb limb, boolean slim, String stage) {
        String name = "regrow_" + stage + "_" + limb.name().toLowerCase(Locale.ROOT)
                + (slim && limb.isArm() ? "_slim" : "");
        return new ModelLayerLocation(new ResourceLocation("inkwright", name), "main");
    }

    /**
     * Any stage other than flesh or bone is built with the muscle deflation.
     */
    public static LayerDefinition buildLayer(Limb limb, boolean slim, String stage) {
        // Rows are taken by ordinal, so SKIN_UV must list limbs in Limb's declaration order.
        int[] uv = SKIN_UV[limb.ordinal()];
        float w = (limb.isArm() && slim) ? 3 : 4;
        // X spans are left arm -1..2 (slim) or -1..3, right arm -2..1 (slim) or -3..1, and legs
        // -2..2.
        float x = limb.isArm()
                ? (limb == Limb.LEFT_ARM ? -1 : (slim ? -2 : -3))
                : -2;
        // The cube's top edge is the socket. grown() uses the same -2 for arms and 0 for legs, and
        // the two must change together.
        float y = limb.isArm() ? -2 : 0;
        CubeListBuilder cube = CubeListBuilder.m_171558_();
        if (STAGE_FLESH.equals(stage)) {
            // Skin plus the inflated outer skin layer, as on the player model.
            cube.m_171514_(uv[0], uv[1]).m_171481_(x, y, -2, w, 12, 4);
            cube.m_171514_(uv[2], uv[3]).m_171488_(x, y, -2, w, 12, 4,
                    new CubeDeformation(OVERLAY_INFLATE));
        } else {
            cube.m_171514_(uv[0], uv[1]).m_171488_(x, y, -2, w, 12, 4,
                    new CubeDeformation(STAGE_BONE.equals(stage) ? BONE_DEFLATE : MUSCLE_DEFLATE));
        }
        MeshDefinition mesh = new MeshDefinition();
        // The constructor looks the part up by this same name "limb".
        mesh.m_171576_().m_171599_("limb", cube, PartPose.f_171404_);
        // 64x64 matches the SKIN_UV coordinates.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // {baseU, baseV, overlayU, overlayV} on the player skin, per limb.
    private static final int[][] SKIN_UV = {
            {32, 48, 48, 48}, // left arm
            {40, 16, 40, 32}, // right arm
            {16, 48, 0, 48},  // left leg
            {0, 16, 0, 32},   // right leg
    };

    /** Splint forms at 35% of the curve, ties off across this fraction of it. */
    static final float SPLINT_TIE = 0.04F;

    @Override
    public void m_6494_(PoseStack pose, MultiBufferSource buffers, int light, AbstractClientPlayer player,
                        float limbSwing, float limbSwingAmount, float partial, float bob,
                        float headYaw, float headPitch) {
        if (player.m_20145_() || player.m_5833_()) {
            return;
        }
        // Progress through the regrow window: 0 at its start, 1 when it ends.
        long gameTime = player.m_9236_().m_46467_();
        // A zero mask means nothing is regrowing, so the deadline is never read.
        int mask = ClientLimbs.regrowingNow(player.m_20148_(), gameTime);
        if (mask == 0) return;
        long deadline = ClientLimbs.regrowUntil(player.m_20148_());
        // Assumes a 160-tick window ending at the deadline. With 40 ticks left and partial 0.5,
        // this gives 1 - 39.5/160 ≈ 0.753, just past the flesh threshold.
        float progress = Mth.m_14036_(
                1.0F - ((deadline - gameTime - partial) / 160.0F), 0.0F, 1.0F);
        PlayerModel<AbstractClientPlayer> model = m_117386_();
        for (Limb limb : Limb.values()) {
            if ((mask & limb.bit()) == 0) continue;
            pose.m_85836_();
            partFor(model, limb).m_104299_(pose);
            // Bone grows first, muscle wraps over it from 0.35, flesh from 0.75.
            float b = Mth.m_14036_(progress / 0.35F, 0.0F, 1.0F);
            grown(pose, limb, Mth.m_14179_(b, BONE_START_LENGTH, 1.0F),
                    bone[limb.ordinal()],
                    buffers.m_6299_(RenderType.m_110458_(BONE_TEXTURE)),
                    light, OverlayTexture.f_118083_);
            // m runs from 0 at progress 0.35 to 1 at 0.75, where flesh starts; at 0.55 it is 0.5.
            // Both ends match the splint window in dressings.
            if (progress > 0.35F) {
                float m = Mth.m_14036_((progress - 0.35F) / 0.4F, 0.0F, 1.0F);
                grown(pose, limb, m, muscle[limb.ordinal()],
                        buffers.m_6299_(RenderType.m_110458_(MUSCLE_TEXTURE)),
                        light, OverlayTexture.f_118083_);
            }
            if (progress > 0.75F) {
                // The flesh is fully grown by FLESH_SEALED_AT; its pale tint
                // warms away over the rest of the regrow, from 0.75 to 1.
                float f = Mth.m_14036_((progress - 0.75F) / (FLESH_SEALED_AT - 0.75F), 0.0F, 1.0F);
                float paleT = Mth.m_14036_((progress - 0.75F) / 0.25F, 0.0F, 1.0F);
                int overlay = OverlayTexture.m_118093_(
                        OverlayTexture.m_118088_(PALE_START * (1.0F - paleT)),
                        OverlayTexture.m_118096_(false));
                grown(pose, limb, f, flesh[limb.ordinal()],
                        buffers.m_6299_(RenderType.m_110473_(player.m_108560_())),
                        light, overlay);
            }
            dressings(pose, buffers, limb, slim && limb.isArm(), progress, light);
            pose.m_85849_();
        }
    }

    /**
     * Splint, then cloth binding, around the limb while it grows. Positioned in
     * the limb part's own space, narrowed for slim arms.
     */
    public static void dressings(PoseStack pose, MultiBufferSource buffers, Limb limb,
                                 boolean slim, float progress, int light) {
        // cx and topY are in model px; they are divided by 16 when passed to Props.
        float cx;
        float topY;
        if (limb.isArm()) {
            float narrowing = slim ? 0.5F : 1.0F;
            cx = limb == Limb.LEFT_ARM ? narrowing : -narrowing;
            topY = -1.5F;
        } else {
            cx = 0.0F;
            topY = 0.5F;
        }
        // Callers pass slim already combined with isArm. A true value for a leg would still shrink
        // its props.
        float scale = slim ? 0.85F : 1.0F;
        // At exactly 0.75 the splint still shows and the binding does not, so the two never
        // overlap.
        if (progress > 0.35F && progress <= 0.75F) {
            // Splint while the muscle wraps; it eases in over SPLINT_TIE rather
            // than blinking on.
            float settle = Mth.m_14036_((progress - 0.35F) / 0.04F, 0.0F, 1.0F);
            // fit starts at 1.4 and eases quadratically to 1.0; at settle 0.5 it is 1.1. Alpha
            // starts at 0.4 and is capped at 1 from settle 0.6.
            float fit = 1.0F + 0.4F * (1.0F - settle) * (1.0F - settle);
            Props.draw("splint", pose, buffers,
                    Props.at(cx / 16.0, topY / 16.0, 0.0)
                            .scale(scale * fit).light(light)
                            .alpha(Math.min(1.0F, 0.4F + settle)));
        } else if (progress > 0.75F) {
            // The binding fades out over the last tenth of the regrow.
            float left = Mth.m_14036_((1.0F - progress) / 0.1F, 0.0F, 1.0F);
            // At progress 1 the binding is skipped entirely rather than drawn with zero alpha.
            if (left > 0.0F) {
                Props.draw("binding", pose, buffers,
                        Props.at(cx / 16.0, (topY + 4.0F) / 16.0, 0.0)
                                .scale(scale * 1.1F).light(light).alpha(left));
            }
        }
    }

    /** Draws a part scaled to {@code length} (0..1) along Y about its socket. */
    private static void grown(PoseStack pose, Limb limb, float length,
                              ModelPart part, VertexConsumer buffer, int light, int overlay) {
        // Zero or negative lengths draw nothing, which covers a stage at its very start.
        if (length <= 0.0F) return;
        // Converted from px to blocks; must equal the cube's y in buildLayer.
        float socketY = ((limb.isArm() ? -2.0F : 0.0F)) / 16.0F;
        pose.m_85836_();
        // The offsets on either side of the scale must stay equal and opposite, so the pivot is
        // the socket.
        pose.m_85837_(0, socketY, 0);
        pose.m_85841_(1.0F, length, 1.0F);
        pose.m_85837_(0, -socketY, 0);
        part.m_104301_(pose, buffer, light, overlay);
        pose.m_85849_();
    }

    /**
     * The switch has no default, so a new Limb constant won't compile until it gets a case here.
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
