package dev.evrevik.inkwright.client.render.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.Volume;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.render.look.Models;
import dev.evrevik.inkwright.client.vfx.VfxMesh;
import dev.evrevik.inkwright.common.entity.WeftShotEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Renders a woven shot: a tapering ribbon wake across three cross planes behind a per-form tip
 *  (form 0: an ice-spike body with a blade, form 1: a shell of motes, form 2: a stone-spike body
 *  with a shaft and a collar of barbs), drawn first as a dark decal ground and then as a lit
 *  trail in the shot's tint, with embers along the trail at close range. */
public class WeftShotRenderer extends EntityRenderer<WeftShotEntity> {

    private static final net.minecraft.resources.ResourceLocation RIBBON =
            new net.minecraft.resources.ResourceLocation("inkwright", "textures/entity/lance_core.png");

    private static final int VANES = 3;         // the 3 cross planes the wake is spread across
    // The wake's span count by camera distance: 5 spans up close, 4 at mid-range, 2 far.
    // Embers are only drawn within EMBER_RANGE.
    private static final int SPANS_NEAR = 5;
    private static final int SPANS_MID = 4;
    private static final int SPANS_FAR = 2;
    private static final float NEAR_RANGE = 18f, MID_RANGE = 40f;
    private static final float EMBER_RANGE = 26f;
    private static final int TWINNED_SPANS = 2; // spans drawn in the dark pass
    private static final int HOT_SPANS     = 3; // the hot core covers only the foremost spans
    private static final int EMBER_STRIDE  = 3; // every third trail joint carries an ember
    private static final int MOTES = 5, BARBS = 4;
    private static final float RIBBON_TWIN  = 1.7f;   // dark-pass widening of the ribbon
    private static final float POINT_TWIN   = 1.45f;  // dark-pass widening of the tip sprites
    private static final float WAKE_HALF = 0.185f;     // the wake's half-width at the tip
    private static final float VANE_LIT = 0.45f;     // lit ribbon alpha
    private static final float VANE_DARK = 0.34f;    // dark ribbon alpha
    private static final float MIN_WIDTH = 0.004f;     // spans thinner than this are not drawn
    private static final float SPIN_PER_TICK = 4.5f;   // degrees of roll per tick about the travel axis
    private static final float LANCE_TAIL = 1.9f, LANCE_NOSE = 0.78f; // form 2 shaft: length behind and ahead

    // ---- form silhouettes ----
    private static final int SEED_KIND = 21255;  // salt for the per-shot volume seed
    private static final float BLADE_LONG = 0.9f, BLADE_HALF = 0.25f; // form 0 blade
    private static final float SHELL = 0.5f;       // form 1 shell radius
    private static final float MOTE = 0.105f, EMBER = 0.048f; // shell motes · ember grain
    private static final float BARB_NEAR = 0.12f, BARB_REACH = 1.0f, BARB_HALF = 0.22f;
    private static final float SHAFT_HALF = 0.2f, SHAFT_CORE = 0.06f;
    private static final float BLOOM_SHARD = 0.30f, BLOOM_ORB = 0.44f, BLOOM_SPIKE = 0.40f;
    private static final float FLARE_SHARD = 0.44f, FLARE_ORB = 0.30f, FLARE_SPIKE = 0.50f;
    private static final float LEAD_SHARD = 0.44f, LEAD_ORB = 0.1f;

    // Scale of the solid model body drawn for forms 0 and 2.
    private static final float SHARD_BODY = 0.85f, SPIKE_BODY = 1.25f;

