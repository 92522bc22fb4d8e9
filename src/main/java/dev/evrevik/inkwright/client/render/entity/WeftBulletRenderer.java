package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.Volume;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.entity.WeftBulletEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

public class WeftBulletRenderer extends EntityRenderer<WeftBulletEntity> {

    private static final ResourceLocation RIBBON = new ResourceLocation("inkwright",
            "textures/entity/lance_core.png");

    /** Number of coiling strands behind the head. */
    private static final int STRANDS = 1;
    private static final int TWISTS_NEAR = 16;
    private static final int TWISTS_FAR = 8;
    private static final float NEAR_RANGE = 30f;
    /** Segment limit for the dark backing coil. */
    private static final int TWINNED = 6;
    /** Tail length in blocks. */
    private static final float TAIL = 3.2f;
    /** Coil radius around the flight axis, in blocks. */
    private static final float SWING = 0.155f;
    /** Segment length in steps; above 1 so neighbouring segments overlap. */
    private static final float OVERLAP = 1.35f;
    /** Turns per block. */
    private static final float TURNS = 0.34f;
    /** Ribbon half-width at the head. */
    private static final float STRAND = 0.16f;
    /** Half-width of the bright bore line. */
    private static final float CORE = 0.03f;
    private static final float HEAD = 0.30f, WHITE = 0.11f;
    /** Width factor of the dark backing ribbon over {@link #STRAND}. */
    private static final float RIBBON_TWIN = 1.7f;
    /** Size factor of the dark head sprite over {@link #HEAD}. */
    private static final float POINT_TWIN = 1.45f;
    /** Alpha of the lit and the dark ribbon passes. */
    private static final float STRAND_LIT = 0.60f, STRAND_DARK = 0.44f;
    /** Sparks shed along the coil, at a fixed pitch along the flight axis. */
    private static final int SPARKS = 6;
    private static final float SPARK_STEP = 0.9f;
    private static final float SPARK_HALF = 0.075f, SPARK_RANGE = 34f;
    /** Distance from the camera at which geometry starts to fade in, and over how far. */
    private static final float HOLD_FROM = 0.45f, HOLD_SPAN = 1.45f;
    private static final int SEED_KIND = 0x42b1;
    /**
     * Reused on every call; only its first three entries are read after Volume.perpendicular fills
     * it.
     */
    private final double[] scratch = new double[6];

    public WeftBulletRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(WeftBulletEntity entity) {
        return Billboards.FLARE_CORE;
    }

