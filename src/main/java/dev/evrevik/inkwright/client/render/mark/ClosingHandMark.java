package dev.evrevik.inkwright.client.render.mark;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.look.Models;
import dev.evrevik.inkwright.client.vfx.VfxMesh;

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
 * Draws {@link ClientMarks.ClosingHand}: a spinning ring and a pair of hands around the creature that close over
 * {@link #GESTURE_TICKS}, then either finish the grip or let go.
 */
public final class ClosingHandMark implements CreatureMark {
    public static final ModelLayerLocation LAYER =
            new ModelLayerLocation(new ResourceLocation("inkwright", "mark_closing_hand"), "main");

    /** The gesture's whole length: close, hold, then finish or let go. */
    public static final int GESTURE_TICKS = 26;

    /**
     * The gesture closes over ticks 0 to 9 and holds until tick 12. Release then spans the
     * remaining 26 - 9 - 3 = 14 ticks.
     */
    private static final float CLOSE_TICKS = 9;
    private static final float HOLD_TICKS = 3;

    private static final int RING_SEGMENTS = 10;
    private static final int RING_RADIUS = 16;
    private static final int ARC_SEGMENTS = 5;
    private static final int ARC_RADIUS = 20;
    private static final int FINGERS = 3;

    /** Degrees either side of the middle of the palm arc. */
    private static final float ARC_SWEEP = 65f;
    /**
     * Z gap between fingers. With three fingers the offsets are -7, 0 and 7.
     */
    private static final int FINGER_SPREAD = 7;

    /** Hand distance when open and when gripping. */
    private static final float OPEN_AT = 1.7f;
    private static final float GRIP_AT = 1.0f;

    private static final float CLENCH_AT = 0.62f;
    private static final float HEART = 0.55f;

    private final ModelPart ring;
    private final ModelPart hand;
    private final ModelPart[] knuckles;
    private final ModelPart[] tips;

    private static final float PALM_IN = 0.7f;
    private static final float HAND = 1.6f;

    /**
     * Child names here must match the ones createLayer builds.
     */
    public ClosingHandMark(ModelPart root) {
        this.ring = root.m_171324_("ring");
        this.hand = root.m_171324_("hand");
        this.knuckles = new ModelPart[FINGERS];
        this.tips = new ModelPart[FINGERS];
        for (int f = 0; f < FINGERS; f++) {
            knuckles[f] = hand.m_171324_("knuckle" + f);
            tips[f] = knuckles[f].m_171324_("tip" + f);
        }
    }

    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.m_171576_();

        // A flat ring of segments, each turned along the circle.
        var ring = root.m_171599_("ring", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        var seg = CubeListBuilder.m_171558_().m_171514_(32, 0).m_171481_(-5, -1, -1, 10, 2, 2);
        for (int i = 0; i < RING_SEGMENTS; i++) {
            // Ten segments, one every 36°, each turned along the circle.
            float a = (float) (Math.PI * 2 * i / RING_SEGMENTS);
            ring.m_171599_("seg" + i, seg, PartPose.m_171423_(
                    Mth.m_14089_(a) * RING_RADIUS, 0, Mth.m_14031_(a) * RING_RADIUS,
                    0, WatermarkMark.tangent(a), 0));
        }

        // The hand: an arc of palm segments and three fingers, each a knuckle with a tip.
        var hand = root.m_171599_("hand", CubeListBuilder.m_171558_(), PartPose.f_171404_);
        var palm = CubeListBuilder.m_171558_().m_171514_(32, 6).m_171481_(-6, -1.5f, -1, 12, 3, 2);
        for (int s = 0; s < ARC_SEGMENTS; s++) {
            // With a sweep of 65 and five segments, the segments sit at -65°, -32.5°, 0°, 32.5°
            // and 65°.
            float a = (float) Math.toRadians(-ARC_SWEEP + 2 * ARC_SWEEP * s / (float) (ARC_SEGMENTS - 1));
            hand.m_171599_("arc" + s, palm, PartPose.m_171423_(
                    Mth.m_14089_(a) * ARC_RADIUS, Mth.m_14031_(a) * ARC_RADIUS, 0, 0, 0, a + 1.5707964f)); // quarter turn
        }
        for (int f = 0; f < FINGERS; f++) {
            var knuckle = hand.m_171599_("knuckle" + f,
                    CubeListBuilder.m_171558_().m_171514_(32, 12).m_171481_(-8, -2, -2, 8, 4, 4),
                    PartPose.m_171419_(ARC_RADIUS, 0, (f - (FINGERS - 1) / 2f) * FINGER_SPREAD));
            knuckle.m_171599_("tip" + f,
                    CubeListBuilder.m_171558_().m_171514_(32, 24).m_171481_(-6, -1.5f, -1.5f, 6, 3, 3),
                    PartPose.m_171419_(-8, 0, 0));
        }
        // The texture size must match the 64×64 sheet every mark shares.
        return LayerDefinition.m_171565_(mesh, CreatureMarks.SHEET, CreatureMarks.SHEET);
    }

    @Override
    public void draw(LivingEntity creature, ClientMarks.Marks marks, PoseStack pose, MultiBufferSource buffers,
            float partialTick, float ageInTicks) {
        var gesture = marks.closingHand();
        if (gesture == null) return;
        // Counts from the mark's start on the same level clock ClientMarks uses. The partial tick
        // smooths the motion between ticks.
        float elapsed = creature.m_9236_().m_46467_() + partialTick - gesture.from();
        if (elapsed < 0 || elapsed > GESTURE_TICKS) return;

        // Two phases: the hand closes and holds, then either finishes its grip or lets go.
        float close = Mth.m_14036_(elapsed / CLOSE_TICKS, 0, 1);
        // Ease out: a linear 0.5 becomes 0.75.
        close = 1 - (1 - close) * (1 - close); // ease out: snaps shut
        // Release is 0 until tick 12 and reaches 1 at tick 26. For example, elapsed 19 gives 7/14
        // = 0.5.
        float release = Mth.m_14036_((elapsed - CLOSE_TICKS - HOLD_TICKS) / (GESTURE_TICKS - CLOSE_TICKS - HOLD_TICKS), 0, 1);

        float span;       // the hand's distance out from the centre
        float grip;       // how bright the mark reads
        float bend;       // how far the knuckles curl
        if (gesture.finish()) {
            // Finishing: the hand moves further in, curls tighter and flares brighter.
            span = Mth.m_14179_(close, OPEN_AT, GRIP_AT) - release * 0.38f;
            bend = close + release * 0.55f;
            // Grip climbs past 1 and reaches 3.2 at the end. The ring's additive colour brightens
            // with it, while the hand's alpha is capped at 1.
            grip = 0.55f + close * 0.45f + release * release * 2.2f;
        } else {
            // Letting go: the hand opens, drifts out and fades.
            span = Mth.m_14179_(close, OPEN_AT, GRIP_AT) + release * release * 1.1f;
            // Letting go, grip falls to 0 at release 1, which ends the drawing below.
            bend = close * (1 - release * 0.9f);
            grip = (0.55f + close * 0.45f) * (1 - release);
        }
        if (grip <= 0) return;

        float dim = MarkFrames.reach(creature);
        // The ring is drawn at alpha 1, so its fade and flare ride on the colour scaled by grip.
        float r = (gesture.colorARGB() >> 16 & 0xFF) / 255f * grip;
        float g = (gesture.colorARGB() >> 8 & 0xFF) / 255f * grip;
        float b = (gesture.colorARGB() & 0xFF) / 255f * grip;
        var layer = InkwrightRenderTypes.additiveEntity(CreatureMarks.SHEET_TEXTURE);
        var vc = buffers.m_6299_(layer);

        // Flex the knuckles before posing.
        for (int f = 0; f < FINGERS; f++) {
            // The parts are shared by every creature drawn, so their rotations are set fresh on
            // every draw.
            knuckles[f].f_104205_ = 0;
            // Bend is clamped to 0..1.6 and the interpolation is not clamped, so a finishing bend
            // of 1.55 curls past the closed pose.
            knuckles[f].f_104204_ = Mth.m_14179_(Mth.m_14036_(bend, 0, 1.6f), -0.20f, 0.95f);
            tips[f].f_104204_ = Mth.m_14179_(Mth.m_14036_(bend, 0, 1.6f), 0.05f, 1.25f);
        }

        pose.m_85836_();
        // Centred at 55% of the creature's stature and scaled by its reach.
        pose.m_252880_(0, MarkFrames.stature(creature) * 0.55f, 0);
        pose.m_85841_(dim, dim, dim);
        // Turn a little further as the hand closes.
        pose.m_252781_(Axis.f_252436_.m_252977_(24 + close * 16));

        // The ring tightens as the hand closes; on finish it shrinks away, otherwise it widens. It spins with age.
        pose.m_85836_();
        // Closed, the ring is at 0.76. At the end of a finish it shrinks to about 0.11; at the end
        // of letting go it widens to 1.26.
        float ringScale = gesture.finish()
                ? Mth.m_14179_(close, 1.08f, 0.76f) * (1 - release * 0.85f)
                : Mth.m_14179_(close, 1.08f, 0.76f) + release * 0.5f;
        pose.m_85841_(ringScale, ringScale, ringScale);
        // -2.4° per tick makes a full turn every 150 ticks.
        pose.m_252781_(Axis.f_252436_.m_252977_(-ageInTicks * 2.4f));
        ring.m_104306_(pose, vc, CreatureMark.FULLBRIGHT, OverlayTexture.f_118083_, r, g, b, 1);
        pose.m_85849_();

        // The hand model in the mark's own colour, drawn twice on opposite sides.
        var inkRgb = gesture.colorARGB();
        // The hand keeps the unscaled colour, and its fade goes through alpha instead.
        float pr = (inkRgb >> 16 & 0xFF) * (1 / 255f);
        float pg = (inkRgb >> 8 & 0xFF) * (1 / 255f);
        float pb = (inkRgb & 0xFF) * (1 / 255f);
        for (int side = 0; side < 2; side++) {
            pose.m_85836_();
            // The second copy sits half a turn round, opposite the first.
            pose.m_252781_(Axis.f_252436_.m_252977_(side * 180f));
            // Offset out by span × 0.875; for example, span 1.0 puts the hand 0.875 from the
            // centre.
            Models.frame(pose, buffers, Models.solid(), "closing_hand",
                    new VfxMesh.Frame(new Vec3(span * 1.25f * 0.7f, 0, 0), new Vec3(0, 0, 1),
                            new Vec3(0, 1, 0), new Vec3(-1, 0, 0), new Vec3(1.6f, 1.6f, 1.6f)),
                    0.6f, pr, pg, pb, Math.min(1, grip));
            pose.m_85849_();
        }
        // Matches the push before the stature lift, so the caller's pose is left as it was.
        pose.m_85849_();
    }
}