    /**
     * The forward vector is expected to be of unit length. The clamp only keeps rounding from
     * pushing asin out of its domain.
     */
    public static void body(PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
            int form, Vec3 tip, Vec3 forward, float spin, float r, float g, float b, float fade) {
        String model;
        float size;
        // Form 2's solid body rolls at a quarter of the given spin.
        if (form == 0) { size = SHARD_BODY; model = "ice_spike"; }
        else if (form == 2) { size = SPIKE_BODY; model = "stone_spike"; spin *= 0.25f; }
        else return; // the shell (form 1) has no body
        // Yaw and pitch follow the game's convention: yaw 0 faces +z, and a positive pitch looks
        // down.
        float yaw = (float) Math.toDegrees(Math.atan2(-forward.f_82479_, forward.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.asin(Mth.m_14008_(forward.f_82480_, -1.0, 1.0)));
        var ax = Models.axes(yaw, pitch, spin);
        Models.frame(pose, buffers, Models.solid(), model,
                new VfxMesh.Frame(tip, ax[0], ax[1], ax[2], new Vec3(size, size, size)), 0.6f, r, g, b, fade, 1f);
    }

    /**
     * Up to 32 points of tip plus trail. These buffers are overwritten on every render call.
     */
    private final Vec3[] path = new Vec3[32];
    private final double[] dirScratch = new double[6];
    private final double[] planeScratch = new double[6];
    private final double[] vaneX = new double[3], vaneY = new double[3], vaneZ = new double[3];
    private final double[] axis = new double[6];

    public WeftShotRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
    }

    @Override
    public ResourceLocation m_5478_(WeftShotEntity entity) {
        return Billboards.FLARE_CORE;
    }