    @Override
    public void m_7392_(WeftBulletEntity be, float yaw, float partialTicks,
                       PoseStack pose, MultiBufferSource buffers, int light) {
        int rgb = be.tint();
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float peak = Math.max(r, Math.max(g, b));
        // Squared-and-renormalized = a darker shade of the same hue for the backing layers.
        float dim = 0.38f / Math.max(0.25f, peak);
        // For tint 0xFF8000: peak 1, dim 0.38, so rs 0.38 and gs ≈ 0.502² × 0.38 ≈ 0.096. The 0.25
        // floor caps dim at 1.52 for very dark tints.
        float rs = r * r * dim, gs = g * g * dim, bs = b * b * dim;
        // Tint lifted toward white for the sparks.
        float hr = r + (1 - r) * 0.55f, hg = g + (1 - g) * 0.55f, hb = b + (1 - b) * 0.55f;
        float age = be.f_19797_ + partialTicks;
        // Ramps 0 to 1 over the first 2 ticks and drives the flash that shrinks to nothing.
        float igniting = Mth.m_14036_(age / 2f, 0f, 1f);
        // Stays 1 until age 24, then falls to 0 at age 28.
        float decay = Mth.m_14036_((28f - age) / 4f, 0f, 1f);
        // Axis follows the velocity; a nearly still round falls back to its interpolated rotation.
        Vec3 vel = be.m_20184_();
        Vec3 fwd = vel.m_82556_() < 1e-8
                ? Vec3.m_82498_(
                        Mth.m_14179_(partialTicks, be.f_19860_, be.m_146909_()),
                        Mth.m_14179_(partialTicks, be.f_19859_, be.m_146908_()))
                : vel.m_82541_();
        Vec3 tip = be.m_20318_(partialTicks);
        Vec3 eye = this.f_114476_.f_114358_.m_90583_();
        float away = (float) eye.m_82554_(tip);
        // Segment count also sets tail length. 16 segments reach the full 3.2 blocks, while 8 end
        // at (7 + 1.35) × 0.2 = 1.67. The dark coil's limit of 6 ends it at 1.27.
        int twists = away < NEAR_RANGE ? TWISTS_NEAR : TWISTS_FAR;
        // View-space roll of the flight axis (degrees) for the axis-aligned billboards.
        Vector3f vr = new Vector3f((float) fwd.f_82479_, (float) fwd.f_82480_, (float) fwd.f_82481_);
        // The conjugate undoes the camera rotation, bringing the axis into view space before its
        // angle is taken.
        new Quaternionf(this.f_114476_.f_114358_.m_253121_()).conjugate().transform(vr);
        float roll = (float) Math.toDegrees(Math.atan2(vr.y, vr.x));
        long seed = Volume.seed(be.m_19879_(), 0.0, 0.0, rgb, SEED_KIND);

        // Seeded orthonormal basis perpendicular to the flight axis.
        double[] basis = scratch;
        Volume.perpendicular(fwd.f_82479_, fwd.f_82480_, fwd.f_82481_, seed, 0, basis);
        double px = basis[0], py = basis[1], pz = basis[2];
        // q is fwd × p, so p and q span the plane across the flight axis.
        double qx = fwd.f_82480_ * pz - fwd.f_82481_ * py, qy = fwd.f_82481_ * px - fwd.f_82479_ * pz,
                qz = fwd.f_82479_ * py - fwd.f_82480_ * px;
        // The coil phase is keyed to the position along the axis, so the winding stays fixed in world space.
        double alongProj = tip.f_82479_ * fwd.f_82479_ + tip.f_82480_ * fwd.f_82480_ + tip.f_82481_ * fwd.f_82481_;
        double az0Start = Volume.unit(seed, 0, 3) * Math.PI * 2;

        // Vertices are given in world coordinates relative to the entity's render origin.
        pose.m_85836_();
        pose.m_85837_(-tip.f_82479_, -tip.f_82480_, -tip.f_82481_);

        // The dark, 1.7× wider coil is drawn first so the lit coil lands on top of it.
        helix(pose, buffers, InkwrightRenderTypes.decal(RIBBON), tip, fwd, eye,
                px, py, pz, qx, qy, qz, alongProj, az0Start, twists, TWINNED, RIBBON_TWIN,
                rs, gs, bs, decay, STRAND_DARK);
        // Dark head disc behind the lit head, plus its ignition flash.
        RenderType darkDecal = InkwrightRenderTypes.decal(Billboards.FLARE_CORE);
        float held = hold(eye, tip);
        Billboards.facing(pose, buffers, darkDecal, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                HEAD * POINT_TWIN, HEAD * POINT_TWIN, roll,
                0, 1, 1, rs, gs, bs, decay * 0.6f * held);
        // At age 0 the dark flash is (0.55 + 1.5) × 1.45 ≈ 2.97 across, shrinking to 0.80 by age
        // 2.
        if (igniting < 1f) {
            float flash = (1 - igniting);
            float s = (0.55f + 1.5f * flash) * POINT_TWIN;
            Billboards.facing(pose, buffers, darkDecal, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                    s, s, 0f, 0, 1, 1, rs, gs, bs, flash * 0.5f * held);
        }
        // The lit coil over the dark one.
        RenderType liveRibbon = InkwrightRenderTypes.trail(RIBBON);
        helix(pose, buffers, liveRibbon, tip, fwd, eye,
                px, py, pz, qx, qy, qz, alongProj, az0Start, twists, twists, 1f,
                r, g, b, decay, STRAND_LIT);

        // Bright bore line along the axis, thinned when seen side-on.
        Vec3 boreEnd = tip.m_82546_(fwd.m_82490_(TAIL * 0.72f));
        // Fading uses the bore's closest point, so a camera beside its middle still thins it.
        float eyeHold = holdAt(nearest(eye, tip, boreEnd));
        Vec3 toEye = tip.m_82546_(eye);
        double eyeReach = toEye.m_82553_();
        // 1 when the axis points at the camera, 0.25 side-on. The 1e-4 guard avoids dividing by
        // zero with the camera on the tip.
        float eyeFacing = eyeReach < 1e-4 ? 1f : 0.25f + 0.75f * (float) Math.abs(toEye.m_82526_(fwd) / eyeReach);
        eyeHold *= eyeFacing;
        Billboards.beam(pose, buffers, liveRibbon, tip, boreEnd, eye,
                CORE, decay * 0.85f * eyeHold, decay * 0.9f * eyeHold, decay * eyeHold, 0.45f);

        sparks(pose, buffers, InkwrightRenderTypes.trail(Billboards.FLARE_SPARK),
                tip, fwd, eye, px, py, pz, qx, qy, qz, alongProj, az0Start, seed,
                away, hr, hg, hb, decay);

        // Lit head: a tinted glow with a near-white pinpoint core.
        RenderType liveCore = InkwrightRenderTypes.trail(Billboards.FLARE_CORE);
        Billboards.facing(pose, buffers, liveCore, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                HEAD, HEAD, roll, 0, 1, 1, r * decay * held, g * decay * held, b * decay * held, 0.7f);
        // Opposite roll keeps the pinpoint from lining up with the glow.
        Billboards.facing(pose, buffers, liveCore, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                WHITE, WHITE, -roll, 0, 1, 1, decay * held, decay * 0.97f * held, decay * 0.92f * held, 0.95f);
        if (igniting < 1f) {
            float flash = (1 - igniting);
            float s = 0.55f + 1.5f * flash;
            Billboards.facing(pose, buffers, liveCore, tip.f_82479_, tip.f_82480_, tip.f_82481_,
                    s, s, 0f, 0, 1, 1, r * flash * held, g * flash * held, b * flash * held, 0.55f);
        }

        // Matches the push above, so super receives the pose as it was passed in.
        pose.m_85849_();
        super.m_7392_(be, yaw, partialTicks, pose, buffers, light);
    }

