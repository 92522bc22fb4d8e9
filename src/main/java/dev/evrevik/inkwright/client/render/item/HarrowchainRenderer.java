/*
 * Renders the Harrowchain item in code and supplies the mesh layers it uses. The three layer
 * methods define the haft, link and maw geometry. The render method bakes those layers into cached
 * parts on its first call and draws the haft. It then walks a pose down a chain of swinging links
 * that ends in the maw. The armed helper eases a 0–1 value from the stack's thrown state and
 * change time, and the clock helper supplies level time. Together they drive the aura shells and
 * the extra fading links.
 */
package dev.evrevik.inkwright.client.render.item;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.AuraShell;
import dev.evrevik.inkwright.common.item.arms.HarrowchainItem;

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
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;

/**
 * Draws the Harrowchain by hand: a haft, then two links and a maw hung below it, each turned a
 * little off the last. While the chain is armed, every piece gets an aura shell and two more
 * fading aura-only links extend the chain.
 */
public class HarrowchainRenderer extends BlockEntityWithoutLevelRenderer {

    public static final ModelLayerLocation HAFT = new ModelLayerLocation(
        new ResourceLocation("inkwright", "harrowchain"), "main");
    public static final ModelLayerLocation LINK = new ModelLayerLocation(
        new ResourceLocation("inkwright", "harrowchain_link"), "main");
    public static final ModelLayerLocation MAW = new ModelLayerLocation(
        new ResourceLocation("inkwright", "harrowchain_maw"), "main");
    public static final ResourceLocation TEXTURE = new ResourceLocation(
        "inkwright", "textures/item/harrowchain_model.png");

    // Units below are pixels, item space, unless noted.
    private static final float LINK_DROP = -13.0f;         // below the haft's pommel
    /**
     * Applied in full on one tilt axis and at 0.35 of its value (2.1°) on the other, before sway
     * is added.
     */
    private static final float PITCH = 6.0f;   // base tilt per link, deg
    /**
     * The last of these is drawn as the maw, so this gives two links and one maw.
     */
    private static final int LINKS = 3;
    // Half-extents of a link for its aura shell.
    private static final float[] LINK_HALF = {3f, 5f, 1.5f};
    private static final float BEND = 6, LEAN = 0.35f;
    private static final float SWAY = 2.5f;  // sway amplitude, deg
    /**
     * Cosine takes radians, so one full sway cycle takes 2π / 0.031 ≈ 203 ticks.
     */
    private static final float SWAY_RATE = 0.031f;        // sway phase per tick
    private static final float LAG = 0.6f;                // sway phase offset per link
    // Amplitude of the per-link yaw wobble, deg.
    private static final float SKEW = 14;
    private static final int SPUN = 2;     // extra aura-only links while armed
    /**
     * With 20 ticks per second, 4 ticks is the 0.2 s noted.
     */
    private static final float SPRING = 4; // ticks to settle armed (~0.2s)
    private static final float LINK_TRIM = 0.5f, SPUN_TRIM = 0.34f;

    /**
     * One tint is shared by every aura shell, the three real links' and the spun links' alike.
     */
    private static final float RED = 0.62f, GREEN = 0.86f, BLUE = 1.0f;

    /**
     * The parts are baked lazily on the first render and kept in static fields, so all instances
     * share them.
     */
    private static ModelPart haft;
    private static ModelPart link;
    private static ModelPart maw;

    public HarrowchainRenderer() {
        super(Minecraft.m_91087_().m_167982_(), Minecraft.m_91087_().m_167973_());
    }