    @Override
    public void m_7392_(WeftShotEntity shot, float yaw, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light) {
        int argb = shot.tint();
        // The dark ground uses the tint squared, renormalized to a 0.38 peak.
        float r = ((argb >> 16) & 0xFF) / 255f, g = ((argb >> 8) & 0xFF) / 255f, b = (argb & 0xFF) / 255f;
        // The peak is floored at 0.25, so a near-black tint scales by at most 0.38 / 0.25 = 1.52.
        // For a tint of (1, 0.5, 0) the peak is 1 and the ground is (0.38, 0.095, 0).
        float peak = Math.max(0.25f, Math.max(r, Math.max(g, b)));
        float ribbonScale = 0.38f / peak;
        float vlR = r * r * ribbonScale, vlG = g * g * ribbonScale, vlB = b * b * ribbonScale;
        // the hot line is the tint pushed 55% toward white
        float hotR = r + (1f - r) * 0.55f, hotG = g + (1f - g) * 0.55f, hotB = b + (1f - b) * 0.55f;
        float ticks = shot.f_19797_ + partialTick;
        float form = Mth.m_14036_(ticks / 3f, 0f, 1f);    // release blossom: 0 at spawn, 1 after 3 ticks
        // Full strength until tick 62, then a linear fall to zero at tick 70. For example, tick 66
        // gives 0.5.
        float dissolve = Mth.m_14036_((70f - ticks) / 8f, 0f, 1f);
        // The bloom is 2.7 times its size at spawn and 1 from tick 3 on.
        float puff = 1f + 1.7f * (1f - form);            // the bloom starts swollen and settles

        // ---- travel direction (velocity, or the look angles when standing still) and camera distance
        Vec3 velocity = shot.m_20184_();
        // A shot with almost no velocity cannot be normalized, so it takes its direction from the
        // interpolated look angles.
        Vec3 flight = velocity.m_82556_() < 1e-8
                ? Vec3.m_82498_(Mth.m_14179_(partialTick, shot.f_19860_, shot.m_146909_()), Mth.m_14179_(partialTick, shot.f_19859_, shot.m_146908_()))
                : velocity.m_82541_();
        Vector3f viewDir = new Vector3f((float) flight.f_82479_, (float) flight.f_82480_, (float) flight.f_82481_);
        // This carries the travel direction into camera space, so the angle below is its heading
        // on screen and the flares line up with it.
        new Quaternionf(f_114476_.f_114358_.m_253121_()).conjugate().transform(viewDir);
        float travelRoll = (float) Math.toDegrees(Math.atan2(viewDir.y, viewDir.x)); // screen-space angle of travel
        long keySeed = Volume.seed(shot.m_19879_(), shot.form(), 0, argb, SEED_KIND);
        // This is the same per-shot phase as spin's base, in radians, and it offsets the blink of
        // each shot.
        float spinPhase = (shot.m_19879_() * 61 % 360) * 0.017453292f;
        float spin = (shot.m_19879_() * 61 % 360) + ticks * SPIN_PER_TICK;

        int fx = shot.form();
        Vec3 anchor = shot.m_20318_(partialTick);
        // The tip's drawn offset is sampled two ticks back, plus the partial tick.
        Vec3 tipNow = anchor.m_82549_(shot.drawnOffset(shot.f_19797_ - 2f + partialTick));
        Vec3 camNow = f_114476_.f_114358_.m_90583_();
        float toCam = (float) camNow.m_82554_(tipNow);
        int wakeSpans = toCam < NEAR_RANGE ? SPANS_NEAR : (toCam < MID_RANGE ? SPANS_MID : SPANS_FAR);
        boolean buds = toCam < EMBER_RANGE;

        // frame must run before any of the pieces below, because wake, blade, shell, shaft and
        // collar all read axis and the vane arrays.
        int n = collect(shot, tipNow);
        frame(flight, keySeed);
        // The pose sits at the entity; shift it back by the anchor so the world-space positions
        // below land where they belong.
        pose.m_85836_();
        pose.m_85837_(-anchor.f_82479_, -anchor.f_82480_, -anchor.f_82481_);

        // ---- pass 1: the dark ground under the colour ----
        body(pose, buffers, fx, tipNow, flight, spin, r, g, b, dissolve);
        RenderType vlRibbon = InkwrightRenderTypes.decal(RIBBON);
        // The dark ground covers only the foremost TWINNED_SPANS of the wake and is widened by
        // RIBBON_TWIN.
        wake(pose, buffers, vlRibbon, n, wakeSpans, TWINNED_SPANS, RIBBON_TWIN, vlR, vlG, vlB, dissolve, VANE_DARK);
        if (fx == 2)      shaft(pose, buffers, vlRibbon, tipNow, flight, RIBBON_TWIN, vlR, vlG, vlB, dissolve, 0.6f, false);
        else if (fx != 1) blade(pose, buffers, vlRibbon, tipNow, flight, spin, 0.425f, BLADE_LONG, vlR, vlG, vlB, dissolve, 0.6f, false);
        if (fx == 2)      collar(pose, buffers, InkwrightRenderTypes.decal(Billboards.FLARE_STREAK), tipNow, flight, keySeed, ticks, RIBBON_TWIN, vlR, vlG, vlB, dissolve, 0.6f);
        RenderType vlPool = InkwrightRenderTypes.decal(Billboards.CORE);
        if (fx == 1)          shell(pose, buffers, vlPool, tipNow, flight, keySeed, ticks, POINT_TWIN, vlR, vlG, vlB, dissolve, 0.68f);
        if (buds)             embers(pose, buffers, vlPool, n, argb, fx, POINT_TWIN, vlR, vlG, vlB, dissolve, 0.62f);
        float pool = bloomOf(fx) * puff;
        Billboards.facing(pose, buffers, vlPool, tipNow.f_82479_, tipNow.f_82480_, tipNow.f_82481_, pool * POINT_TWIN, pool * POINT_TWIN, spin, 0, 1, 1, vlR, vlG, vlB, dissolve * 0.5f);
        RenderType vlFlare = InkwrightRenderTypes.decal(Billboards.FLARE_CORE);
        float nockGap = leadOf(fx), aftDrop = flareOf(fx);
        // Pulses between 0.48 and 1.0.
        float blink = 0.74f + 0.26f * Mth.m_14031_(ticks * 0.9f + spinPhase);
        // The flare sits leadOf(fx) ahead of the tip along travel and is flareOf(fx) across.
        Billboards.facing(pose, buffers, vlFlare, tipNow.f_82479_ + flight.f_82479_ * nockGap, tipNow.f_82480_ + flight.f_82480_ * nockGap, tipNow.f_82481_ + flight.f_82481_ * nockGap, aftDrop * blink * POINT_TWIN, aftDrop * blink * POINT_TWIN, travelRoll, 0, 1, 1, vlR, vlG, vlB, dissolve * 0.6f);
        // Only during the first 3 ticks. The flash shrinks from 2.6 to 0.75 (times POINT_TWIN) as
        // form reaches 1.
        if (form < 1f) {
            float seal = 1f - form;
            float breadth = (0.75f + 1.85f * seal) * POINT_TWIN;
            Billboards.facing(pose, buffers, vlFlare, tipNow.f_82479_, tipNow.f_82480_, tipNow.f_82481_, breadth, breadth, 0.5f * spin, 0, 1, 1, vlR, vlG, vlB, seal * 0.55f);
        }

        // ---- pass 2: the lit colour - wake, hot core, tip shapes, embers ----
        RenderType sheen = InkwrightRenderTypes.trail(RIBBON);
        // The lit pass passes wakeSpans as the limit, so every span is drawn.
        wake(pose, buffers, sheen, n, wakeSpans, wakeSpans, 1f, r, g, b, dissolve, VANE_LIT);
        hot(pose, buffers, sheen, n, wakeSpans, camNow, hotR, hotG, hotB, dissolve);
        if (fx == 2)      shaft(pose, buffers, sheen, tipNow, flight, 1f, r, g, b, dissolve, 0.72f, false);
        else if (fx != 1) blade(pose, buffers, sheen, tipNow, flight, spin, BLADE_HALF, BLADE_LONG, r, g, b, dissolve, 0.72f, true);
        if (fx == 2)      shaft(pose, buffers, sheen, tipNow, flight, 1f, hotR, hotG, hotB, dissolve, 0.85f, true);
        else if (fx != 1) blade(pose, buffers, sheen, tipNow, flight, spin, BLADE_HALF * 0.30f, BLADE_LONG * 0.8f, hotR, hotG, hotB, dissolve, 0.85f, false);
        if (fx == 2)      collar(pose, buffers, InkwrightRenderTypes.trail(Billboards.FLARE_STREAK), tipNow, flight, keySeed, ticks, 1f, r, g, b, dissolve, 0.72f);
        RenderType litPool = InkwrightRenderTypes.trail(Billboards.CORE);
        if (fx == 1)          shell(pose, buffers, litPool, tipNow, flight, keySeed, ticks, 1f, hotR, hotG, hotB, dissolve, 0.85f);
        if (buds)             embers(pose, buffers, litPool, n, argb, fx, 1f, hotR, hotG, hotB, dissolve, 0.8f);
        // Here the fade is folded into the colour while the alpha stays fixed at 0.55.
        Billboards.facing(pose, buffers, litPool, tipNow.f_82479_, tipNow.f_82480_, tipNow.f_82481_, pool, pool, spin, 0, 1, 1, r * 0.55f * dissolve, g * 0.55f * dissolve, b * 0.55f * dissolve, 0.55f);

        // tip flare (lit): the tinted flare ahead of the tip, a small white-hot centre on it,
        // and the spawn flash while the shot is still blossoming
        RenderType sheenPoint = InkwrightRenderTypes.trail(Billboards.FLARE_CORE);
        Billboards.facing(pose, buffers, sheenPoint, tipNow.f_82479_ + flight.f_82479_ * nockGap, tipNow.f_82480_ + flight.f_82480_ * nockGap, tipNow.f_82481_ + flight.f_82481_ * nockGap, aftDrop * blink, aftDrop * blink, travelRoll, 0, 1, 1, r * dissolve, g * dissolve, b * dissolve, 0.7f);
        // The white-hot centre is 0.4 of the flare's size and turns the opposite way.
        Billboards.facing(pose, buffers, sheenPoint, tipNow.f_82479_ + flight.f_82479_ * nockGap, tipNow.f_82480_ + flight.f_82480_ * nockGap, tipNow.f_82481_ + flight.f_82481_ * nockGap, aftDrop * 0.4f * blink, aftDrop * 0.4f * blink, -travelRoll, 0, 1, 1, 1f * dissolve, 0.97f * dissolve, 0.92f * dissolve, 0.95f);
        if (form < 1f) {
            float heat = 1f - form;
            float heatBreadth = 0.75f + 1.85f * heat;
            Billboards.facing(pose, buffers, sheenPoint, tipNow.f_82479_, tipNow.f_82480_, tipNow.f_82481_, heatBreadth, heatBreadth, 0.5f * spin, 0, 1, 1, r * heat, g * heat, b * heat, 0.6f);
            Billboards.facing(pose, buffers, sheenPoint, tipNow.f_82479_, tipNow.f_82480_, tipNow.f_82481_, heatBreadth * 0.42f, heatBreadth * 0.42f, -0.5f * spin, 0, 1, 1, heat, 0.97f * heat, 0.92f * heat, 0.7f);
        }
        // The pose is popped before super, so the base rendering gets the entity-relative pose and
        // not the world shift.
        pose.m_85849_(); // close the anchored pose frame
        super.m_7392_(shot, yaw, partialTick, pose, buffers, light);
    }

