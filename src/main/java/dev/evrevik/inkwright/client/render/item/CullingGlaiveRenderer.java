package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.common.item.arms.CullingGlaiveItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.BlockEntityWithoutLevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Item renderer for the Culling Glaive: a textured pole (butt, haft, grip, collar and
 * two prongs) and, while lit, a glowing crescent head with a small back plate, both
 * wrapped in an aura shell, raked forward, gently rocking, and growing or shrinking
 * along their length as the glaive is lit or put out. A collar effect from the shared
 * {@link ImbuedArmsClient} kit is drawn with the head.
 */
public class CullingGlaiveRenderer extends BlockEntityWithoutLevelRenderer {

    // The two model layers: POLE is the haft with its fittings; CRESCENT holds the head parts.
    public static final ModelLayerLocation POLE =
            new ModelLayerLocation(new ResourceLocation("inkwright", "culling_glaive"), "main");
    /**
     * The crescent is a separate layer so it can be stretched and tinted without affecting the
     * pole.
     */
    public static final ModelLayerLocation CRESCENT =
            new ModelLayerLocation(new ResourceLocation("inkwright", "culling_glaive_crescent"), "main");

    public static final ResourceLocation POLE_TEXTURE =
            new ResourceLocation("inkwright", "textures/item/culling_glaive_model.png");

    private static final float ANCHOR = 12.0F;
    /** Half the crescent's height in model units; the head is scaled about this point. */
    private static final float HALF_LENGTH = 8.0F;

    // Half-extents of the head boxes, used for their aura shells.
    private static final float[] CRESCENT_HALF = {3.5F, 8.0F, 1.0F};
    private static final float[] BACK_HALF = {1.0F, 5.0F, 1.5F};

    /** The back plate's offset from the crescent, in model units. */
    private static final float BACK_X = 1.5F;
    private static final float BACK_Y = 2.0F;

    /** The fixed forward lean of the head, degrees. */
    private static final float RAKE = 16.0F;
    /** The amplitude of the head's rocking, degrees. */
    private static final float ROCK = 4.0F;
    /** The rocking rate (radians per game tick). */
    private static final double ROCK_RATE = 0.09D;

    /** Length of the extend/retract animation, game ticks. */
    private static final float SPRING = 7.0F;
    /** How far the extension overshoots before settling. */
    private static final float OVERSHOOT = 0.14F;

    // The aura tint and per-part trim.
    private static final float RED = 0.62F;
    private static final float GREEN = 0.86F;
    private static final float BLUE = 1.0F;
    private static final float CRESCENT_TRIM = 0.52F;
    private static final float BACK_TRIM = 0.22F;

    private static final float COLLAR_SIZE = 12.0F;
    private static final float COLLAR_STRENGTH = 0.85F;

    /**
     * The parts are static and filled lazily on the first render, after model layers have been
     * baked. All instances share them.
     */
    private static ModelPart pole;
    private static ModelPart crescent;
    private static ModelPart back;

