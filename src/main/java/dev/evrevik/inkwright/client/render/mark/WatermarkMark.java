/*
 * Draws a coloured ring mark above a creature, with four ticks and an optional centre pip, as a
 * model plus matching world-space lines. createLayer builds the parts by the child names the
 * constructor looks up, so the two must stay in step. On each frame, draw reads the creature's
 * watermark and fades it by its time window. The ring shrinks from an enlarged "stamp" size over
 * the first few ticks and spins at a steady rate. A hoop and four tick strings are drawn in world
 * coordinates and follow the same scale, lift and spin.
 */
package dev.evrevik.inkwright.client.render.mark;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.look.Shapes;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

/**
 * The watermark mark: a segmented ring above the creature with four spinning
 * ticks around it, and a pip in the middle when the mark is the viewer's own.
 *
 * <p>The ring stamps down from an enlarged size and settles, bobs slightly,
 * and fades in and out over the mark's lifetime. A world-space hoop and tick
 * strings are drawn alongside the model.
 */
public final class WatermarkMark implements CreatureMark {

    /**
     * Key under which createLayer's definition is registered and from which the root passed to the
     * constructor is baked.
     */
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("inkwright", "mark_watermark"), "main");

    private static final int SEGMENTS = 12;
    /**
     * Model-pixel sizes: ring segments are 2 pixels deep around RING_RADIUS, so the ring's outer
     * edge sits at 17, where TICK_START places the ticks.
     */
    private static final int RING_RADIUS = 16;
    private static final int TICK_START = 17;
    private static final int TICK_LENGTH = 14;
    private static final float STAMP_RISE = 1.55f;
    private static final float STAMP_TICKS = 5f;
    private static final float SPIN = 0.45f;
    private static final float CLEARANCE = 0.10f;
    /**
     * MIN_CLEARANCE and MIN_WIDTH are floors in blocks; CLEARANCE and WIDTH are multipliers on the
     * creature's stature and girth.
     */
    private static final float MIN_CLEARANCE = 0.16f;
    private static final float WIDTH = 1.10f;
    private static final float MIN_WIDTH = 0.28f;
    private static final float FADE_IN = 5f;
    private static final float FADE_OUT = 24f;

    private final ModelPart ring;
    private final ModelPart ticks;
    private final ModelPart pip;

    /**
     * Child names must match those given in createLayer, or lookup of the parts fails.
     */
    public WatermarkMark(ModelPart root) {
        this.ring = root.m_171324_("ring");
        this.ticks = root.m_171324_("ticks");
        this.pip = root.m_171324_("pip");
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        PartDefinition ring = root.m_171599_("ring", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        for (int i = 0; i < SEGMENTS; ++i) {
            // Twelve segments step 30 degrees apart; the 12-gon's side at radius 16 is about 8.28
            // pixels, so the 8-wide boxes nearly touch.
            float theta = (float) (2 * Math.PI * i / SEGMENTS);
            ring.m_171599_("seg" + i, CubeListBuilder.m_171558_().m_171514_(0, 0)
                            .m_171481_(-4f, -1f, -1f, 8f, 2f, 2f),
                    PartPose.m_171423_(Mth.m_14089_(theta) * RING_RADIUS, 0f, Mth.m_14031_(theta) * RING_RADIUS,
                            0f, tangent(theta), 0f));
        }

        PartDefinition ticks = root.m_171599_("ticks", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        for (int i = 0; i < 4; ++i) {
            // Ticks sit at 45, 135, 225 and 315 degrees, between the ring's axes.
            float theta = (float) (Math.PI / 4 + (Math.PI / 2) * i);
            // Each tick box runs 14 pixels along local z, and the radial yaw turns that outward,
            // spanning pixels 17 to 31.
            ticks.m_171599_("tick" + i, CubeListBuilder.m_171558_().m_171514_(0, 8)
                            .m_171481_(-1f, -1f, 0f, 2f, 2f, TICK_LENGTH),
                    PartPose.m_171423_(Mth.m_14089_(theta) * TICK_START, 0f, Mth.m_14031_(theta) * TICK_START,
                            0f, radial(theta), 0f));
        }

        root.m_171599_("pip", CubeListBuilder.m_171558_().m_171514_(12, 0)
                .m_171481_(-2f, -1f, -2f, 4f, 2f, 4f), PartPose.f_171404_);

        return LayerDefinition.m_171565_(mesh, 64, 64);
    }

    /** Tangent yaw for a ring segment at angle theta. */
    static float tangent(float theta) {
        // Yaw that turns local +x onto (-sin theta, 0, cos theta), the circle's tangent at theta.
        return -theta - 1.5707964f;
    }

    /** Ring-radial yaw for the spinning spokes. */
    static float radial(float theta) {
        // Yaw that turns local +z onto (cos theta, 0, sin theta), pointing away from the centre.
        return 1.5707964f - theta;
    }

    @Override
    public void draw(LivingEntity creature, ClientMarks.Marks marks, PoseStack pose,
                     MultiBufferSource buffers, float partialTick, float ageInTicks) {
        ClientMarks.Watermark watermark = marks.watermark();
        if (watermark == null) return;

        // Time in ticks, including the fraction of the current frame, measured against the
        // watermark's start and end ticks.
        float now = creature.m_9236_().m_46467_() + partialTick;
        float elapsed = now - watermark.from();
        float window = watermark.until() - watermark.from();
        float strength = MarkFrames.envelope(elapsed, window, FADE_IN, FADE_OUT);
        if (strength <= 0f) return;

        // stamp lands from an enlarged size and settles to read size
        float t = Mth.m_14036_(elapsed / STAMP_TICKS, 0f, 1f);
        // Quadratic ease-out: at elapsed 2.5, t is 0.5, ease is 0.75 and spread is 1.55 + 0.75 *
        // (1 - 1.55) = 1.1375.
        float ease = 1f - (1f - t) * (1f - t);
        float spread = Mth.m_14179_(ease, STAMP_RISE, 1f);

        float radius = Math.max(MIN_WIDTH, MarkFrames.girth(creature) * WIDTH);
        // Height is stature plus the larger of 0.16 or a tenth of stature, plus a bob of up to 6
        // percent of radius.
        float lift = MarkFrames.stature(creature)
                + Math.max(MIN_CLEARANCE, MarkFrames.stature(creature) * CLEARANCE)
                + Mth.m_14031_(ageInTicks * 0.07f) * radius * 0.06f;

        // Channels are scaled by strength and boosted up to 2.4 times at touchdown, falling to 1
        // times as ease reaches 1, so they may exceed 1.
        float r = ((watermark.colorARGB() >> 16) & 0xFF) / 255f * strength * (1f + (1f - ease) * 1.4f);
        float g = ((watermark.colorARGB() >> 8) & 0xFF) / 255f * strength * (1f + (1f - ease) * 1.4f);
        float b = (watermark.colorARGB() & 0xFF) / 255f * strength * (1f + (1f - ease) * 1.4f);

        pose.m_85836_();
        pose.m_252880_(0f, lift, 0f);
        // Uniform scale, so the ring's 16-pixel radius becomes radius * spread in blocks.
        pose.m_85841_(radius * spread, radius * spread, radius * spread);

        // spin the ring about the vertical axis
        pose.m_252781_(Axis.f_252436_.m_252977_(ageInTicks * SPIN));

        VertexConsumer buffer = buffers.m_6299_(InkwrightRenderTypes.shards(CreatureMarks.SHEET_TEXTURE));
        // 0xF000F0 packs full block and sky light, so the mark ignores the world's lighting.
        ring.m_104306_(pose, buffer, 0xF000F0, OverlayTexture.f_118083_, r, g, b, 1f);
        ticks.m_104306_(pose, buffer, 0xF000F0, OverlayTexture.f_118083_, r, g, b, 1f);
        if (watermark.mine()) {
            pip.m_104306_(pose, buffer, 0xF000F0, OverlayTexture.f_118083_, r, g, b, 1f);
        }

        pose.m_85849_();

        // world-space outline: a hoop around the ring and four tick strings
        Vec3 here = MarkFrames.renderPosition(creature, partialTick);
        pose.m_85836_();
        // Cancels the creature's render position so the shapes below take world positions.
        pose.m_85837_(-here.f_82479_, -here.f_82480_, -here.f_82481_);
        Vec3 middle = here.m_82520_(0, lift, 0);
        // The same boost as the model colours, but capped at 1, so the lines never exceed
        // strength.
        float ink = strength * Math.min(1f, 1f + (1f - ease) * 1.4f);
        float cr = ((watermark.colorARGB() >> 16) & 0xFF) / 255f;
        float cg = ((watermark.colorARGB() >> 8) & 0xFF) / 255f;
        float cb = (watermark.colorARGB() & 0xFF) / 255f;
        Shapes.hoop(pose, buffers, middle, radius * spread / 0.79f, new Vec3(0, 1, 0),
                cr, cg, cb, ink);
        Vec3 eye = Shapes.eye();
        for (int k = 0; k < 4; ++k) {
            // Follows the model's spin (SPIN degrees per tick, taken in radians), and the 17/16
            // and 31/16 factors match each tick's pixel span.
            double a = Math.PI / 4 + (Math.PI / 2) * k - Math.toRadians(ageInTicks * SPIN);
            Vec3 d = new Vec3(Math.cos(a), 0, Math.sin(a));
            Shapes.string(pose, buffers,
                    middle.m_82549_(d.m_82490_(radius * spread * 17f / 16f)),
                    middle.m_82549_(d.m_82490_(radius * spread * 31f / 16f)),
                    eye, 0.03f, cr, cg, cb, ink);
        }
        pose.m_85849_();
    }
}