    // ---- frame math and pieces ---------------------------------------------------

    /** Fills {@code path} with the render tip followed by the trail joints, each shifted by its
     *  drawn offset, and returns how many entries were written. */
    private int collect(WeftShotEntity shot, Vec3 tip) {
        // Entry 0 is always the tip, so n is at least 1. Trail joints beyond 31 are dropped.
        path[0] = tip;
        int n = 1;
        for (Vec3 p : shot.trail()) {
            if (n >= path.length) break;
            // Joint n is shifted by the drawn offset from n ticks ago.
            path[n] = p.m_82549_(shot.drawnOffset(shot.f_19797_ - n));
            n++;
        }
        return n;
    }

    /** The cross-section frame for this flight: one seeded direction perpendicular to travel,
     *  a second perpendicular to both, then 3 planes at 60 degree turns between them. */
    private void frame(Vec3 flight, long keySeed) {
        Volume.perpendicular(flight.f_82479_, flight.f_82480_, flight.f_82481_, keySeed, 0, planeScratch);
        double ax = planeScratch[0], ay = planeScratch[1], az = planeScratch[2];
        // second axis: travel × first axis
        double bx = flight.f_82480_ * az - flight.f_82481_ * ay, by = flight.f_82481_ * ax - flight.f_82479_ * az, bz = flight.f_82479_ * ay - flight.f_82480_ * ax;
        // The two axes are kept apart from planeScratch because collar reuses that array.
        axis[0] = ax; axis[1] = ay; axis[2] = az; axis[3] = bx; axis[4] = by; axis[5] = bz;
        for (int v = 0; v < VANES; v++) {
            // The turns are 0, 60 and 120 degrees. A half turn covers every orientation, since a
            // plane turned 180 degrees is the same plane.
            double t = Math.PI * v / VANES, c = Math.cos(t), s = Math.sin(t);
            vaneX[v] = ax * c + bx * s; vaneY[v] = ay * c + by * s; vaneZ[v] = az * c + bz * s;
        }
    }