    public static LayerDefinition haft() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // The pommel sits at +Y, the shank at -Y.
        root.m_171599_("grip",
            CubeListBuilder.m_171558_().m_171514_(0, 0)
                .m_171481_(-1.5f, -3f, -1.5f, 3, 10, 3), PartPose.f_171404_);
        root.m_171599_("pommel",
            CubeListBuilder.m_171558_().m_171514_(13, 0)
                .m_171481_(-2f, 5f, -2f, 4, 3, 4), PartPose.f_171404_);
        root.m_171599_("band_low",
            CubeListBuilder.m_171558_().m_171514_(13, 8)
                .m_171481_(-2f, 3f, -2f, 4, 1, 4), PartPose.f_171404_);
        root.m_171599_("band_high",
            CubeListBuilder.m_171558_().m_171514_(13, 8)
                .m_171481_(-2f, 0f, -2f, 4, 1, 4), PartPose.f_171404_);
        root.m_171599_("collar",
            CubeListBuilder.m_171558_().m_171514_(26, 15)
                .m_171481_(-2.5f, -6f, -2.5f, 5, 4, 5), PartPose.f_171404_);
        root.m_171599_("shank",
            CubeListBuilder.m_171558_().m_171514_(30, 0)
                .m_171481_(-1f, -9f, -1f, 2, 5, 2), PartPose.f_171404_);
        // All three layers map onto the same 64×64 texture.
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /**
     * The crown, throat, spine and side frame a box spanning x −3..3, y −5..5 and z −1.5..1.5,
     * which is exactly what LINK_HALF describes.
     */
    public static LayerDefinition link() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        root.m_171599_("crown",
            CubeListBuilder.m_171558_().m_171514_(0, 14)
                .m_171481_(-3f, -5f, -1.5f, 6, 2, 3), PartPose.f_171404_);
        root.m_171599_("throat",
            CubeListBuilder.m_171558_().m_171514_(0, 14)
                .m_171481_(-3f, 3f, -1.5f, 6, 2, 3), PartPose.f_171404_);
        root.m_171599_("spine",
            CubeListBuilder.m_171558_().m_171514_(50, 0)
                .m_171481_(-2.5f, -4f, -1f, 1, 8, 2), PartPose.f_171404_);
        root.m_171599_("side",
            CubeListBuilder.m_171558_().m_171514_(50, 0)
                .m_171481_(1.5f, -4f, -1f, 1, 8, 2), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    public static LayerDefinition maw() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();
        // Shaped like a link, but with a short horn in place of the far side.
        root.m_171599_("crown",
            CubeListBuilder.m_171558_().m_171514_(0, 14)
                .m_171481_(-3f, -5f, -1.5f, 6, 2, 3), PartPose.f_171404_);
        root.m_171599_("throat",
            CubeListBuilder.m_171558_().m_171514_(0, 14)
                .m_171481_(-3f, 3f, -1.5f, 6, 2, 3), PartPose.f_171404_);
        root.m_171599_("spine",
            CubeListBuilder.m_171558_().m_171514_(50, 0)
                .m_171481_(-2.5f, -4f, -1f, 1, 8, 2), PartPose.f_171404_);
        // The horn is half the side's height, so the maw stays inside the link's extents and can
        // reuse LINK_HALF.
        root.m_171599_("horn",
            CubeListBuilder.m_171558_().m_171514_(39, 0)
                .m_171481_(1.5f, -4f, -1f, 1, 4, 2), PartPose.f_171404_);
        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    @Override
    public void m_108829_(ItemStack stack, ItemDisplayContext context, PoseStack pose,
                          MultiBufferSource buffers, int light, int overlay) {
        Minecraft minecraft = Minecraft.m_91087_();
        if (haft == null) {
            haft = minecraft.m_167973_().m_171103_(HAFT);
        }
        if (link == null) {
            link = minecraft.m_167973_().m_171103_(LINK);
        }
        if (maw == null) {
            maw = minecraft.m_167973_().m_171103_(MAW);
        }

        pose.m_85836_();
        // The half-block offset and the 180° turn apply to every piece drawn inside this outermost
        // push.
        pose.m_85837_(0.5, 0.5, 0.5);
        pose.m_252781_(Axis.f_252529_.m_252977_(180.0f));

        VertexConsumer skin = buffers.m_6299_(RenderType.m_110458_(TEXTURE));
        haft.m_104301_(pose, skin, light, overlay);

        // This value is fetched once per frame and gates every aura shell, so a stack held at rest
        // draws the plain models only.
        float armed = armed(stack, minecraft);
        float time = clock(minecraft);
        pose.m_85836_();
        // 0.8125 of a block is 13 pixels.
        pose.m_85837_(0, -0.8125, 0); // down to the first link
        // Only the yaw is pushed and popped inside each pass, so the tilts accumulate down the
        // chain. Each link inherits the lean of every link above it.
        for (int i = 0; i < LINKS; i++) {
            if (i > 0) {
                // 0.375 of a block is 6 pixels, less than a link's 10-pixel height. Consecutive
                // links therefore overlap, and the extra 90° of yaw per link turns each one across
                // its neighbour.
                pose.m_85837_(0, -0.375, 0);
            }
            // Each link sways with the clock, a little behind the one above it.
            float phase = time * SWAY_RATE + i * LAG;
            // For example, at time 0 the first link has phase 0. It tilts 6 + 2.5·cos 0 = 8.5° on
            // this axis and 2.1 + 2.5·sin 0 = 2.1° on the next. The 0.7 factor keeps the two axes
            // drifting out of step.
            pose.m_252781_(Axis.f_252403_.m_252977_(PITCH + SWAY * Mth.m_14089_(phase)));
            pose.m_252781_(Axis.f_252529_.m_252977_(PITCH * 0.35f + SWAY * Mth.m_14031_(phase * 0.7f)));
            pose.m_85836_();
            // Worked values: index 0 gives 0°, index 1 gives 90 + 14·sin 1.7 ≈ 103.9°, and index 2
            // gives 180 + 14·sin 3.4 ≈ 176.4°.
            pose.m_252781_(Axis.f_252436_.m_252977_(i * 90f + SKEW * Mth.m_14031_(i * 1.7f)));
            if (i < LINKS - 1) {
                link.m_104301_(pose, skin, light, overlay);
                // The small threshold skips shells whose strength would barely show.
                if (armed > 0.01f) {
                    AuraShell.around(pose, buffers, link, LINK_HALF, armed,
                        LINK_TRIM, RED, GREEN, BLUE, 1f);
                }
            } else {
                maw.m_104301_(pose, skin, light, overlay);
                if (armed > 0.01f) {
                    AuraShell.around(pose, buffers, maw, LINK_HALF, armed,
                        LINK_TRIM, RED, GREEN, BLUE, 1f);
                }
            }
            pose.m_85849_();
        }

        // While armed, aura-only links continue the chain past the maw, fading toward the end.
        if (armed > 0.01f) {
            // These continue from the maw's accumulated pose with the same spacing. Indices LINKS
            // + i keep the phase and yaw sequences going.
            for (int i = 0; i < SPUN; i++) {
                pose.m_85837_(0, -0.375, 0);
                float phase = time * SWAY_RATE + (LINKS + i) * LAG;
                pose.m_252781_(Axis.f_252403_.m_252977_(PITCH + SWAY * Mth.m_14089_(phase)));
                pose.m_252781_(Axis.f_252529_.m_252977_(PITCH * 0.35f + SWAY * Mth.m_14031_(phase * 0.7f)));
                pose.m_85836_();
                pose.m_252781_(Axis.f_252436_.m_252977_((LINKS + i) * 90f + SKEW * Mth.m_14031_((LINKS + i) * 1.7f)));
                // With SPUN = 2, the fade is two thirds of armed and then one third of armed, so
                // it never reaches zero. Each spun link borrows the link mesh only as the shape
                // for its shell.
                float fade = armed * (1f - (i + 1) / (float) (SPUN + 1));
                AuraShell.around(pose, buffers, link, LINK_HALF, fade,
                    SPUN_TRIM, RED, GREEN, BLUE, 1f);
                pose.m_85849_();
            }
        }
        // The two pops close the chain's push and the outermost push, leaving the caller's stack
        // as it was.
        pose.m_85849_();
        pose.m_85849_();
    }

    /** 0 held, 1 thrown, easing between the two over SPRING ticks after a change. */
    private static float armed(ItemStack stack, Minecraft minecraft) {
        boolean out = HarrowchainItem.thrown(stack);
        long changed = HarrowchainItem.changedAt(stack);
        // Long.MIN_VALUE serves as "no change recorded"; in that case, or with no level, the
        // steady value is returned without easing.
        if (minecraft.f_91073_ == null || changed == Long.MIN_VALUE) {
            return out ? 1f : 0f;
        }
        // Adding the partial tick lets the ease advance smoothly between ticks.
        float since = minecraft.f_91073_.m_46467_() - changed + minecraft.m_91296_();
        // A change time later than the level time, or one at least SPRING ticks old, falls back to
        // the steady value.
        if (since < 0f || since >= SPRING) {
            return out ? 1f : 0f;
        }
        float t = since / SPRING;
        // The rise uses a square root, so it is quick at first: one tick in, t = 0.25 gives 0.5.
        // The fall is 1 − t², so it starts slowly: the same tick gives 0.9375.
        return out ? Mth.m_14116_(t) : 1f - t * t;
    }

    /** Level time with partial ticks, or 0 without a level. */
    private static float clock(Minecraft minecraft) {
        if (minecraft.f_91073_ == null) {
            return 0f;
        }
        // Sway is driven by level time plus the partial tick, so it keeps moving smoothly between
        // ticks.
        return minecraft.f_91073_.m_46467_() + minecraft.m_91296_();
    }
}
