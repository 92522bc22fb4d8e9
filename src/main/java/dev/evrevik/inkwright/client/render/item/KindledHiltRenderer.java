package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.common.item.arms.KindledHiltItem;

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
 * Renders the Kindled Hilt: the hilt model, and while lit, a glowing
 * two-part blade (edge and spine) that telescopes out past the collar,
 * wrapped in an aura, with a halo at the collar.
 *
 * <p><b>CLIENT ONLY.</b>
 */
public class KindledHiltRenderer extends BlockEntityWithoutLevelRenderer {

    // -- Layer locations --------------------------------------------------

    public static final ModelLayerLocation HILT = new ModelLayerLocation(
            new ResourceLocation("inkwright", "kindled_hilt"), "main");
    public static final ModelLayerLocation BLADE = new ModelLayerLocation(
            new ResourceLocation("inkwright", "kindled_hilt_blade"), "main");
    public static final ResourceLocation HILT_TEXTURE =
            new ResourceLocation("inkwright", "textures/item/kindled_hilt_model.png");

    /** Distance, in parts-of-16, from the hilt's origin to where the blade starts. */
    private static final float ANCHOR = 5.5f;
    /** Half of the blade's full length. */
    private static final float HALF_LENGTH = 8f;
    /** Half-boxes in parts-of-16, for the aura passes. */
    private static final float[] EDGE_HALF  = {2f, 8f, 0.5f};
    /**
     * These must stay half the blade() boxes: the edge is 4 × 16 × 1 and the spine 2 × 16 × 2.
     */
    private static final float[] SPINE_HALF = {1f, 8f, 1f};
    /** How long the extend and retract animation lasts, in ticks. */
    private static final float SPRING   = 5f;
    /** How far past full length the blade overshoots as it extends. */
    private static final float OVERSHOOT = 0.12f;

    /** Aura colour. */
    private static final float R = 0.62f, G = 0.86f, B = 1.0f;

    /** Aura strength over the edge and over the spine. */
    private static final float EDGE_TRIM  = 0.54f;
    private static final float SPINE_TRIM = 0.34f;

    /** Size and strength of the collar halo. */
    private static final float COLLAR_SIZE     = 10f;
    private static final float COLLAR_STRENGTH = 0.85f;

    /**
     * Shared by all instances and baked on first render. Edge and spine are set together, so
     * checking edge covers both.
     */
    private static ModelPart hilt, edge, spine;

    public KindledHiltRenderer() {
        super(Minecraft.m_91087_().m_167982_(),
                Minecraft.m_91087_().m_167973_());
    }

    // -- Layer builders ---------------------------------------------------