    /** The tapering colour wake along the path, split into {@code spans} spans of which at most
     *  {@code limit} are drawn, each span across all 3 planes. */
    private void wake(PoseStack pose, MultiBufferSource buffers, RenderType type, int n, int spans, int limit,
                      float twin, float r, float g, float b, float fade, float lit) {
        if (n < 2 || spans < 1) return;
        int top = n - 1;
        // chunk is ceil(top / spans). For example, n = 12 and 5 spans give top 11 and chunk 3, so
        // the spans cover joints 0-3, 3-6, 6-9 and 9-11, and the fifth span stops at lo >= hi.
        int chunk = Math.max(1, (top + spans - 1) / spans);
        for (int s = 0; s < Math.min(spans, limit); s++) {
            int lo = s * chunk, hi = Math.min(top, lo + chunk);
            if (lo >= hi) break;
            Vec3 from = path[lo], to = path[hi];
            double sx = to.f_82479_ - from.f_82479_, sy = to.f_82480_ - from.f_82480_, sz = to.f_82481_ - from.f_82481_;
            double len = Math.sqrt(sx * sx + sy * sy + sz * sz);
            // A span whose ends coincide, as for a resting shot, has no direction and is skipped.
            if (len < 1e-6) continue;
            // The taper is taken at the span's middle. In the example above, span 0 has mid = 1.5
            // / 11 ≈ 0.136, taper ≈ 0.746 and half ≈ 0.138.
            float mid = (lo + hi) * 0.5f / top;
            float taper = (1f - mid) * (1f - mid);
            float half = WAKE_HALF * taper;
            if (half < MIN_WIDTH) break;                              // deeper spans only thinner
            float dim = taper * fade;
            for (int v = 0; v < VANES; v++)
                Billboards.oriented(pose, buffers, type, from.f_82479_, from.f_82480_, from.f_82481_, sx, sy, sz,
                        vaneX[v], vaneY[v], vaneZ[v], 0f, (float) len, half * twin, r, g, b, lit * dim);
        }
    }

