/*
 * Draws client-side spell and effect visuals as world-space geometry: strokes, ribbons, bars,
 * rings, dots, painted bands and screen-distortion cards, all built from quads sent to Billboards,
 * Distortion or straight into vertex buffers. view must run before drawing in a frame, because it
 * stores the eye position and the world size of one pixel that most widths are floored against.
 * Many shapes draw in layers: a dim backing behind bright colours, a wider darkened "deep"
 * underlay, then the lit core whose render type lit picks from the colour's darkness. Path
 * builders such as helix, crescent, line and loop return point lists that callers feed to ribbon,
 * glowPath or band.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.evrevik.inkwright.client.render.Distortion;
import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.particle.MoteOptions;
import dev.evrevik.inkwright.common.vfx.VfxNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class Shapes {
    /**
     * Smallest on-screen width, in pixels, that minWidth guarantees for the bright core of a
     * stroke.
     */
    public static final float FLOOR_PX = 2.5f;
    /**
     * Fraction of a stroke's half-width taken by its bright core; minWidth divides by it so the
     * core alone, not the whole band, reaches FLOOR_PX.
     */
    public static final float CORE_SHARE = 0.31f;

    private Shapes() {}

    /**
     * Scale for the darkened underlay colour: callers draw r*r*deep, so the brightest channel m
     * ends up at 0.38*m. Example (1, 0.5, 0): deep is 0.38 and the underlay is (0.38, 0.095, 0).
     * The 0.25 floor stops very dark colours from dividing by almost zero; at (0.1, 0.1, 0.1) deep
     * is 1.52.
     */
    public static float deep(float r, float g, float b) {
        return 0.38f / Math.max(0.25f, Math.max(r, Math.max(g, b)));
    }

    /**
     * Both render types use the same art; only the blending chosen by InkwrightRenderTypes
     * differs, so the same shape can darken or brighten what lies behind it.
     */
    public static RenderType lit(ResourceLocation art, float r, float g, float b) {
        return MoteOptions.isDark(r, g, b)
                ? InkwrightRenderTypes.dark(art)
                : InkwrightRenderTypes.trail(art);
    }

    // stable pseudo-random value in [0, 1) for a pair of ints
    static float hash(int seed, int n) {
        // Integer multiplication wraps on overflow, so the result is the same on every call and
        // platform for a given pair.
        int h = seed * 374761393 + n * 668265263;
        h = (h ^ (h >>> 13)) * 1274126177;
        // Keeping only the low 16 bits gives k/65536 with k from 0 to 65535, which is why the
        // result never reaches 1.
        return ((h ^ (h >>> 16)) & 0xFFFF) / 65536f;
    }

    /**
     * Null until view is called; methods that need it either skip work or fall back to a fixed
     * direction.
     */
    private static Vec3 viewEye;
    /**
     * World units covered by one screen pixel per block of distance from the eye; pixel and
     * minWidth multiply it by a distance.
     */
    private static float perBlock = 0.001296815f;

    /**
     * perBlock is 2 divided by projY times the screen height, so a pixel at distance d spans
     * d*perBlock. Example: projY 1.5 and height 1080 give 2/1620, about 0.001235. The clamps keep
     * a tiny projY or screen height from producing a huge value.
     */
    public static void view(Vec3 eye, float projY, int screenHeight) {
        viewEye = eye;
        perBlock = 2f / (Math.max(0.05f, projY) * Math.max(120, screenHeight));
    }

    public static Vec3 eye() {
        return viewEye;
    }

    /**
     * Uses the default CORE_SHARE; the three-argument form lets bars, glow paths and bolts give a
     * different core share.
     */
    public static float minWidth(Vec3 eye, Vec3 centre) {
        return minWidth(eye, centre, CORE_SHARE);
    }

    /**
     * Half-width at which coreShare of the band spans FLOOR_PX pixels. Example: distance 20 with
     * perBlock 0.001235 gives a pixel of about 0.0247, and 0.0247*2.5*0.5/0.31 is about 0.0996. A
     * null point returns 0, so callers' Math.max(min, ...) falls back to min.
     */
    public static float minWidth(Vec3 eye, Vec3 centre, float coreShare) {
        if (eye == null || centre == null) return 0f;
        return (float) (eye.m_82554_(centre) * perBlock * FLOOR_PX * 0.5 / coreShare);
    }

    // world size of one screen pixel at the given point
    public static float pixel(Vec3 eye, Vec3 at) {
        // Returns 0 when either point is null, which turns off every pixel-based floor that uses
        // it.
        if (eye == null || at == null) return 0f;
        return (float) (eye.m_82554_(at) * perBlock);
    }

    /**
     * Pixel floors for sprite dots and sparks; dot turns them into a minimum sprite size through
     * the matching core share.
     */
    public static final float DOT_PX = 5f;
    public static final float SPARK_PX = 3f;
    /**
     * Multiplier on a spark's alpha for its backing disc only.
     */
    static final float SPARK_BACK = 0.5f;

    /**
     * Smallest ring diameter in pixels; hoop raises its radius to meet it.
     */
    public static final float RING_PX = 12f;
    /**
     * Pixel length that strokeFloor tries to keep a stroke's screen-space extent at.
     */
    public static final float STROKE_PX = 8f;

    /**
     * Upper limit on how many times strokeFloor may lengthen a stroke.
     */
    static final float STROKE_MAX = 4f;

    /**
     * Inner radius of the backing, in pixels beyond the core; the outer rim always sits 3 pixels
     * beyond.
     */
    public static final float BACK_PX = 1.5f;
    public static final float BACK_ALPHA = 0.55f;

    /**
     * Highest channel value backing keeps, so backings stay near black while holding the hue.
     */
    public static final float BACK_TOP = 0.05f;

    /**
     * Alpha share at the centre of the backing relative to its rim.
     */
    static final float BACK_CORE = 0.5f;

    static final float HEAD_DISC = 0.33f;
    static final float HEAD_BAND = 0.66f;
    /**
     * Core shares passed to dot for flares and sparks, used in place of CORE_SHARE for the size
     * floor.
     */
    static final float FLARE_SHARE = 0.21f;
    static final float SPARK_SHARE = 0.11f;

    /**
     * The backing is full strength while the core is up to 8 pixels wide, then fades linearly to
     * nothing at 24 pixels. Example: a 16-pixel core gives 0.5.
     */
    static float backFade(float corePx) {
        if (corePx <= 8f) return 1f;
        return Math.max(0f, 1f - (corePx - 8f) / 16f);
    }

    /**
     * Scales the colour so its brightest channel is at most BACK_TOP while keeping the ratio
     * between channels. Example (1, 0.5, 0) gives k = 0.05 and (0.05, 0.025, 0); a colour whose
     * top channel is already 0.02 keeps k = 1 and is unchanged.
     */
    public static float[] backing(float r, float g, float b) {
        float top = Math.max(r, Math.max(g, b));
        float k = BACK_TOP / Math.max(BACK_TOP, top);
        return new float[] {r * k, g * k, b * k};
    }

    /**
     * Draws a dim disc and soft ring behind a dot, facing the stored eye. scale is the core
     * diameter in pixels and drives backFade. The fade value is returned even when nothing is
     * drawn, because the alpha is too low, the eye is unset or the dot sits on the eye.
     */
    static float backDot(PoseStack pose, MultiBufferSource buffers, Vec3 at, float core,
            float px, float r, float g, float b, float alpha) {
        float scale = px > 0 ? core * 2 / px : 0f;
        float fade = backFade(scale);
        float a = Math.min(1f, alpha) * BACK_ALPHA * fade;
        Vec3 cam = viewEye;
        if (a <= 0.003f || cam == null) return fade;
        // Builds a basis across the line of sight; side uses world up unless the view is almost
        // vertical, where world x stands in so the cross product is not zero.
        Vec3 look = at.m_82546_(cam);
        if (look.m_82556_() < 1e-8) return fade;
        look = look.m_82541_();
        Vec3 side = look.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1e-6) side = look.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        Vec3 up = side.m_82537_(look).m_82541_();
        // Example: px 0.02 and core 0.05 give r0 0.08 and r1 0.11, so the solid part ends 1.5
        // pixels outside the core and the fade ends 3 pixels outside it.
        float r0 = core + BACK_PX * px;
        float r1 = core + 3 * px;
        float[] k = backing(r, g, b);
        RenderType surface = InkwrightRenderTypes.decal(FLAT);
        // Sixteen wedges; in each, the first quad has both of its first corners at the centre so
        // it closes into a triangle, and the second quad runs from r0 out to r1 with alpha
        // dropping to zero.
        int seg = 16;
        for (int i = 0; i < seg; i++) {
            double a0 = Math.PI * 2 * i / seg;
            double a1 = Math.PI * 2 * (i + 1) / seg;
            Vec3 d0 = side.m_82490_(Math.cos(a0)).m_82549_(up.m_82490_(Math.sin(a0)));
            Vec3 d1 = side.m_82490_(Math.cos(a1)).m_82549_(up.m_82490_(Math.sin(a1)));
            Billboards.quad(pose, buffers, surface,
                    at, at,
                    at.m_82549_(d1.m_82490_(r0)), at.m_82549_(d0.m_82490_(r0)),
                    0, 1, 0, 1,
                    k[0], k[1], k[2], a * BACK_CORE,
                    k[0], k[1], k[2], a);
            Billboards.quad(pose, buffers, surface,
                    at.m_82549_(d0.m_82490_(r0)), at.m_82549_(d1.m_82490_(r0)),
                    at.m_82549_(d1.m_82490_(r1)), at.m_82549_(d0.m_82490_(r1)),
                    0, 1, 0, 1,
                    k[0], k[1], k[2], a,
                    k[0], k[1], k[2], 0f);
        }
        return fade;
    }

    /**
     * Strip version of backDot for a polyline: computes per-point backing radii from each point's
     * pixel size, extends the two ends outward so the backing also covers the rounded caps, and
     * hands the band to backBand. maxScale is the widest core diameter in pixels along the path,
     * so one wide point fades the whole backing. Returns the fade factor, or 1 when there is
     * nothing to draw.
     */
    static float backStrip(PoseStack pose, MultiBufferSource buffers, Vec3[] p,
            float[] core, int count, Vec3 eye, float r, float g, float b, float alpha) {
        if (count < 2 || alpha <= 0.003f) return 1f;
        Vec3[] q = new Vec3[count];
        float[] r0 = new float[count];
        float[] r1 = new float[count];
        float maxScale = 0f;
        for (int i = 0; i < count; i++) {
            float px = pixel(eye, p[i]);
            r0[i] = core[i] + BACK_PX * px;
            r1[i] = core[i] + 3 * px;
            // q starts as the caller's points so only the two ends move; the caller's array is
            // left as it was.
            q[i] = p[i];
            if (px > 0) maxScale = Math.max(maxScale, core[i] * 2 / px);
        }
        // The first point moves r0 further along the direction away from the second, and the last
        // along the direction away from the one before it; a zero-length end segment leaves that
        // end in place.
        Vec3 back = p[0].m_82546_(p[1]);
        if (back.m_82556_() > 1e-10) q[0] = p[0].m_82549_(back.m_82541_().m_82490_(r0[0]));
        Vec3 on = p[count - 1].m_82546_(p[count - 2]);
        if (on.m_82556_() > 1e-10) q[count - 1] = p[count - 1].m_82549_(on.m_82541_().m_82490_(r0[count - 1]));
        float fade = backFade(maxScale);
        float a = Math.min(1f, alpha) * BACK_ALPHA * fade;
        if (a <= 0.003f) return fade;
        // Passing unit half-widths makes acrossOf return unit side vectors, which backBand then
        // scales by r0 and r1 itself.
        float[] unit = new float[count];
        Arrays.fill(unit, 1f);
        Vec3[] side = acrossOf(q, unit, count, eye, null);
        backBand(pose, buffers, q, side, r0, r1, 0, count - 1, a, backing(r, g, b));
        return fade;
    }

    /**
     * Each segment from index from to to is cut across at offsets -r1, -r0, 0, r0, r1, giving four
     * bands. belly sets alpha 0 at the outer edges, a at r0 and a/2 at the centre, so the backing
     * is strongest just outside the core. side must hold unit vectors, and q, side, r0 and r1 need
     * entries up to index to.
     */
    static void backBand(PoseStack pose, MultiBufferSource buffers, Vec3[] q,
            Vec3[] side, float[] r0, float[] r1, int from, int to, float a, float[] k) {
        RenderType surface = InkwrightRenderTypes.decal(FLAT);
        float[] belly = {0f, a, a * 0.5f, a, 0f};
        for (int i = from; i < to; i++) {
            float[][] ring = {
                    {-r1[i], -r0[i], 0f, r0[i], r1[i]},
                    {-r1[i + 1], -r0[i + 1], 0f, r0[i + 1], r1[i + 1]},
            };
            for (int b = 0; b < 4; b++) {
                Vec3 a0 = q[i].m_82549_(side[i].m_82490_(ring[0][b]));
                Vec3 a1 = q[i + 1].m_82549_(side[i + 1].m_82490_(ring[1][b]));
                Vec3 a2 = q[i + 1].m_82549_(side[i + 1].m_82490_(ring[1][b + 1]));
                Vec3 a3 = q[i].m_82549_(side[i].m_82490_(ring[0][b + 1]));
                Billboards.quad(pose, buffers, surface,
                        a0, a1, a2, a3,
                        0, 1, 0, 1,
                        k[0], k[1], k[2], belly[b],
                        k[0], k[1], k[2], belly[b + 1]);
            }
        }
    }

    // lengthens a stroke seen end-on so it still covers a few pixels on screen
    static Vec3[] strokeFloor(Vec3 eye, Vec3 a, Vec3 b, boolean card) {
        if (eye == null) return null;
        Vec3 d = b.m_82546_(a);
        double len = d.m_82553_();
        if (len < 1e-6) return null;
        Vec3 mid = a.m_82549_(d.m_82490_(0.5));
        Vec3 toward = mid.m_82546_(eye);
        double dist = toward.m_82553_();
        if (dist < 1e-4) return null;
        toward = toward.m_82490_(1.0 / dist);
        // Removes the part of d along the line of sight, leaving the stroke's length as seen on
        // screen in world units.
        double across = d.m_82546_(toward.m_82490_(d.m_82526_(toward))).m_82553_();
        // World length that covers STROKE_PX pixels at the stroke's midpoint.
        double floor = STROKE_PX * dist * perBlock;
        if (across >= floor) return null;
        // Example: distance 10 with perBlock 0.001235 gives a floor of about 0.0988; a projected
        // length of 0.03 gives k about 3.29, while 0.01 would give 32.9 and be capped at 4.
        double k = Math.min(STROKE_MAX, floor / Math.max(across, 1e-9));
        if (k <= 1.0) return null;
        // card keeps a fixed and grows only towards b; otherwise both ends move out evenly about
        // the midpoint.
        if (card) return new Vec3[] {a, a.m_82549_(d.m_82490_(k))};
        Vec3 half = d.m_82490_(0.5 * k);
        return new Vec3[] {mid.m_82546_(half), mid.m_82549_(half)};
    }

    /**
     * Plain white texture, so quads drawn with it show just their vertex colour.
     */
    public static final ResourceLocation FLAT =
            new ResourceLocation("minecraft", "textures/misc/white.png");

    /**
     * A two-point ribbon whose ends are first pushed apart by strokeFloor when the segment is seen
     * nearly end-on.
     */
    public static void string(PoseStack pose, MultiBufferSource buffers,
            Vec3 from, Vec3 to, Vec3 eye, float min, float r, float g, float b, float alpha) {
        Vec3[] widened = strokeFloor(eye, from, to, false);
        if (widened != null) {
            from = widened[0];
            to = widened[1];
        }
        ribbon(pose, buffers, new Vec3[] {from, to}, 2, eye, min, r, g, b, alpha);
    }

    public static void ribbon(PoseStack pose, MultiBufferSource buffers, List<Vec3> path,
            Vec3 eye, float min, float r, float g, float b, float alpha) {
        ribbon(pose, buffers, path.toArray(new Vec3[0]), path.size(), eye, min, r, g, b, alpha);
    }

    /**
     * Every half-width is the larger of min and the pixel floor at that point. under issues the
     * backing and deep underlay before the lit core strip, which has rounded caps. Returns without
     * drawing for fewer than two points, near-zero alpha or a non-positive min.
     */
    private static void ribbon(PoseStack pose, MultiBufferSource buffers, Vec3[] p, int count,
            Vec3 eye, float min, float r, float g, float b, float alpha) {
        if (count < 2 || alpha <= 0.003f || min <= 0f) return;
        float[] half = new float[count];
        for (int i = 0; i < count; i++) half[i] = Math.max(min, minWidth(eye, p[i]));
        under(pose, buffers, p, half, CORE_SHARE, count, eye, r, g, b, alpha, true);
        strip(pose, buffers, lit(Billboards.CORE, r, g, b),
                p, half, count, eye, null, true, r, g, b, alpha, alpha);
    }

    /**
     * The backing strip uses only the core share of each half-width and is skipped for colours
     * MoteOptions calls dark. twin adds the deep underlay at 1.4 times the width and 0.6 times the
     * alpha.
     */
    private static void under(PoseStack pose, MultiBufferSource buffers, Vec3[] p, float[] half,
            float share, int count, Vec3 eye, float r, float g, float b, float alpha, boolean twin) {
        if (!MoteOptions.isDark(r, g, b)) {
            float[] core = new float[count];
            for (int i = 0; i < count; i++) core[i] = half[i] * share;
            backStrip(pose, buffers, p, core, count, eye, r, g, b, alpha);
        }
        if (twin) {
            float deep = deep(r, g, b);
            float[] a = new float[count];
            for (int i = 0; i < count; i++) a[i] = half[i] * 1.4f;
            strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE),
                    p, a, count, eye, null, true, r * r * deep, g * g * deep, b * b * deep, alpha * 0.6f, alpha * 0.6f);
        }
    }

    /**
     * Lays one quad per segment between the edge points p plus or minus side. Alpha goes linearly
     * from a0 to a1 by arc length, not by point index. Example: points at distances 0, 1 and 3
     * along the path give a total of 3, so the middle point's alpha is a0 + (a1 - a0)/3.
     */
    static void strip(PoseStack pose, MultiBufferSource buffers, RenderType surface,
            Vec3[] p, float[] half, int count, Vec3 eye, Vec3 normal, boolean rounded,
            float r, float g, float b, float a0, float a1) {
        if (count < 2 || (a0 <= 0.003f && a1 <= 0.003f)) return;
        Vec3[] side = acrossOf(p, half, count, eye, normal);
        double[] along = new double[count];
        for (int i = 1; i < count; i++) along[i] = along[i - 1] + p[i].m_82554_(p[i - 1]);
        // The 1e-6 floor stops a division by zero when all points coincide.
        double total = Math.max(1e-6, along[count - 1]);
        // For rounded strips the body samples only the texture's middle column at u 0.5, and the
        // caps use u 0 to 0.5 and 0.5 to 1, so the art's left and right halves become the two
        // round ends.
        float uFrom = rounded ? 0.5f : 0f;
        float u0 = rounded ? 0.5f : (float) (along[0] / total);
        for (int i = 0; i + 1 < count; i++) {
            float u1 = rounded ? 0.5f : (float) (along[i + 1] / total);
            float alpha = a0 + (a1 - a0) * (float) (along[i] / total);
            float nextAlpha = a0 + (a1 - a0) * (float) (along[i + 1] / total);
            Billboards.quad(pose, buffers, surface,
                    p[i].m_82546_(side[i]), p[i].m_82549_(side[i]),
                    p[i + 1].m_82549_(side[i + 1]), p[i + 1].m_82546_(side[i + 1]),
                    u0, u1, 0f, 1f, r, g, b, alpha, r, g, b, nextAlpha);
            u0 = u1;
        }
        if (!rounded) return;
        // Each cap extends half-width beyond its end point along the end segment's direction; it
        // is skipped when that segment has zero length.
        Vec3 back = p[0].m_82546_(p[1]);
        Vec3 on = p[count - 1].m_82546_(p[count - 2]);
        if (back.m_82556_() > 1e-10) {
            Vec3 tip = p[0].m_82549_(back.m_82541_().m_82490_(half[0]));
            Billboards.quad(pose, buffers, surface,
                    tip.m_82546_(side[0]), tip.m_82549_(side[0]),
                    p[0].m_82549_(side[0]), p[0].m_82546_(side[0]),
                    0f, uFrom, 0f, 1f, r, g, b, a0, r, g, b, a0);
        }
        if (on.m_82556_() > 1e-10) {
            Vec3 tip = p[count - 1].m_82549_(on.m_82541_().m_82490_(half[count - 1]));
            Billboards.quad(pose, buffers, surface,
                    p[count - 1].m_82546_(side[count - 1]), p[count - 1].m_82549_(side[count - 1]),
                    tip.m_82549_(side[count - 1]), tip.m_82546_(side[count - 1]),
                    0.5f, 1f, 0f, 1f, r, g, b, a1, r, g, b, a1);
        }
    }

    /**
     * Returns per-point side vectors of length half[i]. The tangent is a central difference,
     * one-sided at the two ends, and falls back to the overall chord when it is zero. Crossing it
     * with the direction from the eye makes the band face the camera; a given normal replaces that
     * direction. With no eye the cross is with straight down, and further fallbacks use world up
     * and then world x.
     */
    static Vec3[] acrossOf(Vec3[] p, float[] half, int count, Vec3 eye, Vec3 normal) {
        Vec3[] side = new Vec3[count];
        for (int i = 0; i < count; i++) {
            Vec3 tan = p[Math.min(count - 1, i + 1)].m_82546_(p[Math.max(0, i - 1)]);
            if (tan.m_82556_() < 1e-10) tan = p[count - 1].m_82546_(p[0]);
            Vec3 s = normal != null
                    ? tan.m_82537_(normal)
                    : tan.m_82537_(p[i].m_82546_(eye == null ? p[i].m_82520_(0, 1, 0) : eye));
            if (s.m_82556_() < 1e-10) {
                s = tan.m_82537_(new Vec3(0, 1, 0));
                if (s.m_82556_() < 1e-10) s = new Vec3(1, 0, 0);
            }
            side[i] = s.m_82541_().m_82490_(half[i]);
        }
        return side;
    }

    /**
     * A shard stacks three layers on one segment: the backing, a halo at 1.8 times the floored
     * width and half alpha in the lit colour, and a white core drawn with the head art at the
     * floored width itself. The deep twin is not drawn here.
     */
    public static void shard(PoseStack pose, MultiBufferSource buffers,
            Vec3 a, Vec3 b, Vec3 eye, float min, float r, float g, float b2, float alpha) {
        if (alpha <= 0.003f || min <= 0f) return;
        Vec3[] widened = strokeFloor(eye, a, b, false);
        if (widened != null) {
            a = widened[0];
            b = widened[1];
        }
        Vec3[] p = {a, b};
        float core0 = Math.max(min, minWidth(eye, a));
        float core1 = Math.max(min, minWidth(eye, b));
        float[] half = {core0 * 1.8f, core1 * 1.8f};
        under(pose, buffers, p, half, CORE_SHARE, 2, eye, r, g, b2, alpha, false);
        strip(pose, buffers, lit(Billboards.CORE, r, g, b2),
                p, half, 2, eye, null, true, r, g, b2, alpha * 0.5f, alpha * 0.5f);
        strip(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD),
                p, new float[] {core0, core1}, 2, eye, null, true, 1f, 1f, 1f, alpha, alpha);
    }

    /**
     * A vertical bar up from foot. strokeFloor in card mode lengthens only the top end so the foot
     * stays put, and bar is then told not to floor again.
     */
    public static void post(PoseStack pose, MultiBufferSource buffers,
            Vec3 foot, Vec3 eye, float length, float min, float r, float g, float b, float alpha) {
        Vec3 top = foot.m_82520_(0, length, 0);
        Vec3[] widened = strokeFloor(eye, foot, top, true);
        bar(pose, buffers, foot, widened != null ? widened[1] : top, eye, min, r, g, b, alpha, true, false);
    }

    private static final Vec3 KEY = new Vec3(0.35, 1.0, 0.25).m_82541_();
    /**
     * Rings are drawn at radius*RIM, so the stroke's width stays inside the given radius.
     */
    static final float RIM = 0.79f;

    /**
     * Least half-width of a ring stroke, as a fraction of the ring radius.
     */
    static final float RIM_HALF = 0.05f;

    static final float SHEET_EDGE = 0.5f;

    /**
     * Passed to Distortion.scroll in shimmerBetween after dividing by the card width.
     */
    static final double HEAT_RISE = 1.4;

    static final int CONE_SIDES = 8;

    public static void bar(PoseStack pose, MultiBufferSource buffers,
            Vec3 from, Vec3 to, Vec3 eye, float min, float r, float g, float b, float alpha) {
        bar(pose, buffers, from, to, eye, min, r, g, b, alpha, true);
    }

    static void bar(PoseStack pose, MultiBufferSource buffers,
            Vec3 from, Vec3 to, Vec3 eye, float min, float r, float g, float b, float alpha, boolean showDark) {
        bar(pose, buffers, from, to, eye, min, r, g, b, alpha, showDark, true);
    }

    /**
     * Draws a square-section prism from from to to. The half-width floor uses a core share of
     * 0.7071. The cross-section basis crosses the axis with world up unless the axis is within
     * about 18 degrees of vertical, where world x is used. For bright colours with showDark set, a
     * backing box longer by BACK_PX pixels at each end and wider by the same amount goes first;
     * then come a deep box at 1.35 times the width and the shaded lit box.
     */
    private static void bar(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to, Vec3 eye,
            float min, float r, float g, float b, float alpha, boolean showDark, boolean floor) {
        if (alpha <= 0.003f || min <= 0f) return;
        Vec3 span = to.m_82546_(from);
        if (span.m_82556_() < 1e-10) return;
        Vec3[] widened = floor ? strokeFloor(eye, from, to, false) : null;
        if (widened != null) {
            from = widened[0];
            to = widened[1];
            span = to.m_82546_(from);
        }
        Vec3 centre = from.m_82549_(span.m_82490_(0.5));
        float half = Math.max(min, Math.max(
                minWidth(eye, from, 0.7071f), minWidth(eye, to, 0.7071f)));
        Vec3 f = span.m_82541_();
        Vec3 s = Math.abs(f.f_82480_) < 0.95 ? f.m_82537_(new Vec3(0, 1, 0)) : f.m_82537_(new Vec3(1, 0, 0));
        s = s.m_82541_();
        Vec3 u = s.m_82537_(f).m_82541_();
        if (showDark && !MoteOptions.isDark(r, g, b)) {
            float px = Math.max(pixel(eye, from), pixel(eye, to));
            float[] k = backing(r, g, b);
            Vec3 back = f.m_82490_(BACK_PX * px);
            float scale = px > 0 ? half * 2 / px : 0f;
            // The box's diameter is doubled before backFade, so a bar's backing fades out at half
            // the core size a dot's would.
            float fade = backFade(scale * 2);
            box(pose, buffers, InkwrightRenderTypes.decal(FLAT),
                    from.m_82546_(back), to.m_82549_(back), f, s, u, half + BACK_PX * px,
                    centre, eye, k[0], k[1], k[2], Math.min(1f, alpha) * BACK_ALPHA * fade, false);
            float deep = deep(r, g, b);
            box(pose, buffers, InkwrightRenderTypes.decal(FLAT),
                    from, to, f, s, u, half * 1.35f, centre, eye,
                    r * r * deep, g * g * deep, b * b * deep, alpha * 0.45f, false);
        } else {
            float deep = deep(r, g, b);
            box(pose, buffers, InkwrightRenderTypes.decal(FLAT),
                    from, to, f, s, u, half * 1.35f, centre, eye,
                    r * r * deep, g * g * deep, b * b * deep, alpha * 0.45f, false);
        }
        box(pose, buffers, lit(FLAT, r, g, b), from, to, f, s, u, half, centre, eye, r, g, b, alpha, true);
    }

    /**
     * Draws the four long faces and two end caps. When an eye is given, faces whose outward normal
     * points away from it are skipped; without an eye nothing is culled. When lit, each face is
     * shaded 0.5 + 0.5*max(0, n·KEY). Example: the face pointing straight up has n·KEY about
     * 0.919, giving about 0.96, while a downward face gets 0.5.
     */
    private static void box(PoseStack pose, MultiBufferSource buffers, RenderType surface,
            Vec3 from, Vec3 to, Vec3 f, Vec3 s, Vec3 u, float half, Vec3 centre, Vec3 eye,
            float r, float g, float b, float alpha, boolean lit) {
        Vec3 view = eye != null ? eye : KEY;
        Vec3[] faces = {s, s.m_82490_(-1), u, u.m_82490_(-1)};
        for (Vec3 n : faces) {
            // m lies across the face, so each face's corners are the face centre line plus and
            // minus m*half, at both ends.
            Vec3 m = n.m_82537_(f);
            Vec3 face = centre.m_82549_(n.m_82490_(half));
            // only faces turned toward the eye are drawn
            if (eye != null && view.m_82546_(face).m_82526_(n) <= 0) continue;
            float lit1 = lit ? 0.5f + 0.5f * (float) Math.max(0, n.m_82526_(KEY)) : 1f;
            Vec3 a0 = from.m_82549_(n.m_82490_(half)).m_82546_(m.m_82490_(half));
            Vec3 a1 = from.m_82549_(n.m_82490_(half)).m_82549_(m.m_82490_(half));
            Vec3 b1 = to.m_82549_(n.m_82490_(half)).m_82549_(m.m_82490_(half));
            Vec3 b0 = to.m_82549_(n.m_82490_(half)).m_82546_(m.m_82490_(half));
            Billboards.quad(pose, buffers, surface, a0, a1, b1, b0,
                    0, 1, 0, 1,
                    r * lit1, g * lit1, b * lit1, alpha,
                    r * lit1, g * lit1, b * lit1, alpha);
        }
        for (int i = 0; i < 2; i++) {
            Vec3 n = i == 0 ? f.m_82490_(-1) : f;
            Vec3 c = i == 0 ? from : to;
            if (eye != null && view.m_82546_(c).m_82526_(n) <= 0) continue;
            float lit2 = lit ? 0.5f + 0.5f * (float) Math.max(0, n.m_82526_(KEY)) : 1f;
            Billboards.quad(pose, buffers, surface,
                    c.m_82546_(s.m_82490_(half)).m_82546_(u.m_82490_(half)),
                    c.m_82546_(s.m_82490_(half)).m_82549_(u.m_82490_(half)),
                    c.m_82549_(s.m_82490_(half)).m_82549_(u.m_82490_(half)),
                    c.m_82549_(s.m_82490_(half)).m_82546_(u.m_82490_(half)),
                    0, 1, 0, 1,
                    r * lit2, g * lit2, b * lit2, alpha,
                    r * lit2, g * lit2, b * lit2, alpha);
        }
    }

    /**
     * Places count posts spaced gap apart along dir starting at from; dir is normalised, so only
     * its direction matters.
     */
    public static void tally(PoseStack pose, MultiBufferSource buffers,
            Vec3 from, Vec3 dir, Vec3 eye, int count, float gap, float length, float min,
            float r, float g, float b, float alpha) {
        Vec3 step = dir.m_82541_().m_82490_(gap);
        for (int i = 0; i < count; i++) {
            post(pose, buffers, from.m_82549_(step.m_82490_(i)), eye, length, min,
                    r, g, b, alpha);
        }
    }

    /**
     * Builds a sine-wave polyline offset sideways in the horizontal plane and draws it as one
     * ribbon. The step count is the larger of 2 per block and 8 per cycle, clamped to 4..96.
     * Example: length 5 with 3 cycles gives max(10, 24) = 24 steps and 25 points.
     */
    public static void wave(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to,
            Vec3 eye, float amp, float cycles, float phase, float min,
            float r, float g, float b, float alpha) {
        Vec3 dir = to.m_82546_(from);
        Vec3 side = dir.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1e-6) side = new Vec3(1, 0, 0);
        side = side.m_82541_();
        int steps = Math.max(4, Math.min(96, Math.max(
                (int) (dir.m_82553_() * 2), (int) Math.ceil(cycles * 8))));
        Vec3[] pts = new Vec3[steps + 1];
        for (int i = 0; i <= steps; i++) {
            double u = (double) i / steps;
            double off = Math.sin(u * cycles * Math.PI * 2 + phase) * amp;
            pts[i] = from.m_82549_(dir.m_82490_(u)).m_82549_(side.m_82490_(off));
        }
        ribbon(pose, buffers, pts, steps + 1, eye, min, r, g, b, alpha);
    }

    /**
     * Spreads count strings across spreadDeg degrees in the horizontal plane, centred on the yaw
     * of toward and each length2d long. t runs from -0.5 to 0.5, so spreadDeg is the full angle
     * between the outer strings; one string points straight along toward.
     */
    public static void fan(PoseStack pose, MultiBufferSource buffers,
            Vec3 from, Vec3 toward, Vec3 eye, int count, float spreadDeg, float length2d,
            float min, float r, float g, float b, float alpha) {
        // Angles use atan2(z, x) to match the cos-for-x, sin-for-z placement below.
        double base = Math.atan2(toward.f_82481_, toward.f_82479_);
        for (int i = 0; i < count; i++) {
            double t = count == 1 ? 0 : (double) i / (count - 1) - 0.5;
            double ang = base + Math.toRadians(t * spreadDeg);
            Vec3 tip = from.m_82520_(Math.cos(ang) * length2d, 0, Math.sin(ang) * length2d);
            string(pose, buffers, from, tip, eye, min, r, g, b, alpha);
        }
    }

    /**
     * Spokes are evenly spaced from the angle twist and drawn at 0.8 times the alpha, then a ring
     * of the same radius around a horizontal plane closes the web.
     */
    public static void web(PoseStack pose, MultiBufferSource buffers, Vec3 anchor,
            Vec3 eye, int spokes, float radius, float thickness, float twist,
            float r, float g, float b, float alpha) {
        for (int i = 0; i < spokes; i++) {
            double ang = twist + i * (Math.PI * 2 / spokes);
            Vec3 tip = anchor.m_82520_(Math.cos(ang) * radius, 0, Math.sin(ang) * radius);
            string(pose, buffers, anchor, tip, eye, thickness, r, g, b, alpha * 0.8f);
        }
        hoop(pose, buffers, anchor, radius, r, g, b, alpha);
    }

    /**
     * Draws the rib beams, then a thinner bar up the middle with no backing. open scales the
     * height up to full at 1, and nothing is drawn at 0 or below.
     */
    public static void column(PoseStack pose, MultiBufferSource buffers, Vec3 floor,
            Vec3 eye, float height, float girth, float open, float r, float g, float b, float alpha) {
        if (open <= 0) return;
        columnCard(pose, buffers, floor, eye, height, girth, open, r, g, b, alpha);
        bar(pose, buffers, floor, floor.m_82520_(0, height * Math.min(1f, open), 0),
                eye, girth * 0.35f, r, g, b, alpha * 0.55f, false);
    }

    /**
     * Three ribs stand 120 degrees apart at distance girth from the axis; each has a wide deep
     * beam and a lit beam, and a white head-art beam runs up the centre.
     */
    public static void columnCard(PoseStack pose, MultiBufferSource buffers, Vec3 floor,
            Vec3 eye, float height, float girth, float open, float r, float g, float b, float alpha) {
        if (open <= 0) return;
        Vec3 top = floor.m_82520_(0, height * Math.min(1f, open), 0);
        int ribs = 3;
        float deep = deep(r, g, b);
        for (int i = 0; i < ribs; i++) {
            double ang = i * (Math.PI * 2 / ribs);
            Vec3 off = new Vec3(Math.cos(ang) * girth, 0, Math.sin(ang) * girth);
            Billboards.beam(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE),
                    floor.m_82549_(off), top.m_82549_(off), eye, girth * 1.5f,
                    r * r * deep, g * g * deep, b * b * deep, alpha * 0.5f);
            Billboards.beam(pose, buffers, lit(Billboards.CORE, r, g, b),
                    floor.m_82549_(off), top.m_82549_(off), eye, girth * 1.1f,
                    r, g, b, alpha * 0.55f);
        }
        Billboards.beam(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD),
                floor, top, eye, girth * 0.5f, 1f, 1f, 1f, alpha * 0.9f);
    }

    /**
     * A bent plume in two strings: the knee sits at half the rise but only 35 percent of the
     * horizontal drift, so the upper part leans further, and it is drawn thinner and fainter.
     */
    public static void plume(PoseStack pose, MultiBufferSource buffers, Vec3 from,
            Vec3 eye, float rise, float start, double vx, double vz,
            float r, float g, float b, float alpha) {
        Vec3 tip = from.m_82520_(vx, rise, vz);
        Vec3 knee = from.m_82520_(vx * 0.35, rise * 0.5, vz * 0.35);
        string(pose, buffers, from, knee, eye, start, r, g, b, alpha);
        string(pose, buffers, knee, tip, eye, start * 0.7f, r, g, b, alpha * 0.8f);
    }

    /**
     * A ring in the horizontal plane, with the normal straight up.
     */
    public static void hoop(PoseStack pose, MultiBufferSource buffers, Vec3 at, float radius,
            float r, float g, float b, float alpha) {
        hoop(pose, buffers, at, radius, 0, 1, 0, r, g, b, alpha);
    }

    /**
     * Lays at least three radial marks around centre and reveals them in turn as charge goes from
     * 0 to 1. Example: 12 marks with charge 0.4 gives drawn 4.8, so marks 0 to 3 are complete and
     * mark 4 is at 80 percent length with brightness k 1.2. Every third mark is full length and
     * the others 0.55 of it; angle 0 points along +z.
     */
    public static void ticks(PoseStack pose, MultiBufferSource buffers, Vec3 centre,
            Vec3 eye, float inner, int count, float length, float min,
            float spin, float charge, float r, float g, float b, float alpha) {
        int marks = Math.max(3, count);
        float drawn = Math.min(1f, Math.max(0f, charge)) * marks;
        for (int i = 0; i < marks; i++) {
            float reveal = drawn - i;
            // Marks are revealed in index order, so the first unrevealed mark ends the loop.
            if (reveal <= 0) break;
            double ang = Math.toRadians(spin) + Math.PI * 2 * i / marks;
            double cx = Math.sin(ang), cz = Math.cos(ang);
            float len = length * (i % 3 == 0 ? 1f : 0.55f) * Math.min(1f, reveal);
            Vec3 from = centre.m_82520_(cx * inner, 0, cz * inner);
            Vec3 to = centre.m_82520_(cx * (inner + len), 0, cz * (inner + len));
            // the mark still growing is drawn brighter
            float k = reveal < 1f ? 1f + (1f - reveal) : 1f;
            string(pose, buffers, from, to, eye, min,
                    Math.min(1f, r * k), Math.min(1f, g * k), Math.min(1f, b * k), alpha);
        }
    }

    /**
     * A jagged bolt seeded from seed, so the same seed gives the same shape every frame. Offsets
     * scale by sin(u*pi), which is zero at both ends, so the bolt always starts and ends exactly
     * on from and to. Random numbers are drawn in a fixed order, points first and then branches;
     * adding or removing a draw changes every later value and so the whole shape.
     */
    public static void bolt(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to,
            Vec3 eye, int segments, float swing, float min, long seed,
            float r, float g, float b, float alpha) {
        Random rng = new Random(seed);
        int n = Math.max(2, segments);
        Vec3 axis = to.m_82546_(from);
        Vec3 side = axis.m_82537_(new Vec3(0, 1, 0));
        if (side.m_82556_() < 1e-6) side = axis.m_82537_(new Vec3(1, 0, 0));
        side = side.m_82541_();
        // fwd and side are both perpendicular to the axis, so the jitter moves points only across
        // the bolt, never along it.
        Vec3 fwd = axis.m_82537_(side).m_82541_();
        Vec3[] pts = new Vec3[n + 1];
        for (int i = 0; i <= n; i++) {
            double u = (double) i / n;
            double off = swing * Math.sin(u * Math.PI);
            pts[i] = from.m_82549_(axis.m_82490_(u))
                    .m_82549_(side.m_82490_((rng.nextDouble() * 2 - 1) * off))
                    .m_82549_(fwd.m_82490_((rng.nextDouble() * 2 - 1) * off));
        }
        ribbon(pose, buffers, pts, n + 1, eye, min, r, g, b, alpha);
        for (int i = 1; i < n; i++) {
            // About 45 percent of interior points grow a branch, based on nextFloat.
            if (rng.nextFloat() > 0.45f) continue;
            Vec3 bp = pts[i];
            Vec3 bd = pts[i + 1].m_82546_(pts[i - 1]).m_82541_();
            // The branch direction is the local tangent plus up to 0.9 random sideways in each
            // direction, and its length is 12 to 30 percent of the main bolt's length.
            bd = bd.m_82549_(side.m_82490_((rng.nextDouble() * 2 - 1) * 0.9))
                    .m_82549_(fwd.m_82490_((rng.nextDouble() * 2 - 1) * 0.9));
            if (bd.m_82556_() < 1e-6) continue;
            double reach = axis.m_82553_() * (0.12 + rng.nextDouble() * 0.18);
            Vec3 tip = bp.m_82549_(bd.m_82541_().m_82490_(reach));
            string(pose, buffers, bp, tip, eye, min * 0.6f, r, g, b, alpha * 0.7f);
        }
    }

    public static void hoop(PoseStack pose, MultiBufferSource buffers, Vec3 at, float radius,
            float nx, float ny, float nz, float r, float g, float b, float alpha) {
        hoop(pose, buffers, at, radius, new Vec3(nx, ny, nz), r, g, b, alpha);
    }

    /**
     * Draws a ring of radius*RIM around at in the plane across normal, using the stored eye. The
     * radius is raised so the ring's diameter covers at least RING_PX pixels. With no eye only the
     * flat card is drawn. The segment count is 12 + 6 per block of radius, clamped to 16..72;
     * radius 3 gives 30.
     */
    public static void hoop(PoseStack pose, MultiBufferSource buffers, Vec3 at, float radius,
            Vec3 normal, float r, float g, float b, float alpha) {
        if (alpha <= 0.003f || radius <= 0) return;
        Vec3 n = normal.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : normal.m_82541_();
        Vec3 eye = viewEye;
        radius = Math.max(radius, pixel(eye, at) * RING_PX * 0.5f / RIM);
        boolean showDark = MoteOptions.isDark(r, g, b);
        if (eye == null) {
            hoopCard(pose, buffers, at, radius, (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_,
                    r, g, b, alpha);
            return;
        }
        Vec3 t1 = n.m_82537_(Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 t2 = n.m_82537_(t1).m_82541_();
        int seg = Math.max(16, Math.min(72, Math.round(12 + radius * 6)));
        // one extra point on each side so every drawn point has both neighbours
        Vec3[] p = new Vec3[seg + 3];
        float[] half = new float[seg + 3];
        float[] fill = new float[seg + 3];
        double rRim = radius * RIM;
        for (int i = 0; i < seg + 3; i++) {
            double a = Math.PI * 2 * (i - 1) / seg;
            p[i] = at.m_82549_(t1.m_82490_(Math.cos(a) * rRim)).m_82549_(t2.m_82490_(Math.sin(a) * rRim));
            half[i] = Math.max(radius * RIM_HALF, minWidth(eye, p[i]));
            fill[i] = half[i] * 1.5f;
        }
        // Dark colours get no backing, only the card, the deep tube at 1.5 times the width and the
        // lit tube.
        if (showDark) {
            hoopCard(pose, buffers, at, radius, (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_,
                    r, g, b, alpha * 0.7f);
            float deep = deep(r, g, b);
            closed(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE),
                    p, fill, eye, r * r * deep, g * g * deep, b * b * deep, alpha * 0.5f);
        } else {
            int m = seg + 3;
            float[] c = new float[m], rr1 = new float[m], r2 = new float[m];
            float maxScale = 0f;
            for (int i = 0; i < m; i++) {
                float px = pixel(eye, p[i]);
                c[i] = half[i] * CORE_SHARE;
                rr1[i] = c[i] + BACK_PX * px;
                r2[i] = c[i] + 3 * px;
                if (px > 0) maxScale = Math.max(maxScale, c[i] * 2 / px);
            }
            // Unit side vectors computed here across the view direction; the padded points give
            // every drawn point true neighbours on both sides, so the tangents stay smooth where
            // the ring closes.
            Vec3[] side = new Vec3[m];
            for (int i = 0; i < m; i++) {
                Vec3 tan = p[Math.min(m - 1, i + 1)].m_82546_(p[Math.max(0, i - 1)]);
                Vec3 s = tan.m_82537_(p[i].m_82546_(eye));
                if (s.m_82556_() < 1e-12) s = new Vec3(0, 1, 0);
                side[i] = s.m_82541_();
            }
            float fade = backFade(maxScale);
            float a = Math.min(1f, alpha) * BACK_ALPHA * fade;
            if (a > 0.003f) {
                // Indices 1 to m - 2 skip the padding points, so exactly seg band segments are
                // drawn.
                backBand(pose, buffers, p, side, rr1, r2, 1, m - 2, a, backing(r, g, b));
            }
            hoopCard(pose, buffers, at, radius, (float) n.f_82479_, (float) n.f_82480_, (float) n.f_82481_,
                    r, g, b, alpha * 0.7f);
            float deep = deep(r, g, b);
            closed(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE),
                    p, fill, eye, r * r * deep, g * g * deep, b * b * deep, alpha * 0.5f);
        }
        closed(pose, buffers, lit(Billboards.CORE, r, g, b), p, half, eye, r, g, b, alpha);
    }

    /**
     * Draws a closed tube through padded points: only indices 1 to count - 2 get side vectors, and
     * quads join each of them to the next, so the first and last points serve only as neighbours
     * for tangents. u is fixed at 0.5 so the body samples the texture's middle column.
     */
    private static void closed(PoseStack pose, MultiBufferSource buffers, RenderType surface,
            Vec3[] p, float[] half, Vec3 eye, float r, float g, float b, float alpha) {
        int count = p.length;
        Vec3[] side = new Vec3[count];
        for (int i = 1; i < count - 1; i++) {
            Vec3 tan = p[i + 1].m_82546_(p[i - 1]);
            Vec3 s = tan.m_82537_(p[i].m_82546_(eye));
            if (s.m_82556_() < 1e-12) s = tan.m_82537_(new Vec3(0, 1, 0));
            // If the cross with world up is also zero, a vertical side of length half is used.
            side[i] = s.m_82556_() < 1e-12
                    ? new Vec3(0, half[i], 0)
                    : s.m_82541_().m_82490_(half[i]);
        }
        for (int i = 1; i < count - 2; i++) {
            Billboards.quad(pose, buffers, surface,
                    p[i].m_82546_(side[i]), p[i].m_82549_(side[i]),
                    p[i + 1].m_82549_(side[i + 1]), p[i + 1].m_82546_(side[i + 1]),
                    0.5f, 0.5f, 0f, 1f,
                    r, g, b, alpha, r, g, b, alpha);
        }
    }

    /**
     * Moves the pose to at so the ground disc is drawn around the origin; the push and pop must
     * stay paired or later drawing keeps the offset. A deep disc 6 percent larger goes down first,
     * then the lit disc.
     */
    public static void hoopCard(PoseStack pose, MultiBufferSource buffers, Vec3 at, float radius,
            float nx, float ny, float nz, float r, float g, float b, float alpha) {
        pose.m_85836_();
        pose.m_85837_(at.f_82479_, at.f_82480_, at.f_82481_);
        float deep = deep(r, g, b);
        Billboards.ground(pose, buffers, InkwrightRenderTypes.decal(Billboards.SHOCKWAVE),
                radius * 1.06f, 0f, nx, ny, nz, r * r * deep, g * g * deep, b * b * deep, alpha * 0.6f);
        Billboards.ground(pose, buffers, lit(Billboards.SHOCKWAVE, r, g, b),
                radius, 0f, nx, ny, nz, r, g, b, alpha);
        pose.m_85849_();
    }

    /**
     * Three stacked horizontal rings, each higher one smaller and fainter, outline a dome.
     */
    public static void dome(PoseStack pose, MultiBufferSource buffers, Vec3 centre,
            float radius, float height, float r, float g, float b, float alpha) {
        hoop(pose, buffers, centre, radius, r, g, b, alpha);
        hoop(pose, buffers, centre.m_82520_(0, height * 0.5, 0),
                radius * 0.78f, r, g, b, alpha * 0.8f);
        hoop(pose, buffers, centre.m_82520_(0, height * 0.85, 0),
                radius * 0.42f, r, g, b, alpha * 0.6f);
    }

    /**
     * A vertical panel facing the horizontal part of face; the y of face is ignored and straight
     * up is used when the rest is zero. across is that direction turned 90 degrees about the
     * vertical. A haze panel 5 percent larger in the deep colour is drawn behind the lit one.
     */
    public static void sheet(PoseStack pose, MultiBufferSource buffers, Vec3 centre, Vec3 face,
            float halfAcross, float halfUp, float r, float g, float b, float alpha) {
        Vec3 n = new Vec3(face.f_82479_, 0, face.f_82481_);
        if (n.m_82556_() < 1e-6) n = new Vec3(0, 0, 1);
        n = n.m_82541_();
        Vec3 across = new Vec3(-n.f_82481_, 0, n.f_82479_);
        Vec3 up = new Vec3(0, 1, 0);
        float deep = deep(r, g, b);
        panel(pose, buffers, InkwrightRenderTypes.decal(Billboards.HAZE), centre,
                across, up, halfAcross * 1.05f, halfUp * 1.05f,
                r * r * deep, g * g * deep, b * b * deep, alpha * 0.55f);
        panel(pose, buffers, lit(Billboards.CORE, r, g, b), centre, across, up,
                halfAcross, halfUp, r, g, b, alpha);
    }

    // nine-slice card: the soft edges of the art keep their size, the middle stretches
    static void panel(PoseStack pose, MultiBufferSource buffers, RenderType surface, Vec3 centre,
            Vec3 across, Vec3 up, float halfAcross, float halfUp, float r, float g, float b, float alpha) {
        if (halfAcross <= 0 || halfUp <= 0) return;
        // The edge is half the smaller half-extent, so the corners stay square. Example: 2 by 0.5
        // gives edge 0.25, xs -2, -1.75, 1.75, 2, and the middle column maps onto the single
        // texture column at u 0.5.
        float edge = Math.min(halfAcross, halfUp) * 0.5f;
        double[] xs = {-halfAcross, -halfAcross + edge, halfAcross - edge, halfAcross};
        double[] ys = {-halfUp, -halfUp + edge, halfUp - edge, halfUp};
        float[] uv = {0f, 0.5f, 0.5f, 1f};
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < 3; j++) {
                Vec3 c0 = centre.m_82549_(across.m_82490_(xs[i])).m_82549_(up.m_82490_(ys[j]));
                Vec3 c1 = centre.m_82549_(across.m_82490_(xs[i])).m_82549_(up.m_82490_(ys[j + 1]));
                Vec3 c2 = centre.m_82549_(across.m_82490_(xs[i + 1])).m_82549_(up.m_82490_(ys[j + 1]));
                Vec3 c3 = centre.m_82549_(across.m_82490_(xs[i + 1])).m_82549_(up.m_82490_(ys[j]));
                Billboards.quad(pose, buffers, surface,
                        c0, c1, c2, c3,
                        uv[i], uv[i + 1], uv[j], uv[j + 1],
                        r, g, b, alpha,
                        r, g, b, alpha);
            }
        }
    }

    /**
     * Phase 3 sets both bits, so a single bead draws its backing and its sprite in one call.
     */
    public static void bead(PoseStack pose, MultiBufferSource buffers, Vec3 at, float size,
            float r, float g, float b, float alpha) {
        dot(pose, buffers, Billboards.CORE, CORE_SHARE, DOT_PX, 1f, at, size, 0, r, g, b, alpha, 3);
    }

    public static void spark(PoseStack pose, MultiBufferSource buffers, Vec3 at, float size,
            float spin, float r, float g, float b, float alpha) {
        dot(pose, buffers, Billboards.FLARE_SPARK, SPARK_SHARE, SPARK_PX, SPARK_BACK,
                at, size, spin, r, g, b, alpha, 3);
    }

    public static void flare(PoseStack pose, MultiBufferSource buffers, Vec3 at, float size,
            float spin, float r, float g, float b, float alpha) {
        dot(pose, buffers, Billboards.FLARE_CORE, FLARE_SHARE, DOT_PX, 1f, at, size, spin, r, g, b, alpha, 3);
    }

    /**
     * Draws the flare's deep and lit sprites with no pixel floor and no backing.
     */
    public static void localFlare(PoseStack pose, MultiBufferSource buffers, Vec3 at, float size,
            float spin, float r, float g, float b, float alpha) {
        facing(pose, buffers, Billboards.FLARE_CORE, at, size, spin, r, g, b, alpha);
    }

    // phase bit 1 draws the backing layers, bit 2 the lit sprite
    private static void dot(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            float coreShare, float floorPx, float backAlpha, Vec3 at, float size, float spin,
            float r, float g, float b, float alpha, int phase) {
        if (alpha <= 0.003f || size <= 0) return;
        float px = pixel(viewEye, at);
        // Raises size so that size*coreShare*2 covers floorPx pixels. Example: DOT_PX 5,
        // CORE_SHARE 0.31 and a pixel of 0.02 give a size of at least about 0.161.
        size = Math.max(size, px * floorPx * 0.5f / coreShare);
        // Dark colours skip the backing and draw the deep and lit sprites only in the sprite
        // phase.
        if (MoteOptions.isDark(r, g, b)) {
            if ((phase & 2) != 0) facing(pose, buffers, art, at, size, spin, r, g, b, alpha);
            return;
        }
        if ((phase & 1) != 0) {
            backDot(pose, buffers, at, size * coreShare, px, r, g, b, alpha * backAlpha);
            float deep = deep(r, g, b);
            Billboards.facing(pose, buffers, InkwrightRenderTypes.decal(art),
                    at.f_82479_, at.f_82480_, at.f_82481_, size * 1.06f, size * 1.06f, spin,
                    0, 1, 1, r * r * deep, g * g * deep, b * b * deep, alpha * 0.5f);
        }
        if ((phase & 2) != 0) {
            Billboards.facing(pose, buffers, lit(art, r, g, b),
                    at.f_82479_, at.f_82480_, at.f_82481_, size, size, spin, 0, 1, 1, r, g, b, alpha);
        }
    }

    private static void facing(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            Vec3 at, float size, float spin, float r, float g, float b, float alpha) {
        float deep = deep(r, g, b);
        Billboards.facing(pose, buffers, InkwrightRenderTypes.decal(art),
                at.f_82479_, at.f_82480_, at.f_82481_, size * 1.06f, size * 1.06f, spin,
                0, 1, 1, r * r * deep, g * g * deep, b * b * deep, alpha * 0.5f);
        Billboards.facing(pose, buffers, lit(art, r, g, b),
                at.f_82479_, at.f_82480_, at.f_82481_, size, size, spin, 0, 1, 1, r, g, b, alpha);
    }

    /**
     * Two passes over all points: every backing and deep sprite is issued before any lit sprite,
     * so one bead's backing is not drawn after a neighbour's lit core.
     */
    public static void beads(PoseStack pose, MultiBufferSource buffers,
            List<Vec3> points, float size, float r, float g, float b, float alpha) {
        for (int phase = 1; phase <= 2; phase++) {
            for (Vec3 at : points) {
                dot(pose, buffers, Billboards.CORE, CORE_SHARE, DOT_PX, 1f,
                        at, size, 0, r, g, b, alpha, phase);
            }
        }
    }

    /**
     * Scatters count sparks around centre from seed, so the layout is the same every frame. For
     * each spark, three hash values give an angle, a height y in [-1, 1) and a distance between 40
     * and 100 percent of radius, scaled by 1 + surge. s = sqrt(1 - y*y) puts the spark on a sphere
     * of that distance. The spark's spin follows its angle, and the two passes work as in beads.
     */
    public static void sparks(PoseStack pose, MultiBufferSource buffers, Vec3 centre,
            int seed, int count, float radius, float surge, float size,
            float r, float g, float b, float alpha) {
        for (int phase = 1; phase <= 2; phase++) {
            for (int i = 0; i < count; i++) {
                double ang = hash(seed, i * 3) * Math.PI * 2;
                double y = hash(seed, i * 3 + 1) * 2 - 1;
                double r2 = radius * (0.4 + 0.6 * hash(seed, i * 3 + 2)) * (1 + surge);
                double s = Math.sqrt(1 - y * y);
                Vec3 at = centre.m_82520_(Math.cos(ang) * s * r2, y * r2, Math.sin(ang) * s * r2);
                dot(pose, buffers, Billboards.FLARE_SPARK, SPARK_SHARE, SPARK_PX, SPARK_BACK,
                        at, size, (float) Math.toDegrees(ang), r, g, b, alpha, phase);
            }
        }
    }

    /**
     * count points from the bottom to height over turns full turns; u runs from 0 to 1 inclusive,
     * and the max(1, ...) makes a single point sit at u 0 rather than divide by zero.
     */
    public static List<Vec3> helix(Vec3 centre, float radius, float height, float turns,
            float phase, int count) {
        List<Vec3> path = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double u = (double) i / Math.max(1, count - 1);
            double ang = phase + u * turns * Math.PI * 2;
            path.add(centre.m_82520_(Math.cos(ang) * radius, u * height, Math.sin(ang) * radius));
        }
        return path;
    }

    /**
     * Evenly spaced points on a horizontal arc from fromDeg to toDeg, with both ends included;
     * angle 0 points along +x.
     */
    public static List<Vec3> crescent(Vec3 centre, float radius, float fromDeg, float toDeg, int count) {
        List<Vec3> path = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            double u = (double) i / Math.max(1, count - 1);
            double ang = Math.toRadians(fromDeg + (toDeg - fromDeg) * u);
            path.add(centre.m_82520_(Math.cos(ang) * radius, 0, Math.sin(ang) * radius));
        }
        return path;
    }

    /**
     * count evenly spaced points from from to to, with both ends included.
     */
    public static List<Vec3> line(Vec3 from, Vec3 to, int count) {
        List<Vec3> path = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            path.add(from.m_82549_(to.m_82546_(from).m_82490_((double) i / Math.max(1, count - 1))));
        }
        return path;
    }

    /**
     * Unit vector for a yaw and pitch in degrees: yaw 0 points along +x and yaw 90 along +z, and
     * positive pitch tilts towards +y.
     */
    public static Vec3 along(float yawDeg, float pitchDeg) {
        double yaw = Math.toRadians(yawDeg);
        double pitch = Math.toRadians(pitchDeg);
        double hor = Math.cos(pitch);
        return new Vec3(Math.cos(yaw) * hor, Math.sin(pitch), Math.sin(yaw) * hor);
    }

    public static void shimmer(PoseStack pose, Vec3 foot, Vec3 eye,
            float height, float halfWidth, float strength, float fade) {
        shimmerBetween(pose, foot, foot.m_82520_(0, height, 0), eye, halfWidth, strength, fade);
    }

    /**
     * A heat-distortion card around the segment, turned across the line of sight and halfWidth to
     * each side. Scroll speed and strength are divided by the card's width span2, and the
     * length-to-width ratio is passed as the last argument. Short segments or a non-positive width
     * draw nothing.
     */
    public static void shimmerBetween(PoseStack pose, Vec3 from, Vec3 to, Vec3 eye,
            float halfWidth, float strength, float fade) {
        Vec3 span = to.m_82546_(from);
        double len = span.m_82553_();
        if (len < 1e-4 || halfWidth <= 0) return;
        Vec3 across = span.m_82537_(from.m_82549_(span.m_82490_(0.5)).m_82546_(eye));
        if (across.m_82556_() < 1e-8) across = span.m_82537_(new Vec3(1, 0, 0));
        across = across.m_82541_().m_82490_(halfWidth);
        float span2 = halfWidth * 2;
        int axis = 0;
        Distortion.card(pose, Distortion.Map.HEAT,
                from.m_82546_(across), to.m_82546_(across), to.m_82549_(across), from.m_82549_(across),
                0, 1, 0, 1, 1, Distortion.scroll(HEAT_RISE / span2), strength / span2, fade, axis, (float) (len / span2));
    }

    public static void refractRing(PoseStack pose, Vec3 centre, Vec3 normal,
            float radius, float strength, float fade) {
        flat(pose, Distortion.Map.RING, centre, normal, radius, strength, fade);
    }

    public static void pull(PoseStack pose, Vec3 centre, Vec3 normal,
            float radius, float gather, float fade) {
        flat(pose, Distortion.Map.PULL, centre, normal, radius, gather, fade);
    }

    /**
     * A square distortion card of side 2*radius in the plane across normal, sharing hoop's basis
     * and its world-up fallback for a zero normal.
     */
    private static void flat(PoseStack pose, Distortion.Map map, Vec3 centre, Vec3 normal,
            float radius, float strength, float fade) {
        if (radius <= 0) return;
        Vec3 n = normal.m_82556_() < 1e-8 ? new Vec3(0, 1, 0) : normal.m_82541_();
        Vec3 t1 = n.m_82537_(Math.abs(n.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 t2 = n.m_82537_(t1).m_82541_();
        Vec3 a = t1.m_82490_(radius);
        Vec3 b = t2.m_82490_(radius);
        Distortion.card(pose, map,
                centre.m_82546_(a).m_82546_(b), centre.m_82546_(a).m_82549_(b),
                centre.m_82549_(a).m_82549_(b), centre.m_82549_(a).m_82546_(b), 0, 1, 0, 1,
                1, 0, strength / (radius * 2), fade, 0, 1f);
    }

    /**
     * A camera-facing distortion square whose half-size is radius/0.9, so radius 0.9 gives a card
     * reaching 1 from the centre.
     */
    public static void refractShell(PoseStack pose, Vec3 centre, Vec3 eye,
            float radius, float strength, float fade) {
        if (radius <= 0) return;
        Vec3 look = centre.m_82546_(eye);
        if (look.m_82556_() < 1e-8) return;
        look = look.m_82541_();
        Vec3 right = look.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1e-6) right = look.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        Vec3 up = right.m_82537_(look).m_82541_();
        float w = radius / 0.9f;
        Vec3 a = right.m_82490_(w);
        Vec3 b = up.m_82490_(w);
        Distortion.card(pose, Distortion.Map.SHELL,
                centre.m_82546_(a).m_82546_(b), centre.m_82546_(a).m_82549_(b),
                centre.m_82549_(a).m_82549_(b), centre.m_82549_(a).m_82546_(b), 0, 1, 0, 1,
                1, 0, strength / (w * 2), fade, 0, 1f);
    }

    /**
     * A frustum of eight distortion cards along dir, running from distance len to end, with an
     * elliptical cross-section whose half-angles are wideX and wideY degrees. Nothing is drawn
     * unless end exceeds len. Each card takes one eighth of the u range, so the texture wraps the
     * cone once.
     */
    public static void refractCone(PoseStack pose, Vec3 apex, Vec3 dir,
            float len, float end, float wideX, float wideY,
            int bands, float scroll, float strength, float fade) {
        if (end <= len || dir.m_82556_() < 1e-8) return;
        Vec3 fwd = dir.m_82541_();
        Vec3 right = fwd.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1e-6) right = fwd.m_82537_(new Vec3(1, 0, 0));
        right = right.m_82541_();
        Vec3 up = right.m_82537_(fwd).m_82541_();
        double rx = Math.tan(Math.toRadians(wideX));
        double ry = Math.tan(Math.toRadians(wideY));
        int sides = 8;
        Vec3[] near = new Vec3[sides + 1], far = new Vec3[sides + 1];
        for (int i = 0; i <= sides; i++) {
            double ang = Math.PI * 2 * i / sides;
            Vec3 edge = right.m_82490_(Math.cos(ang) * rx).m_82549_(up.m_82490_(Math.sin(ang) * ry));
            near[i] = apex.m_82549_(fwd.m_82490_(len)).m_82549_(edge.m_82490_(len));
            far[i] = apex.m_82549_(fwd.m_82490_(end)).m_82549_(edge.m_82490_(end));
        }
        int tiles = 2;
        float across = (float) bands / tiles;
        // Example: 6 bands gives across 3; strength 0.5 over a depth of 2 gives strength2 0.75.
        float strength2 = strength * across / (end - len);
        for (int i = 0; i < sides; i++) {
            float uk = (float) i / sides, uk1 = (float) (i + 1) / sides;
            Distortion.card(pose, Distortion.Map.WAVE,
                    near[i], far[i], far[i + 1], near[i + 1],
                    uk, uk1, 0, 1, tiles, scroll, strength2, fade, 1, across);
        }
    }

    /**
     * A distortion card from from along dir for length, turned across the view from its midpoint;
     * world up is used when the view lies along the axis, and nothing is drawn if that fails as
     * well.
     */
    public static void smear(PoseStack pose, Vec3 from, Vec3 dir, float length,
            Vec3 eye, float halfWidth, float strength, float fade) {
        if (length <= 0 || halfWidth <= 0 || dir.m_82556_() < 1e-8) return;
        Vec3 axis = dir.m_82541_().m_82490_(length);
        Vec3 to = from.m_82549_(axis);
        Vec3 across = axis.m_82537_(from.m_82549_(axis.m_82490_(0.5)).m_82546_(eye));
        if (across.m_82556_() < 1e-8) across = axis.m_82537_(new Vec3(0, 1, 0));
        if (across.m_82556_() < 1e-8) return;
        across = across.m_82541_().m_82490_(halfWidth);
        float span = halfWidth * 2;
        int axis2 = 2;
        Distortion.card(pose, Distortion.Map.SMEAR,
                from.m_82546_(across), to.m_82546_(across), to.m_82549_(across), from.m_82549_(across),
                0, 1, 0, 1, 1, 0, strength / span, fade, axis2, length / span);
    }

    /**
     * Fades in over the first in and out over the last out of an age that runs from 0 to 1, and
     * multiplies the two. Example: age 0.9, in 0.2, out 0.25 gives up 1 and down 0.4, so 0.4. A
     * non-positive in or out turns that ramp off.
     */
    public static float envelope(float age, float in, float out) {
        float up = in <= 0 ? 1f : Math.min(1f, Math.max(0f, age / in));
        float down = out <= 0 ? 1f : Math.min(1f, Math.max(0f, (1f - age) / out));
        return up * down;
    }

    /**
     * Texture path in the inkwright namespace under textures/vfx/generated.
     */
    private static ResourceLocation generated(String stem) {
        return new ResourceLocation("inkwright", "textures/vfx/generated/" + stem + ".png");
    }

    public static final ResourceLocation RAY_SMOOTH = generated("beam_ray_1");
    public static final ResourceLocation RAY_BRAID = generated("beam_ray_2");
    public static final ResourceLocation RAY_FORK = generated("beam_ray_3");
    public static final ResourceLocation STRIP_FORK = generated("beam_strip_3");
    public static final ResourceLocation SLASH_ERODE = generated("slash_erode");
    public static final ResourceLocation WATER = generated("water_surface");
    public static final ResourceLocation FOAM = generated("foam");
    public static final ResourceLocation WATER_RIBBON = generated("water_ribbon");
    public static final ResourceLocation RAIN = generated("sprite_rain");
    public static final ResourceLocation SNOW = generated("sprite_snow");
    public static final ResourceLocation LEAF = generated("sprite_leaf");

    public static final ResourceLocation LEAF_PALE = generated("leaf_pale");
    public static final ResourceLocation EMBER = generated("sprite_ember");
    public static final ResourceLocation POLLEN = generated("sprite_pollen");

    /**
     * Animated sprite strips hold this many frames side by side; sprite clamps the frame index to
     * them.
     */
    public static final int SPRITE_FRAMES = 8;

    /**
     * lightning picks a main bolt texture by seed modulo the array length, and each branch by seed
     * + 1 + i.
     */
    private static final ResourceLocation[] BOLTS = {
            generated("lightning_bolt_1"), generated("lightning_bolt_2"),
            generated("lightning_bolt_3"), generated("lightning_bolt_4"),
    };
    private static final ResourceLocation[] BRANCHES = {
            generated("lightning_branch_1"), generated("lightning_branch_2"),
            generated("lightning_branch_3"), generated("lightning_branch_4"),
    };

    public static float scrollU(double along, float wavelength, float flow, float scrollable) {
        return new VfxNode.Render.Scroll(wavelength, flow).u(along, scrollable);
    }

    /**
     * Moves a colour channel towards white: whiteness 0 keeps it and 1 gives 1. Example: 0.2 with
     * whiteness 0.5 gives 0.6.
     */
    public static float wash(float channel, float whiteness) {
        return 1f - whiteness * (1f - channel);
    }

    /**
     * World light at a point from GroundDecals; if that lookup throws for any reason, full
     * brightness is used.
     */
    static float lightAt(Vec3 at) {
        try {
            return GroundDecals.lightAt(Minecraft.m_91087_().f_91073_, at, new Vec3(0, 1, 0));
        } catch (Throwable noLevel) {
            return 1f;
        }
    }

    /**
     * Writes position, colour, texture coordinate and lightmap, then ends the vertex; band, panel,
     * pool, curtain and bolt build quads from four calls in a row.
     */
    private static void vertex(VertexConsumer buffer, Matrix4f matrix, Vec3 at, float u, float v,
            float r, float g, float b, float alpha) {
        buffer.m_252986_(matrix, (float) at.f_82479_, (float) at.f_82480_, (float) at.f_82481_)
                .m_85950_(r, g, b, alpha)
                .m_7421_(u, v)
                .m_85969_(15728880) // full-bright lightmap
                .m_5752_();
    }

    /**
     * Writes a camera- or normal-facing band straight into the buffer. With a positive wavelength,
     * u tiles once per wavelength of arc length and is shifted by flow so the texture can scroll;
     * otherwise it stretches 0 to 1 over the whole path. A positive frontier fades alpha to zero
     * at both ends over that distance. Example: total 4 and frontier 1 give a point 0.5 from an
     * end half alpha.
     */
    public static void band(PoseStack pose, MultiBufferSource buffers, RenderType surface,
            List<Vec3> path, Vec3 eye, Vec3 normal, float[] half, float wavelength,
            float flow, float v0, float v1, float frontier, float r, float g, float b, float alpha) {
        int count = path.size();
        if (count < 2 || alpha <= 0.003f) return;
        Vec3[] p = path.toArray(new Vec3[0]);
        double[] along = new double[count];
        Vec3[] side = new Vec3[count];
        for (int i = 0; i < count; i++) {
            if (i > 0) along[i] = along[i - 1] + p[i].m_82554_(p[i - 1]);
            Vec3 tangent = p[Math.min(count - 1, i + 1)].m_82546_(p[Math.max(0, i - 1)]);
            if (tangent.m_82556_() < 1e-10) tangent = p[count - 1].m_82546_(p[0]);
            Vec3 s = normal != null
                    ? tangent.m_82537_(normal)
                    : tangent.m_82537_(p[i].m_82546_(eye == null ? p[i].m_82520_(0, 1, 0) : eye));
            if (s.m_82556_() < 1e-10) {
                s = tangent.m_82537_(new Vec3(0, 1, 0));
                if (s.m_82556_() < 1e-10) s = new Vec3(1, 0, 0);
            }
            // If half is shorter than the path, its last entry is used from then on, so a
            // one-element array gives a constant width.
            side[i] = s.m_82541_().m_82490_(half[Math.min(i, half.length - 1)]);
        }
        double total = Math.max(1e-6, along[count - 1]);
        float[] u = new float[count];
        float[] fade = new float[count];
        for (int i = 0; i < count; i++) {
            u[i] = wavelength > 0 ? (float) (along[i] / wavelength) + flow : (float) (along[i] / total);
            float reach = frontier > 0
                    ? (float) Math.min(1.0, Math.min(along[i], total - along[i]) / frontier) : 1f;
            fade[i] = alpha * Math.max(0f, reach);
        }
        var buffer = buffers.m_6299_(surface);
        var matrix = pose.m_85850_().m_252922_();
        for (int i = 0; i + 1 < count; i++) {
            // Segments with both ends almost transparent are skipped, but the rest still need
            // their four vertices in this order to form a quad.
            if (fade[i] <= 0.003f && fade[i + 1] <= 0.003f) continue;
            vertex(buffer, matrix, p[i].m_82546_(side[i]), u[i], v0, r, g, b, fade[i]);
            vertex(buffer, matrix, p[i].m_82549_(side[i]), u[i], v1, r, g, b, fade[i]);
            vertex(buffer, matrix, p[i + 1].m_82549_(side[i + 1]), u[i + 1], v1, r, g, b, fade[i + 1]);
            vertex(buffer, matrix, p[i + 1].m_82546_(side[i + 1]), u[i + 1], v0, r, g, b, fade[i + 1]);
        }
    }

    /**
     * Widths are floored from the stored eye with a core share of 0.5, while the band still faces
     * the eye argument. A deep band 1.25 times wider at 0.32 alpha goes under the lit band.
     */
    public static void glowPath(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            List<Vec3> path, Vec3 eye, float half, float wavelength, float flow, float frontier,
            float r, float g, float b, float alpha) {
        int count = path.size();
        if (count < 2 || alpha <= 0.003f) return;
        float[] band = new float[count];
        float[] glow = new float[count];
        for (int i = 0; i < count; i++) {
            band[i] = Math.max(half, viewEye == null ? 0f : minWidth(viewEye, path.get(i), 0.5f));
            glow[i] = band[i] * 1.25f;
        }
        float deep = deep(r, g, b);
        band(pose, buffers, InkwrightRenderTypes.decal(art), path, eye, null, glow,
                wavelength, flow, 0, 1, frontier, r * r * deep, g * g * deep, b * b * deep, alpha * 0.32f);
        band(pose, buffers, lit(art, r, g, b), path, eye, null, band,
                wavelength, flow, 0, 1, frontier, r, g, b, alpha);
    }

    /**
     * Builds a four-point path with knees at min(0.6, len/3) from each end, and uses the knee as
     * the end fade distance so the strip fades in and out over that stretch. Example: length 3
     * gives knees at 0.6; length 1.2 gives 0.4.
     */
    public static void glowStrip(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            Vec3 from, Vec3 to, Vec3 eye, float half, float wavelength, float flow,
            float r, float g, float b, float alpha) {
        double len = from.m_82554_(to);
        if (len < 1e-4) return;
        double knee = Math.min(0.6, len / 3.0);
        Vec3 d = to.m_82546_(from).m_82490_(1 / len);
        List<Vec3> path = List.of(from, from.m_82549_(d.m_82490_(knee)), to.m_82546_(d.m_82490_(knee)), to);
        glowPath(pose, buffers, art, path, eye, half, wavelength, flow, (float) knee, r, g, b, alpha);
    }

    /**
     * A ground-decal band tinted by the world light at the middle point; if glow is above the
     * cut-off, a second pass with the trail type and the untinted colour is added with glow as its
     * alpha.
     */
    public static void painted(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            List<Vec3> path, Vec3 eye, Vec3 normal, float half, float wavelength, float flow,
            float v0, float v1, float frontier, float r, float g, float b, float alpha, float glow) {
        if (path.size() < 2 || alpha <= 0.003f) return;
        float lit = lightAt(path.get(path.size() / 2));
        band(pose, buffers, InkwrightRenderTypes.groundDecal(art), path, eye, normal,
                new float[] {half}, wavelength, flow, v0, v1, frontier, r * lit, g * lit, b * lit, alpha);
        if (glow > 0.003f) {
            band(pose, buffers, InkwrightRenderTypes.trail(art), path, eye, normal,
                    new float[] {half}, wavelength, flow, v0, v1, frontier, r, g, b, glow);
        }
    }

    /**
     * A vertical quad standing on centre, width wide along across, whose top is raised by height
     * and pushed lift along out. The top corners get full alpha and the bottom ones 0.2 of it. The
     * texture tiles by wavelength in both directions and is offset by flow in u and v0 in v.
     */
    public static void panel(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            Vec3 centre, Vec3 across, Vec3 out, float width, float height, float lift,
            float wavelength, float flow, float v0, float r, float g, float b, float alpha, float glow) {
        if (alpha <= 0.003f || width <= 0 || height <= 0) return;
        Vec3 a = across.m_82541_().m_82490_(width * 0.5);
        Vec3 up = new Vec3(0, height, 0).m_82549_(out.m_82541_().m_82490_(lift));
        Vec3 p0 = centre.m_82546_(a), p1 = centre.m_82549_(a);
        Vec3 p2 = p1.m_82549_(up), p3 = p0.m_82549_(up);
        float u0 = flow, u1 = flow + width / wavelength;
        float w0 = v0, w1 = v0 + height / wavelength;
        float lit = lightAt(centre.m_82520_(0, height * 0.5, 0));
        var buffer = buffers.m_6299_(InkwrightRenderTypes.groundDecal(art));
        var matrix = pose.m_85850_().m_252922_();
        vertex(buffer, matrix, p0, u0, w1, r * lit, g * lit, b * lit, alpha * 0.2f);
        vertex(buffer, matrix, p3, u0, w0, r * lit, g * lit, b * lit, alpha);
        vertex(buffer, matrix, p2, u1, w0, r * lit, g * lit, b * lit, alpha);
        vertex(buffer, matrix, p1, u1, w1, r * lit, g * lit, b * lit, alpha * 0.2f);
        if (glow > 0.003f) {
            var added = buffers.m_6299_(InkwrightRenderTypes.trail(art));
            vertex(added, matrix, p0, u0, w1, r, g, b, glow * 0.2f);
            vertex(added, matrix, p3, u0, w0, r, g, b, glow);
            vertex(added, matrix, p2, u1, w0, r, g, b, glow);
            vertex(added, matrix, p1, u1, w1, r, g, b, glow * 0.2f);
        }
    }

    /**
     * A horizontal disc in up to two passes: the ground-decal pass is tinted by the world light at
     * the centre, and the glow pass is untinted. Each wedge is a solid inner disc to 0.7 of the
     * radius plus an outer ring that fades to zero at the rim. The segment count is 10 per block
     * of radius, clamped to 12..48.
     */
    public static void pool(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            Vec3 centre, float radius, float wavelength, float flow, float flow2,
            float r, float g, float b, float alpha, float glow) {
        if (alpha <= 0.003f || radius <= 0) return;
        int seg = Math.max(12, Math.min(48, (int) (radius * 10)));
        float lit = lightAt(centre);
        var matrix = pose.m_85850_().m_252922_();
        for (int pass = 0; pass < 2; pass++) {
            float self = pass == 0 ? alpha : glow;
            if (self <= 0.003f) continue;
            float wash = pass == 0 ? lit : 1f;
            var buffer = buffers.m_6299_(pass == 0
                    ? InkwrightRenderTypes.groundDecal(art) : InkwrightRenderTypes.trail(art));
            for (int i = 0; i < seg; i++) {
                double a0 = Math.PI * 2 * i / seg;
                double a1 = Math.PI * 2 * (i + 1) / seg;
                // solid inner disc, then an outer ring fading to the rim
                for (int ring = 0; ring < 2; ring++) {
                    double r0 = ring == 0 ? 0 : radius * 0.7;
                    double r1 = ring == 0 ? radius * 0.7 : radius;
                    float aIn = self;
                    float aOut = ring == 0 ? self : 0f;
                    Vec3 q0 = centre.m_82520_(Math.cos(a0) * r0, 0, Math.sin(a0) * r0);
                    Vec3 q1 = centre.m_82520_(Math.cos(a1) * r0, 0, Math.sin(a1) * r0);
                    Vec3 q2 = centre.m_82520_(Math.cos(a1) * r1, 0, Math.sin(a1) * r1);
                    Vec3 q3 = centre.m_82520_(Math.cos(a0) * r1, 0, Math.sin(a0) * r1);
                    // u and v come from world x and z over the wavelength, so the texture is tied
                    // to the world and lines up across wedges; flow and flow2 scroll it on each
                    // axis.
                    vertex(buffer, matrix, q0, (float) q0.f_82479_ / wavelength + flow, (float) q0.f_82481_ / wavelength + flow2, r * wash, g * wash, b * wash, aIn);
                    vertex(buffer, matrix, q1, (float) q1.f_82479_ / wavelength + flow, (float) q1.f_82481_ / wavelength + flow2, r * wash, g * wash, b * wash, aIn);
                    vertex(buffer, matrix, q2, (float) q2.f_82479_ / wavelength + flow, (float) q2.f_82481_ / wavelength + flow2, r * wash, g * wash, b * wash, aOut);
                    vertex(buffer, matrix, q3, (float) q3.f_82479_ / wavelength + flow, (float) q3.f_82481_ / wavelength + flow2, r * wash, g * wash, b * wash, aOut);
                }
            }
        }
    }

    /**
     * Self-lit sprites use the trail type at full brightness; the rest are ground decals tinted by
     * the world light at the point.
     */
    public static void sprite(PoseStack pose, MultiBufferSource buffers, ResourceLocation strip,
            int frame, Vec3 at, float size, float spin, boolean self, float r, float g, float b, float alpha) {
        if (alpha <= 0.003f || size <= 0) return;
        float lit = self ? 1f : lightAt(at);
        int cells = SPRITE_FRAMES;
        Billboards.facing(pose, buffers,
                self ? InkwrightRenderTypes.trail(strip) : InkwrightRenderTypes.groundDecal(strip),
                at.f_82479_, at.f_82480_, at.f_82481_, size, size, spin, Math.max(0, Math.min(cells - 1, frame)), cells, 1,
                r * lit, g * lit, b * lit, alpha);
    }

    /**
     * Grows a textured bolt from top towards foot as grow goes from 0 to 1; depth washes the
     * colour towards white. Up to two branches start at knees between 0.25 and 0.65 of the way
     * down, appear once grow passes their knee, and reach full length 0.25 later. Example: knee
     * 0.4 and grow 0.5 give reach 0.4.
     */
    public static void lightning(PoseStack pose, MultiBufferSource buffers, Vec3 top, Vec3 foot,
            Vec3 eye, float half, int seed, float grow, float depth, float r, float g, float b, float alpha) {
        if (alpha <= 0.003f || grow <= 0) return;
        grow = Math.min(1f, grow);
        int which = Math.floorMod(seed, BOLTS.length);
        Vec3 head = top.m_82549_(foot.m_82546_(top).m_82490_(grow));
        float r0 = wash(r, depth), g0 = wash(g, depth), b0 = wash(b, depth);
        bolt(pose, buffers, BOLTS[which], top, head, eye, half, grow, r0, g0, b0, alpha);

        double len = top.m_82554_(foot);
        Vec3 fall = foot.m_82546_(top).m_82541_();
        Vec3 right = fall.m_82537_(new Vec3(0, 1, 0));
        if (right.m_82556_() < 1e-6) right = new Vec3(1, 0, 0);
        right = right.m_82541_();
        for (int i = 0; i < 2; i++) {
            float knee = 0.25f + 0.4f * hash(seed, 17 + i);
            if (grow <= knee) continue;
            // yaw in [-pi/2, pi/2) turns the branch's sideways direction about the fall, and the
            // second branch is mirrored so the two lean to opposite sides.
            double yaw = (hash(seed, 31 + i) - 0.5) * Math.PI;
            Vec3 skew = right.m_82490_(Math.cos(yaw)).m_82549_(right.m_82537_(fall).m_82490_(Math.sin(yaw)))
                    .m_82490_(i == 0 ? 1 : -1);
            Vec3 anchor = top.m_82549_(foot.m_82546_(top).m_82490_(knee));
            float reach = Math.min(1f, (grow - knee) / 0.25f);
            Vec3 tip = anchor.m_82549_(fall.m_82490_(len * 0.3).m_82549_(skew.m_82490_(len * 0.18)).m_82490_(reach));
            bolt(pose, buffers, BRANCHES[Math.floorMod(seed + 1 + i, BRANCHES.length)],
                    anchor, tip, eye, half * 0.8f, reach, r0, g0, b0, alpha * 0.85f);
        }
    }

    /**
     * One quad of width 2*width across the view, with v running only from 0 to grow so a partly
     * grown bolt shows the top of its texture instead of a squashed whole. Width is floored from
     * the stored eye with a core share of 0.25. A deep halo 1.3 times wider at BACK_CORE alpha is
     * written before the lit quad.
     */
    private static void bolt(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            Vec3 top, Vec3 foot, Vec3 eye, float width, float grow, float r, float g, float b, float alpha) {
        Vec3 run = foot.m_82546_(top);
        if (run.m_82556_() < 1e-8) return;
        Vec3 mid = top.m_82549_(foot).m_82490_(0.5);
        Vec3 side = run.m_82537_(mid.m_82546_(eye == null ? mid.m_82520_(0, 0, 1) : eye));
        if (side.m_82556_() < 1e-10) side = run.m_82537_(new Vec3(1, 0, 0));
        width = Math.max(width * 0.5f, viewEye == null ? 0f : minWidth(viewEye, mid, 0.25f));
        side = side.m_82541_().m_82490_(width);
        var matrix = pose.m_85850_().m_252922_();
        float deep = deep(r, g, b);
        var buffer = buffers.m_6299_(InkwrightRenderTypes.decal(art));
        Vec3 halo = side.m_82490_(1.3);
        vertex(buffer, matrix, top.m_82546_(halo), 0, 0, r * r * deep, g * g * deep, b * b * deep, alpha * BACK_CORE);
        vertex(buffer, matrix, foot.m_82546_(halo), 0, grow, r * r * deep, g * g * deep, b * b * deep, alpha * BACK_CORE);
        vertex(buffer, matrix, foot.m_82549_(halo), 1, grow, r * r * deep, g * g * deep, b * b * deep, alpha * BACK_CORE);
        vertex(buffer, matrix, top.m_82549_(halo), 1, 0, r * r * deep, g * g * deep, b * b * deep, alpha * BACK_CORE);
        var glow = buffers.m_6299_(lit(art, r, g, b));
        vertex(glow, matrix, top.m_82546_(side), 0, 0, r, g, b, alpha);
        vertex(glow, matrix, foot.m_82546_(side), 0, grow, r, g, b, alpha);
        vertex(glow, matrix, foot.m_82549_(side), 1, grow, r, g, b, alpha);
        vertex(glow, matrix, top.m_82549_(side), 1, 0, r, g, b, alpha);
    }

    /**
     * Returns count + 1 points around a closed loop across axis, with the last point on the first
     * so the path closes. The radius varies by ripple*sin(angle*ripples + phase); ripple 0.1 makes
     * it swing by 10 percent either way.
     */
    public static List<Vec3> loop(Vec3 centre, Vec3 axis, float radius, int count,
            float ripple, int ripples, float phase) {
        Vec3 a = axis.m_82541_();
        Vec3 u = a.m_82537_(Math.abs(a.f_82480_) > 0.9 ? new Vec3(1, 0, 0) : new Vec3(0, 1, 0)).m_82541_();
        Vec3 v = a.m_82537_(u).m_82541_();
        List<Vec3> path = new ArrayList<>(count + 1);
        for (int i = 0; i <= count; i++) {
            double angle = Math.PI * 2 * i / count;
            double r = radius * (1 + ripple * Math.sin(angle * ripples + phase));
            path.add(centre.m_82549_(u.m_82490_(Math.cos(angle) * r)).m_82549_(v.m_82490_(Math.sin(angle) * r)));
        }
        return path;
    }

    /**
     * A vertical wall along base, with per-point heights where a short height array repeats its
     * last entry. Each segment's top corners get full alpha and its bottom ones 0.15 of it. v is
     * v0 at the top and grows by height over wavelength towards the bottom, and u tiles by arc
     * length plus flow. Both passes follow pool: a light-tinted ground decal, then an optional
     * glow.
     */
    public static void curtain(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
            List<Vec3> base, float[] height, float wavelength, float flow, float v0,
            float r, float g, float b, float alpha, float glow) {
        int seg = base.size();
        if (seg < 2 || alpha <= 0.003f) return;
        var matrix = pose.m_85850_().m_252922_();
        double[] along = new double[seg];
        for (int i = 1; i < seg; i++) along[i] = along[i - 1] + base.get(i).m_82554_(base.get(i - 1));
        float lit = lightAt(base.get(seg / 2).m_82520_(0, height[Math.min(seg / 2, height.length - 1)] * 0.5, 0));
        for (int pass = 0; pass < 2; pass++) {
            float self = pass == 0 ? alpha : glow;
            if (self <= 0.003f) continue;
            float wash = pass == 0 ? lit : 1f;
            var buffer = buffers.m_6299_(pass == 0
                    ? InkwrightRenderTypes.groundDecal(art) : InkwrightRenderTypes.trail(art));
            for (int i = 0; i + 1 < seg; i++) {
                float h0 = height[Math.min(i, height.length - 1)];
                float h1 = height[Math.min(i + 1, height.length - 1)];
                Vec3 b0 = base.get(i), b1 = base.get(i + 1);
                float u0 = (float) (along[i] / wavelength) + flow;
                float u1 = (float) (along[i + 1] / wavelength) + flow;
                vertex(buffer, matrix, b0, u0, v0 + h0 / wavelength, r * wash, g * wash, b * wash, self * 0.15f);
                vertex(buffer, matrix, b0.m_82520_(0, h0, 0), u0, v0, r * wash, g * wash, b * wash, self);
                vertex(buffer, matrix, b1.m_82520_(0, h1, 0), u1, v0, r * wash, g * wash, b * wash, self);
                vertex(buffer, matrix, b1, u1, v0 + h1 / wavelength, r * wash, g * wash, b * wash, self * 0.15f);
            }
        }
    }
}