    public static LayerDefinition hilt() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        root.m_171599_("pommel",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2f, 6f, -2f, 4f, 3f, 4f),
                PartPose.f_171404_);
        root.m_171599_("pommel_cap",
                CubeListBuilder.m_171558_().m_171514_(12, 13)
                        .m_171481_(-1f, 8f, -1f, 2f, 2f, 2f),
                PartPose.f_171404_);
        root.m_171599_("grip",
                CubeListBuilder.m_171558_().m_171514_(16, 0)
                        .m_171481_(-1.5f, -1.5f, -1.5f, 3f, 9f, 3f),
                PartPose.f_171404_);
        root.m_171599_("guard",
                CubeListBuilder.m_171558_().m_171514_(28, 0)
                        .m_171481_(-2f, -3f, -2f, 4f, 2f, 4f),
                PartPose.f_171404_);

        // The quillons: thin bars angled out to either side.
        root.m_171599_("quillon_right",
                CubeListBuilder.m_171558_().m_171514_(44, 0)
                        .m_171481_(-1f, -1f, -1f, 5f, 2f, 2f),
                PartPose.m_171423_(2f, -2f, 0f, 0f, 0f, -0.3f));
        // This mirrors the right quillon. The box is shifted to -4..1 and the tilt reversed to
        // +0.3 radians, so the bars splay symmetrically.
        root.m_171599_("quillon_left",
                CubeListBuilder.m_171558_().m_171514_(44, 0)
                        .m_171481_(-4f, -1f, -1f, 5f, 2f, 2f),
                PartPose.m_171423_(-2f, -2f, 0f, 0f, 0f, 0.3f));

        // The collar above the guard, where the blade comes out.
        root.m_171599_("collar",
                CubeListBuilder.m_171558_().m_171514_(0, 13)
                        .m_171481_(-1.5f, -6.5f, -1.5f, 3f, 4f, 3f),
                PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, 64, 32);
    }

    public static LayerDefinition blade() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Both boxes are centred on the origin and 16 tall, so scaling y by the extent shrinks
        // them about their centre.
        root.m_171599_("edge",
                CubeListBuilder.m_171558_().m_171514_(0, 0)
                        .m_171481_(-2f, -8f, -0.5f, 4f, 16f, 1f),
                PartPose.f_171404_);
        root.m_171599_("spine",
                CubeListBuilder.m_171558_().m_171514_(10, 0)
                        .m_171481_(-1f, -8f, -1f, 2f, 16f, 2f),
                PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    // -- Rendering --------------------------------------------------------

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context,
                          PoseStack pose, MultiBufferSource buffers,
                          int light, int overlay) {
        Minecraft mc = Minecraft.m_91087_();
        if (hilt == null) {
            hilt = mc.m_167973_().m_171103_(HILT);
        }
        if (edge == null) {
            ModelPart blade = mc.m_167973_().m_171103_(BLADE);
            edge = blade.m_171324_("edge");
            spine = blade.m_171324_("spine");
        }

        pose.m_85836_();
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(180f));

        hilt.m_104301_(pose, buffers.m_6299_(
                RenderType.m_110458_(HILT_TEXTURE)), light, overlay);

        // This can exceed 1 during the overshoot, up to 1.12.
        float length = extent(stack, mc);
        // Below 0.01 the blade and the halo are both skipped.
        if (length > 0.01f) {
            VertexConsumer blooming = buffers.m_6299_(RenderType.m_110458_(ImbuedArmsClient.EDGE));

            // Move the blade's centre out past the collar and stretch it
            // by the current extent, so it grows out of the hilt.
            pose.m_85836_();
            // The centre sits at ANCHOR + 8 × length and the half-length is 8 × length, so the
            // near end stays at ANCHOR, inside the collar (y -6.5 to -2.5). At length 0.5 the
            // blade spans 5.5 to 13.5; at 1 it spans 5.5 to 21.5.
            pose.m_85837_(0, -(ANCHOR + HALF_LENGTH * length) / 16.0, 0);
            pose.m_85841_(1f, length, 1f);

            // 0xF000F0 is full brightness, so the blade glows whatever the surrounding light.
            edge.m_104306_(pose, blooming, 0xF000F0, overlay,
                    0.78f, 0.94f, 1f, 1f);
            spine.m_104306_(pose, blooming, 0xF000F0, overlay,
                    0.86f, 0.97f, 1f, 1f);
            // The aura passes run inside the scaled pose, so they stretch with the blade.
            AuraShell.around(pose, buffers, edge, EDGE_HALF,
                    1f, EDGE_TRIM, R, G, B);
            AuraShell.around(pose, buffers, spine, SPINE_HALF,
                    1f, SPINE_TRIM, R, G, B);

            // Popped before the halo, so the blade's offset and stretch do not apply to it.
            pose.m_85849_();

            // The halo at the collar, fading in with the blade.
            ImbuedArmsClient.collar(pose, buffers, -ANCHOR, COLLAR_SIZE,
                    Math.min(1f, length) * COLLAR_STRENGTH,
                    ImbuedArmsClient.BEARING_TOUCH, ImbuedArmsClient.VERB_KINDLE);
        }

        pose.m_85849_();
    }

    /**
     * The blade's length right now, as a fraction: 1 when lit, 0 when not,
     * eased over {@link #SPRING} ticks after the state last flipped. With
     * no level or no timestamp it snaps straight to the current state.
     */
    private static float extent(ItemStack stack, Minecraft mc) {
        boolean lit = KindledHiltItem.lit(stack);
        long changed = KindledHiltItem.changedAt(stack);
        if (mc.f_91073_ == null || changed == Long.MIN_VALUE) {
            return lit ? 1f : 0f;
        }
        // Ticks since the flip, with the partial tick added for smooth frames.
        float age = (mc.f_91073_.m_46467_() - changed) + mc.m_91296_();
        // A negative age means the timestamp is ahead of the clock. That case and a finished
        // animation both snap to the end state.
        if (age < 0f || age >= SPRING) return lit ? 1f : 0f;

        float t = age / SPRING;
        // Retracting always starts from full length. At t = 0.5 the result is 1 - 0.25 = 0.75.
        return lit ? springOut(t) : 1f - t * t;
    }

    /**
     * The settle overshoot: ease out to 1 + OVERSHOOT, then spend the
     * last stretch of the spring coming back down to 1.
     */
    private static float springOut(float t) {
        // The first 70% of SPRING eases out. At t = 0.35, u = 0.5 gives 1.12 × 0.75 = 0.84, and t
        // = 0.7 reaches 1.12.
        if (t < 0.7f) {
            float u = t / 0.7f;
            return (1f + OVERSHOOT) * (1f - (1f - u) * (1f - u));
        }
        // The last 30% eases back with a smoothstep. At t = 0.85 the result is 1.12 - 0.06 = 1.06,
        // and at t = 1 it is exactly 1, matching the value extent snaps to afterwards.
        float u = (t - 0.7f) / 0.3f;
        return 1f + OVERSHOOT - OVERSHOOT * (u * u * (3f - 2f * u));
    }
}