    /** The hot core of the wake: a camera-facing beam over the foremost spans, brightest at the
     *  tip and gone before the middle of the trail. */
    private void hot(PoseStack pose, MultiBufferSource buffers, RenderType type, int n, int spans,
                     Vec3 cam, float r, float g, float b, float fade) {
        if (n < 2 || spans < 1) return;
        int top = n - 1;
        int chunk = Math.max(1, (top + spans - 1) / spans);
        // At most HOT_SPANS spans, fewer if wakeSpans is smaller.
        for (int s = 0; s < Math.min(spans, HOT_SPANS); s++) {
            int lo = s * chunk, hi = Math.min(top, lo + chunk);
            if (lo >= hi) break;
            float mid = (lo + hi) * 0.5f / top;
            // lit reaches 0 once mid passes 1 / 2.4 ≈ 0.417, which ends the loop.
            float lit = Math.max(0f, 1f - mid * 2.4f) * fade;
            if (lit <= 0f) break;
            float taper = (1f - mid) * (1f - mid);
            Billboards.beam(pose, buffers, type, path[lo], path[hi], cam, WAKE_HALF * taper * 0.4f, r * lit, g * lit, b * lit, 0.85f);
        }
    }

    /** The close-range embers: a grain beside every third trail joint, pushed out in a seeded
     *  direction, sagging and fading toward the end of the trail. */
    private void embers(PoseStack pose, MultiBufferSource buffers, RenderType type, int n, int argb,
                        int fx, float twin, float r, float g, float b, float fade, float lit) {
        int top = n - 1;
        // Embers sit on joints 2, 5, 8 and so on up to top.
        if (top < 3) return;                              // the embers need a history
        for (int k = 2; k <= top; k += EMBER_STRIDE) {
            Vec3 joint = path[k];
            long jointSeed = Volume.seed(joint.f_82479_, joint.f_82480_, joint.f_82481_, argb, fx);
            // k % MOTES picks one of five seeded sphere directions for this joint.
            Volume.sphere(jointSeed, k % MOTES, MOTES, BLADE_LONG, dirScratch);
            float reach = BARB_HALF * (0.35f + 0.9f * Volume.unit(jointSeed, 0, 71));
            float size = EMBER * (0.6f + 0.8f * Volume.unit(jointSeed, 0, 72));
            float along = (float) k / top;
            float taper = (1f - along) * (1f - along);
            float dim = taper * fade;
            // dim only shrinks as k grows, so the first faint ember ends the loop.
            if (dim <= 0.01f) break;
            // The sag grows to 0.11 at the end of the trail.
            double drop = 0.11 * along * along;                  // older embers sag lower
            Billboards.facing(pose, buffers, type, joint.f_82479_ + dirScratch[0] * reach, joint.f_82480_ + dirScratch[1] * reach - drop, joint.f_82481_ + dirScratch[2] * reach, size * twin, size * twin, Volume.signed(jointSeed, 0, 73) * 180f, 0, 1, 1, r, g, b, lit * dim);
        }
    }