    public CullingGlaiveRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    /** POLE: butt, haft, grip, collar and the two prongs angled outward at the top. */
    public static LayerDefinition pole() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("butt", CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-1.5F, 13.0F, -1.5F, 3.0F, 3.0F, 3.0F), PartPose.f_171404_);
        root.m_171599_("haft", CubeListBuilder.m_171558_().m_171514_(12, 0)
                .m_171481_(-1.0F, -10.0F, -1.0F, 2.0F, 24.0F, 2.0F), PartPose.f_171404_);
        root.m_171599_("grip", CubeListBuilder.m_171558_().m_171514_(20, 0)
                .m_171481_(-1.5F, 1.0F, -1.5F, 3.0F, 9.0F, 3.0F), PartPose.f_171404_);
        root.m_171599_("collar", CubeListBuilder.m_171558_().m_171514_(32, 0)
                .m_171481_(-1.5F, -13.0F, -1.5F, 3.0F, 4.0F, 3.0F), PartPose.f_171404_);
        root.m_171599_("prong_right", CubeListBuilder.m_171558_().m_171514_(44, 0)
                .m_171481_(-1.0F, -9.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.m_171423_(1.0F, -13.0F, 0.0F, 0.0F, 0.0F, 0.16F));
        root.m_171599_("prong_left", CubeListBuilder.m_171558_().m_171514_(44, 0)
                .m_171481_(-1.0F, -9.0F, -1.0F, 2.0F, 10.0F, 2.0F),
                PartPose.m_171423_(-1.0F, -13.0F, 0.0F, 0.0F, 0.0F, -0.16F));
        // The 64x32 size must match the layout of POLE_TEXTURE for the UV offsets above.
        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    /** CRESCENT: the crescent blade and its back plate, each centred on its own origin. */
    public static LayerDefinition crescent() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("crescent", CubeListBuilder.m_171558_().m_171514_(18, 0)
                .m_171481_(-3.5F, -8.0F, -1.0F, 7.0F, 16.0F, 2.0F), PartPose.f_171404_);
        root.m_171599_("back", CubeListBuilder.m_171558_().m_171514_(22, 21)
                .m_171481_(-1.0F, -5.0F, -1.5F, 2.0F, 10.0F, 3.0F), PartPose.f_171404_);
        // These UVs are sampled from ImbuedArmsClient.EDGE at render time, not from POLE_TEXTURE.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext displayContext, PoseStack pose,
                          MultiBufferSource buffer, int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.m_91087_();
        if (pole == null) {
            pole = mc.m_167973_().m_171103_(POLE);
        }
        // back is assigned together with crescent, so checking crescent alone covers both.
        if (crescent == null) {
            ModelPart cresc = mc.m_167973_().m_171103_(CRESCENT);
            crescent = cresc.m_171324_("crescent");
            back = cresc.m_171324_("back");
        }
        pose.m_85836_();
        // The model is centred in the item's unit cube before the half-turn, so it flips in place.
        pose.m_85837_(0.5D, 0.5D, 0.5D);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0F));

        VertexConsumer poleBase = buffer.m_6299_(RenderType.m_110458_(POLE_TEXTURE));
        pole.m_104301_(pose, poleBase, packedLight, packedOverlay);

        // The extension can exceed 1 while springing out, up to 1.14.
        float extend = extension(stack, mc);
        if (extend > 0.01F) {
            VertexConsumer edge = buffer.m_6299_(RenderType.m_110458_(ImbuedArmsClient.EDGE));
            pose.m_85836_();
            pose.m_85837_(0.0D, -0.75D, 0.0D);

            // The crescent: raked forward with a slow rock, stretched along its length by
            // the extension so it grows out of its base.
            pose.m_252781_(Axis.f_252403_.m_252977_(RAKE + rock(mc)));
            // The translate comes before the scale. The box spans -8..8 model units, so after both
            // it runs from -extend blocks to 0. One end stays pinned and the head grows from it:
            // extend 0.5 gives -0.5..0.
            pose.m_85837_(0.0D, -(HALF_LENGTH * extend) / 16.0D, 0.0D);
            pose.m_85841_(1.0F, extend, 1.0F);
            // 15728880 is full brightness.
            crescent.m_104306_(pose, edge, 15728880, packedOverlay, 0.78F, 0.94F, 1.0F, 1.0F);
            // CRESCENT_HALF must equal half the crescent box size (7, 16, 2), or the shell will
            // not fit.
            AuraShell.around(pose, buffer, crescent, CRESCENT_HALF, 1.0F, CRESCENT_TRIM, RED, GREEN, BLUE);

            // The back plate, offset from the crescent and stretched with it.
            pose.m_85836_();
            // This offset is applied after the stretch, so its vertical part shrinks with the
            // extension too.
            pose.m_85837_(BACK_X / 16.0D, BACK_Y / 16.0D, 0.0D);
            back.m_104306_(pose, edge, 15728880, packedOverlay, 0.86F, 0.97F, 1.0F, 1.0F);
            AuraShell.around(pose, buffer, back, BACK_HALF, 1.0F, BACK_TRIM, RED, GREEN, BLUE);
            pose.m_85849_();

            // The pose is popped back to the pole frame so the collar is neither raked nor
            // stretched.
            pose.m_85849_();

            ImbuedArmsClient.collar(pose, buffer, -COLLAR_SIZE, COLLAR_SIZE,
                    Math.min(1.0F, extend) * COLLAR_STRENGTH,
                    ImbuedArmsClient.BEARING_TOUCH, ImbuedArmsClient.VERB_SEVER, ImbuedArmsClient.TEMPER_CHAIN);
        }
        pose.m_85849_();
    }

    // The head's rocking angle in degrees; zero when there is no level.
    private static float rock(Minecraft mc) {
        if (mc.f_91073_ == null) return 0.0F;
        // Adding the partial tick keeps the rock smooth between game ticks.
        double t = mc.f_91073_.m_46467_() + mc.m_91296_();
        // The rock swings ±4 degrees with a period of about 2π / 0.09 ≈ 70 ticks.
        return ROCK * (float) Math.sin(t * ROCK_RATE);
    }

    // The head's extension: 1 when lit, 0 when out, animated over SPRING ticks after a
    // change (springing out with an overshoot, easing back in).
    private static float extension(ItemStack stack, Minecraft mc) {
        boolean out = CullingGlaiveItem.lit(stack);
        long changed = CullingGlaiveItem.changedAt(stack);
        // Long.MIN_VALUE means no recorded change, so the static state is shown.
        if (mc.f_91073_ != null && changed != Long.MIN_VALUE) {
            float elapsed = (mc.f_91073_.m_46467_() - changed) + mc.m_91296_();
            // A change time in the future, or a finished animation, snaps to the resting value.
            if (elapsed < 0.0F || elapsed >= SPRING) return out ? 1.0F : 0.0F;
            float p = elapsed / SPRING;
            // Retraction eases in from 1 to 0, so p = 0.5 gives 0.75.
            return out ? spring(p) : 1.0F - p * p;
        }
        return out ? 1.0F : 0.0F;
    }

    // An eased rise past 1 by OVERSHOOT over the first 70%, then a smooth settle back to 1.
    private static float spring(float p) {
        // Ease-out rise from 0 to 1.14 over the first 70%. For example, p = 0.35 gives 1.14 * 0.75
        // = 0.855.
        if (p < 0.7F) {
            float u = p / 0.7F;
            return (1.0F + OVERSHOOT) * (1.0F - (1.0F - u) * (1.0F - u));
        }
        // A smoothstep from 1.14 down to 1, ending exactly at 1 when p reaches 1.
        float u = (p - 0.7F) / 0.3F;
        return (1.0F + OVERSHOOT) - OVERSHOOT * (u * u * (3.0F - 2.0F * u));
    }
}