    /**
     * Draws the coil behind the head as a chain of overlapping ribbon segments that
     * taper toward the end of the tail and open out from the axis near the head.
     */
    private void helix(PoseStack pose, MultiBufferSource buffers, RenderType type,
                       Vec3 tip, Vec3 fwd, Vec3 eye, double px, double py, double pz,
                       double qx, double qy, double qz, double alongProj, double az0,
                       int twists, int limit, float widen, float r, float g, float b, float decay, float layerAlpha) {
        float step = 0.2f;
        for (int s = 0; s < STRANDS; s++) {
            double phase = az0 + Math.PI * 2 * s / STRANDS;
            for (int i = 0; i < Math.min(twists, limit); i++) {
                float nearBack = i * step;
                // The far end is clamped to TAIL. With step 0.2, segment 15 runs 3.0 to 3.2, and
                // at segment 16 both ends reach 3.2, which ends the loop.
                float farBack = Math.min(TAIL, (i + OVERLAP) * step);
                if (farBack <= nearBack) {
                    break;
                }
                float f = nearBack / TAIL;
                // Cubic taper stays wide for most of the tail: 0.875 at half length (f 0.5) and 0
                // at the end.
                float taper = 1f - f * f * f;
                float half = STRAND * taper * widen;
                // Taper only falls along the loop, so once a ribbon is under 0.004 wide every
                // later one is thinner too.
                if (half < 0.004f) {
                    break;
                }
                // Phase depends on the absolute axial coordinate (alongProj minus distance back),
                // not on age, so the winding stays put as the head advances. At TURNS 0.34 one
                // full turn spans about 2.94 blocks.
                double aPhase = (alongProj - nearBack) * TURNS * Math.PI * 2 + phase;
                double bPhase = (alongProj - farBack) * TURNS * Math.PI * 2 + phase;
                // Radius grows from near the axis at the head to the full swing.
                double aOut = SWING * (0.18 + 0.82 * Math.min(1.0, nearBack / 0.7040000104904175));
                double bOut = SWING * (0.18 + 0.82 * Math.min(1.0, farBack / 0.7040000104904175));
                double ac = Math.cos(aPhase) * aOut;
                double as = Math.sin(aPhase) * aOut;
                double bc = Math.cos(bPhase) * bOut;
                double bs = Math.sin(bPhase) * bOut;
                double ax = tip.f_82479_ - fwd.f_82479_ * nearBack + px * ac + qx * as;
                double ay = tip.f_82480_ - fwd.f_82480_ * nearBack + py * ac + qy * as;
                double az = tip.f_82481_ - fwd.f_82481_ * nearBack + pz * ac + qz * as;
                double bx = tip.f_82479_ - fwd.f_82479_ * farBack + px * bc + qx * bs;
                double by = tip.f_82480_ - fwd.f_82480_ * farBack + py * bc + qy * bs;
                double bz = tip.f_82481_ - fwd.f_82481_ * farBack + pz * bc + qz * bs;
                float ease = holdAt(Math.sqrt(sqr((ax + bx) * 0.5 - eye.f_82479_) + sqr((ay + by) * 0.5 - eye.f_82480_)
                        + sqr((az + bz) * 0.5 - eye.f_82481_)));
                if (!(ease <= 0f)) {
                    // Ribbon faces outward from the axis at the segment's midpoint.
                    double mc = (ac + bc) * 0.5;
                    double ms = (as + bs) * 0.5;
                    double nx = px * mc + qx * ms;
                    double ny = py * mc + qy * ms;
                    double nz = pz * mc + qz * ms;
                    float fade = taper * decay * ease;
                    Billboards.oriented(pose, buffers, type, ax, ay, az, bx - ax, by - ay, bz - az, nx, ny, nz, 0f,
                            (float) Math.sqrt(sqr(bx - ax) + sqr(by - ay) + sqr(bz - az)), half, r, g, b,
                            layerAlpha * fade);
                }
            }
        }
    }