    /** The blade: a flat plane along the travel direction, rolled by {@code spin}, with an
     *  optional narrower, fainter plane crossed at right angles. */
    private void blade(PoseStack pose, MultiBufferSource buffers, RenderType type, Vec3 tip,
                       Vec3 f, float spin, float width, float length, float r, float g, float b, float fade, float lit, boolean wedge) {
        double spinRad = spin * 0.017453292f, c = Math.cos(spinRad), s = Math.sin(spinRad);
        double ax = axis[0], ay = axis[1], az = axis[2];
        double bx = axis[3], by = axis[4], bz = axis[5];
        float dim = fade;
        one(pose, buffers, type, tip, f, ax * c + bx * s, ay * c + by * s, az * c + bz * s, length, width, r, g, b, lit * dim);
        // The wedge plane's normal is the first normal turned 90 degrees. It is drawn at 0.8 size
        // and 0.45 brightness.
        if (wedge) one(pose, buffers, type, tip, f, -ax * s + bx * c, -ay * s + by * c, -az * s + bz * c, length * 0.8f, width * 0.8f, r, g, b, lit * 0.45f * dim);
    }

    private void one(PoseStack pose, MultiBufferSource buffers, RenderType type, Vec3 tip, Vec3 f,
                     double nx, double ny, double nz, float length, float half, float r, float g, float b, float lit) {
        // The plane runs behind + length along travel. For BLADE_LONG 0.9 it starts 1.035 behind
        // the tip.
        float behind = length * 1.15f;                               // the plane starts this far behind the tip
        Billboards.oriented(pose, buffers, type, tip.f_82479_ - f.f_82479_ * behind, tip.f_82480_ - f.f_82480_ * behind, tip.f_82481_ - f.f_82481_ * behind, f.f_82479_, f.f_82480_, f.f_82481_, nx, ny, nz, 0f, behind + length, half, r, g, b, lit);
    }

    /** The shell: seeded motes around the tip, slowly orbiting the first vane direction, at
     *  seeded depths, sizes and brightness, pulled back a little behind the tip. */
    private void shell(PoseStack pose, MultiBufferSource buffers, RenderType type, Vec3 tip,
                       Vec3 f, long keySeed, float ticks, float twin, float r, float g, float b, float fade, float lit) {
        // The first vane direction is the seeded axis from frame.
        double ax = vaneX[0], ay = vaneY[0], az = vaneZ[0];          // the orbit axis
        // The drift is 0.055 rad per tick, about 114 ticks a turn, so a shot gone by tick 70 never
        // completes one.
        float orbit = ticks * 0.055f;                                // a slow drift
        double co = Math.cos(orbit), so = Math.sin(orbit);
        for (int k = 0; k < MOTES; k++) {
            Volume.sphere(keySeed, k, MOTES, 0.6f, dirScratch);
            // rotate the seeded direction about the axis (Rodrigues)
            double vx = dirScratch[0], vy = dirScratch[1], vz = dirScratch[2];
            double along = ax * vx + ay * vy + az * vz;
            double cx = ay * vz - az * vy, cy = az * vx - ax * vz, cz = ax * vy - ay * vx;
            double rx = vx * co + cx * so + ax * along * (1 - co);
            double ry = vy * co + cy * so + ay * along * (1 - co);
            double rz = vz * co + cz * so + az * along * (1 - co);
            float reach = SHELL * (0.45f + 0.75f * Volume.depth(keySeed, k, 61));
            float size = MOTE * (0.7f + 0.6f * Volume.unit(keySeed, k, 62));
            float bias = 0.55f + 0.45f * Volume.unit(keySeed, k, 64);    // some motes dimmer
            // pulled behind the tip in proportion to the mote's reach
            float setBack = reach * 0.35f;
            Billboards.facing(pose, buffers, type, tip.f_82479_ + rx * reach - f.f_82479_ * setBack, tip.f_82480_ + ry * reach - f.f_82480_ * setBack, tip.f_82481_ + rz * reach - f.f_82481_ * setBack, size * twin, size * twin, Volume.signed(keySeed, k, 63) * 180f + ticks * 3f, 0, 1, 1, r, g, b, lit * fade * bias);
        }
    }

    /** The shaft: planes running back from a nose just ahead of the tip, across all 3 vanes, or a
     *  single thin core plane. */
    private void shaft(PoseStack pose, MultiBufferSource buffers, RenderType type, Vec3 tip,
                       Vec3 f, float twin, float r, float g, float b, float fade, float lit, boolean coreOnly) {
        // The planes run backward from the nose for LANCE_TAIL + LANCE_NOSE, so they end
        // LANCE_TAIL (1.9) behind the tip.
        Vec3 base = tip.m_82549_(f.m_82490_(LANCE_NOSE));               // the nose, ahead of the tip
        float length = LANCE_TAIL + LANCE_NOSE;
        float half = (coreOnly ? SHAFT_CORE * 1.0f : SHAFT_HALF) * twin;
        int planes = coreOnly ? 1 : VANES;
        float dim = fade;
        for (int v = 0; v < planes; v++)
            Billboards.oriented(pose, buffers, type, base.f_82479_, base.f_82480_, base.f_82481_, -f.f_82479_, -f.f_82480_, -f.f_82481_,
                    vaneX[v], vaneY[v], vaneZ[v], 0f, length, half, r, g, b, lit * dim);
    }

    /** The collar: seeded barbs fanning out sideways from a point just ahead of the tip, slowly
     *  turning about the travel axis. */
    private void collar(PoseStack pose, MultiBufferSource buffers, RenderType type, Vec3 tip,
                        Vec3 f, long keySeed, float ticks, float twin, float r, float g, float b, float fade, float lit) {
        // The barbs start 0.273 ahead of the tip.
        Vec3 nock = tip.m_82549_(f.m_82490_(LANCE_NOSE * 0.35));
        float orbit = ticks * 0.05f;
        double co = Math.cos(orbit), so = Math.sin(orbit);
        for (int k = 0; k < BARBS; k++) {
            Volume.disc(keySeed, k, BARBS, f.f_82479_, f.f_82480_, f.f_82481_, BLADE_HALF * 1.6f, dirScratch);
            double vx = dirScratch[0], vy = dirScratch[1], vz = dirScratch[2];
            // This turn about f drops the along-axis term, so it is a pure rotation only for
            // directions perpendicular to f.
            double cx = f.f_82480_ * vz - f.f_82481_ * vy, cy = f.f_82481_ * vx - f.f_82479_ * vz, cz = f.f_82479_ * vy - f.f_82480_ * vx;   // axis=f
            double bx = vx * co + cx * so, by = vy * co + cy * so, bz = vz * co + cz * so;
            // This overwrites planeScratch. frame's values were copied into axis earlier.
            Volume.perpendicular(bx, by, bz, keySeed, k, planeScratch);
            // Each barb's reach is between 0.7 and 1.3 of BARB_REACH.
            float reach = BARB_REACH * (0.7f + 0.6f * Volume.unit(keySeed, k, 51));
            Billboards.oriented(pose, buffers, type, nock.f_82479_, nock.f_82480_, nock.f_82481_, bx, by, bz,
                    planeScratch[0], planeScratch[1], planeScratch[2], BARB_NEAR, reach, BARB_HALF * twin, r, g, b, lit * fade);
        }
    }

    /** Per-form look: the size of the tip's bloom, the flare's size, and how far ahead of the
     *  tip the flare sits. */
    private static float bloomOf(int fx) { return switch (fx) { case 1 -> 0.64f; case 2 -> 0.58f; default -> 0.44f; }; }
    private static float flareOf(int fx) { return switch (fx) { case 1 -> 0.44f; case 2 -> 0.72f; default -> 0.64f; }; }
    private static float leadOf(int fx) { return switch (fx) { case 1 -> 0.14f; case 2 -> 0.78f; default -> 0.62f; }; }
}