    /**
     * Sparks shed along the coil: one per axis cell of {@link #SPARK_STEP} blocks, so
     * they stay put in world space while the head moves on, drifting outward and
     * dimming with distance behind the head.
     */
    private void sparks(PoseStack pose, MultiBufferSource buffers, RenderType type,
                        Vec3 tip, Vec3 fwd, Vec3 eye,
                        double px, double py, double pz,
                        double qx, double qy, double qz, double alongProj,
                        double phase, long seed, float away, float r, float g, float b, float decay) {
        // Sparks are skipped entirely beyond 34 blocks.
        if (away > SPARK_RANGE) {
            return;
        }
        float reach = SPARKS * SPARK_STEP;
        // Sparks sit at whole multiples of SPARK_STEP along the axis. As alongProj grows, new
        // cells enter at the head and old ones pass beyond reach (6 × 0.9 = 5.4 blocks) and
        // vanish.
        long cell = (long) Math.floor(alongProj / SPARK_STEP);
        for (int q = 0; q < SPARKS; q++) {
            long at = cell - q;
            double where = at * SPARK_STEP;
            double back = alongProj - where;
            // Skips a spark exactly at the head (back 0) and any at or past the reach.
            if (!(back <= 0.0) && !(back >= reach)) {
                // Low 31 bits of the cell give a non-negative key, so each cell keeps its random
                // size, drift, heat and spin every frame.
                int ref = (int) (at & 0x7fffffffL);
                float left = 1f - (float) (back / reach);
                double tph = where * TURNS * Math.PI * 2 + phase;
                // Drift grows as left falls from 1 at the head to 0 at the reach, up to 2.9 ×
                // SWING scaled by the seeded factor.
                double out = SWING * (1.0 + 1.9 * (1f - left) * Volume.unit(seed, ref, 41));
                double c = Math.cos(tph) * out;
                double s = Math.sin(tph) * out;
                float size = SPARK_HALF * (0.6f + 0.9f * Volume.unit(seed, ref, 42));
                // Quadratic in left, so sparks dim fast behind the head.
                float heat = left * left * decay * (0.5f + 0.5f * Volume.unit(seed, ref, 43));
                double sx = tip.f_82479_ - fwd.f_82479_ * back + px * c + qx * s;
                double sy = tip.f_82480_ - fwd.f_82480_ * back + py * c + qy * s;
                double sz = tip.f_82481_ - fwd.f_82481_ * back + pz * c + qz * s;
                float ease = holdAt(Math.sqrt(sqr(sx - eye.f_82479_) + sqr(sy - eye.f_82480_) + sqr(sz - eye.f_82481_)));
                if (!(ease <= 0f)) {
                    heat *= ease;
                    Billboards.facing(pose, buffers, type, sx, sy, sz, size, size,
                            Volume.signed(seed, ref, 44) * 180f, 0, 1, 1, r * heat, g * heat, b * heat, 0.75f);
                }
            }
        }
    }

    /** Fade factor for geometry at {@code p}: zero close to the camera, one beyond the fade span. */
    private static float hold(Vec3 eye, Vec3 p) {
        return holdAt(eye.m_82554_(p));
    }

    private static float holdAt(double dist) {
        // 0 at or inside 0.45 blocks, 1 from 1.9 blocks; for example, 1.175 gives 0.5.
        return (float) Mth.m_14008_((dist - HOLD_FROM) / HOLD_SPAN, 0.0, 1.0);
    }

    /** Shortest eye distance to a segment. */
    private static double nearest(Vec3 eye, Vec3 a, Vec3 b) {
        double vx = b.f_82479_ - a.f_82479_, vy = b.f_82480_ - a.f_82480_, vz = b.f_82481_ - a.f_82481_;
        double len2 = vx * vx + vy * vy + vz * vz;
        // A zero-length segment would divide by zero, so the distance to a is used.
        if (len2 < 1e-9) {
            return eye.m_82554_(a);
        }
        double t = ((eye.f_82479_ - a.f_82479_) * vx + (eye.f_82480_ - a.f_82480_) * vy
                + (eye.f_82481_ - a.f_82481_) * vz) / len2;
        // The clamp keeps the nearest point on the segment, not the infinite line.
        t = Mth.m_14008_(t, 0.0, 1.0);
        return Math.sqrt(sqr(a.f_82479_ + vx * t - eye.f_82479_) + sqr(a.f_82480_ + vy * t - eye.f_82480_)
                + sqr(a.f_82481_ + vz * t - eye.f_82481_));
    }

    private static double sqr(double v) {
        return v * v;
    }
}
