package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.Soft;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.vfx.VfxNode;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Things laid on the ground, written into the scene rather than floated over it.
 *
 * <p>These are <i>decals</i>: laid flat on the surface plane, lifted by {@link #LIFT}, so they
 * belong to the ground.
 *
 * <p>Two tools. A <b>stroke</b> paints a line: a wide faint halo, then the body, then a thin pale
 * sheen along the middle. A <b>stamp</b> plants art flat. Alongside them are ground rings, discs,
 * drops and facing puffs and wisps.
 *
 * <p>{@link #ramp} is a smoothstep between two times; {@link #played} picks a cell of an 8x8 sheet.
 */
public final class InkCover {

    private InkCover() {
    }

    /** Our generated decal art ({@code vfx/generated/}) by name. */
    public static net.minecraft.resources.ResourceLocation generated(String base) {
        // generated("card") names inkwright:textures/vfx/generated/card.png.
        return new net.minecraft.resources.ResourceLocation("inkwright",
                "textures/vfx/generated/" + base + ".png");
    }

    // The decal art.
    public static final net.minecraft.resources.ResourceLocation CRACK_LINEAR = generated("crack_linear_1");
    public static final net.minecraft.resources.ResourceLocation CRACK_SPIDER = generated("crack_spider_1");
    public static final net.minecraft.resources.ResourceLocation POOL = generated("blood_pool_1");
    public static final net.minecraft.resources.ResourceLocation POOL_2 = generated("blood_pool_2");
    public static final net.minecraft.resources.ResourceLocation WET_SOIL = generated("wet_soil_1");
    public static final net.minecraft.resources.ResourceLocation WET_SOIL_2 = generated("wet_soil_2");
    public static final net.minecraft.resources.ResourceLocation SMOKE_PUFF = generated("smoke_puff");
    public static final net.minecraft.resources.ResourceLocation INK_SMOKE = generated("dark_ink_smoke");
    public static final net.minecraft.resources.ResourceLocation ROCK_CHIPS = generated("rock_chips");
    public static final net.minecraft.resources.ResourceLocation CARD = generated("card");

    /** Cells per row and column of the ink-cover sheets. */
    public static final int SHEET = 8;

    /** Lift of every decal above the surface plane, clear of depth fighting. */
    public static final double LIFT = 0.03;

    static final float EDGE = 0.25f;

    /** The ink colour derived from a press colour. */
    public static float[] blackInk(float r, float g, float b) {
        // Each channel is clamped to at most 1, so green above 0.225 or blue above 0.2 stops at 1.
        // For example, (0.5, 0.2, 0.1) gives (0.27, 0.95, 0.8).
        return new float[] {Math.min(1f, 0.12f + r * 0.30f), Math.min(1f, 0.55f + g * 2.0f),
                Math.min(1f, 0.6f + b * 2.0f)};
    }

    /**
     * Scales a colour down so its brightest channel is at most {@code fillPeak}, keeping hue and
     * saturation.
     */
    public static float[] press(float r, float g, float b, float fillPeak) {
        float peak = Math.max(r, Math.max(g, b));
        // Colours already at or under the peak pass unchanged, so this never brightens. A
        // non-positive peak also keeps 1 and avoids dividing by zero. (1.0, 0.5, 0.2) with
        // fillPeak 0.8 gives (0.8, 0.4, 0.16).
        float norm = peak <= fillPeak || peak <= 0f ? 1f : fillPeak / peak;
        return new float[] {r * norm, g * norm, b * norm};
    }

    // ---- strokes: a line on the ground -------------------------------------

    /**
     * Paints a stroke: a wide faint halo, the body, and a thin sheen along the middle.
     * {@code halfWidth} is widened (never narrowed) to {@link Shapes#minWidth} at both ends.
     */
    public static void stroke(PoseStack pose, MultiBufferSource buffers, Vec3 a, Vec3 b,
                              Vec3 viewpoint, float halfWidth, float r, float g, float bb, float opacity) {
        // Skips near-invisible strokes and ones whose ends coincide.
        if (opacity <= 0.003f || a.m_82557_(b) < 1.0e-8) return;
        // A null result keeps the given endpoints; otherwise both ends are replaced before widths
        // are measured.
        Vec3[] path = Shapes.strokeFloor(viewpoint, a, b, false);
        if (path != null) {
            a = path[0];
            b = path[1];
        }
        // Reading floor: widen to the minimum on-screen width at either end.
        halfWidth = Math.max(halfWidth, Math.max(
                Shapes.minWidth(viewpoint, a, 0.66f), Shapes.minWidth(viewpoint, b, 0.66f)));
        // Layer order is halo, body, then sheen, each over the one before. The halo is 1.6 times
        // wider at 80% colour and 35% opacity.
        beam(pose, buffers, InkwrightRenderTypes.dark(Billboards.CORE), a, b, viewpoint,
                halfWidth * 1.6f, r * 0.8f, g * 0.8f, bb * 0.8f, opacity * 0.35f);   // wide faint halo
        beam(pose, buffers, InkwrightRenderTypes.dark(Billboards.HEAD), a, b, viewpoint,
                halfWidth, r, g, bb, Math.min(1f, opacity));
        sheen(pose, buffers, a, b, viewpoint, halfWidth * 0.3f, r, g, bb, opacity);
    }

    /** A pale sheen ribbon along {@code a->b}. */
    public static void sheen(PoseStack pose, MultiBufferSource buffers, Vec3 a, Vec3 b,
                             Vec3 viewpoint, float halfWidth, float r, float g, float bb, float opacity) {
        // Colours are lifted toward pale: black becomes (0.35, 0.35, 0.38) at 16% of the opacity.
        beam(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD), a, b, viewpoint,
                halfWidth, 0.35f + r * 0.5f, 0.35f + g * 0.5f, 0.38f + bb * 0.5f, opacity * 0.16f);
    }

    /** One quad along {@code a->b} with half-width {@code halfWidth} — the stroke primitive. */
    public static void beam(PoseStack pose, MultiBufferSource buffers, RenderType type, Vec3 a, Vec3 b,
                            Vec3 viewpoint, float halfWidth, float r, float g, float bb, float opacity) {
        if (opacity <= 0.003f || halfWidth <= 0f) return;
        Vec3 along = b.m_82546_(a);
        if (along.m_82556_() < 1.0e-10) return;
        // Width axis faces the eye; if the eye lies on the line, lie flat, else fall back to x.
        Vec3 side = along.m_82537_(a.m_82549_(along.m_82490_(0.5)).m_82546_(viewpoint));
        // Falls back when the eye lies on the line. Crossing with the vertical lays the quad flat,
        // and a vertical line falls back to the x axis.
        if (side.m_82556_() < 1.0e-10) {
            side = along.m_82537_(new Vec3(0, 1, 0));
            if (side.m_82556_() < 1.0e-10) side = new Vec3(1, 0, 0);
        }
        side = side.m_82541_().m_82490_(halfWidth);
        // halfWidth 0.1 extends each end by 0.03, so strokes meeting at a shared point overlap.
        Vec3 fwd = along.m_82541_().m_82490_(halfWidth * 0.3);   // overlap past both ends
        Vec3 s = a.m_82546_(fwd), e = b.m_82549_(fwd);
        Billboards.quad(pose, buffers, type,
                s.m_82546_(side), e.m_82546_(side), e.m_82549_(side), s.m_82549_(side),
                0.25f, 0.75f, 0.5f, 0.5f, r, g, bb, opacity, r, g, bb, opacity);
    }

    /** Strokes in order. */
    public static void strokes(PoseStack pose, MultiBufferSource buffers, List<Vec3> points,
                               Vec3 viewpoint, float halfWidth, float r, float g, float b, float opacity) {
        // Each consecutive pair is its own stroke, so joints are covered by the overlap of
        // separate quads. Fewer than two points draw nothing.
        for (int i = 0; i + 1 < points.size(); i++) {
            stroke(pose, buffers, points.get(i), points.get(i + 1), viewpoint, halfWidth, r, g, b, opacity);
        }
    }

    /**
     * A stroke laid <i>along a recorded path</i>: ribbon quads following every point, width
     * tapering {@code half0 -> half1} along the trail. {@code normal} is the surface's up.
     */
    public static void trail(PoseStack pose, MultiBufferSource buffers, List<Vec3> points, Vec3 normal,
                             float half0, float half1, float r, float g, float b, float opacity) {
        if (points.size() < 2 || opacity <= 0.003f) return;
        int n = points.size();
        for (int i = 0; i + 1 < n; i++) {
            Vec3 pa = points.get(i), pb = points.get(i + 1);
            Vec3 seg = pb.m_82546_(pa);
            // Widths follow point index, not distance, so a skipped zero-length segment still
            // takes its share of the taper.
            if (seg.m_82556_() < 1.0e-8) continue;
            // Sides are computed per point, so neighbouring quads share their edge vertices.
            Vec3 side = side(points, i, normal), side1 = side(points, i + 1, normal);
            // n is at least 2 here, so n - 1 never divides by zero. With 5 points going 0.2 to 0,
            // point 2 gets 0.1.
            float ha = half0 + (half1 - half0) * i / (n - 1), hb = half0 + (half1 - half0) * (i + 1) / (n - 1);
            Vec3 a0 = pa.m_82546_(side.m_82490_(ha)), a1 = pb.m_82546_(side1.m_82490_(hb));
            Vec3 b1 = pb.m_82549_(side1.m_82490_(hb)), b0 = pa.m_82549_(side.m_82490_(ha));
            Billboards.quad(pose, buffers, InkwrightRenderTypes.decal(Billboards.HEAD),
                    a0, a1, b1, b0, 0.25f, 0.75f, 0.5f, 0.5f, r, g, b, opacity, r, g, b, opacity);
        }
    }

    /** {@link #trail} with a thin pale sheen ribbon riding just above it. */
    public static void wetTrail(PoseStack pose, MultiBufferSource buffers, List<Vec3> points, Vec3 normal,
                                float half0, float half1, float r, float g, float b, float opacity) {
        trail(pose, buffers, points, normal, half0, half1, r, g, b, opacity);
        if (points.size() < 2 || opacity <= 0.003f) return;
        // The sheen is raised 0.004 along the normal so it draws over the trail body rather than
        // fighting it.
        Vec3 lift = normal.m_82541_().m_82490_(0.004);
        for (int i = 0; i + 1 < points.size(); i++) {
            Vec3 pa = points.get(i).m_82549_(lift), pb = points.get(i + 1).m_82549_(lift);
            // Every segment's sheen runs from the half0-based width to the half1-based one, at 22%
            // with a 0.01 floor. With equal widths, as in bar, it is constant.
            Vec3 sa = side(points, i, normal).m_82490_(Math.max(0.01f, half0 * 0.22f));
            Vec3 sb = side(points, i + 1, normal).m_82490_(Math.max(0.01f, half1 * 0.22f));
            Billboards.quad(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD),
                    pa.m_82546_(sa), pb.m_82546_(sb), pb.m_82549_(sb), pa.m_82549_(sa),
                    0.25f, 0.75f, 0.5f, 0.5f,
                    0.35f + r * 0.5f, 0.35f + g * 0.5f, 0.38f + b * 0.5f, opacity * 0.14f,
                    0.35f + r * 0.5f, 0.35f + g * 0.5f, 0.38f + b * 0.5f, opacity * 0.14f);
        }
    }

    /** A perpendicular to the path at point {@code i}, in the surface tangent plane. */
    private static Vec3 side(List<Vec3> points, int i, Vec3 normal) {
        // End points use a one-sided difference; inner points span both neighbours.
        Vec3 before = points.get(Math.max(0, i - 1)), after = points.get(Math.min(points.size() - 1, i + 1));
        Vec3 seg = after.m_82546_(before);
        // Crossing with the normal keeps the side in the surface plane. A zero or normal-parallel
        // segment falls back to the x axis.
        Vec3 side = seg.m_82537_(normal);
        if (side.m_82556_() < 1.0e-10) side = new Vec3(1, 0, 0);
        return side.m_82541_();
    }

    /** A straight wet trail of constant width between two points on the ground. */
    public static void bar(PoseStack pose, MultiBufferSource buffers, Vec3 farEnd, Vec3 handleEnd,
                           float halfWidth, float r, float g, float b, float opacity) {
        wetTrail(pose, buffers, List.of(farEnd, handleEnd), new Vec3(0, 1, 0), halfWidth, halfWidth,
                r, g, b, opacity);
    }

    // ---- stamps: art planted flat ------------------------------------------

    /**
     * Plants a texture flat on the ground at {@code center}, tinted {@code r g b}. {@code yaw}
     * degrees about the vertical.
     */
    public static void stamp(PoseStack pose, MultiBufferSource buffers, ResourceLocation art,
                             Vec3 center, float halfSize, float yaw, float r, float g, float b, float opacity) {
        if (opacity <= 0.003f || halfSize <= 0f) return;
        // The translation is scoped to this stamp; the pose is restored before returning.
        pose.m_85836_();
        pose.m_85837_(center.f_82479_, center.f_82480_ + LIFT, center.f_82481_);
        Billboards.ground(pose, buffers, InkwrightRenderTypes.decal(art), halfSize, yaw, r, g, b, opacity);
        pose.m_85849_();
    }

    /**
     * A ring flat on the ground: annulus arc {@code alo..ahi} degrees about the vertical at
     * {@code center}, in one flat colour.
     */
    public static void ring(PoseStack pose, MultiBufferSource buffers, Vec3 center,
                            float innerRadius, float outerRadius, float alo, float ahi,
                            float r, float g, float b, float opacity) {
        if (opacity <= 0.003f || outerRadius <= innerRadius) return;
        float sweep = ahi - alo;
        // A full circle of outer radius 4 gets 12 + 20 = 32 segments, kept within 6..96. A
        // negative sweep is allowed and walks the other way.
        int segments = Math.max(6, Math.min(96, Math.round(Math.abs(sweep) / 360f
                * (12f + outerRadius * 5f))));
        double lift = center.f_82480_ + LIFT;
        for (int i = 0; i < segments; i++) {
            double a = Math.toRadians(alo + sweep * i / segments);
            double ar = Math.toRadians(alo + sweep * (i + 1) / segments);
            // Angle 0 points along +x and increases toward +z.
            Vec3 i0 = new Vec3(center.f_82479_ + Math.cos(a) * innerRadius, lift, center.f_82481_ + Math.sin(a) * innerRadius);
            Vec3 o0 = new Vec3(center.f_82479_ + Math.cos(a) * outerRadius, lift, center.f_82481_ + Math.sin(a) * outerRadius);
            Vec3 i1 = new Vec3(center.f_82479_ + Math.cos(ar) * innerRadius, lift, center.f_82481_ + Math.sin(ar) * innerRadius);
            Vec3 o1 = new Vec3(center.f_82479_ + Math.cos(ar) * outerRadius, lift, center.f_82481_ + Math.sin(ar) * outerRadius);
            Billboards.quad(pose, buffers, InkwrightRenderTypes.decal(Billboards.HEAD),
                    i0, i1, o1, o0, 0.25f, 0.75f, 0.5f, 0.5f,
                    r, g, b, opacity, r, g, b, opacity);
        }
    }

    /** A filled ground disc in one flat colour, built from fan wedges. */
    public static void disc(PoseStack pose, MultiBufferSource buffers, Vec3 center, float radius,
                            float r, float g, float b, float opacity) {
        if (opacity <= 0.003f || radius <= 0f) return;
        // Radius 2 gives 24 wedges, and radius 0.5 gives 15, kept within 10..64.
        int segments = Math.max(10, Math.min(64, Math.round(12f + radius * 6f)));
        double lift = center.f_82480_ + LIFT;
        Vec3 c = new Vec3(center.f_82479_, lift, center.f_82481_);
        for (int i = 0; i < segments; i++) {
            double a = 2 * Math.PI * i / segments;
            double ar = 2 * Math.PI * (i + 1) / segments;
            Vec3 o0 = new Vec3(center.f_82479_ + Math.cos(a) * radius, lift, center.f_82481_ + Math.sin(a) * radius);
            Vec3 o1 = new Vec3(center.f_82479_ + Math.cos(ar) * radius, lift, center.f_82481_ + Math.sin(ar) * radius);
            // Passing the centre twice makes each quad a triangle wedge.
            Billboards.quad(pose, buffers, InkwrightRenderTypes.decal(Billboards.HEAD),
                    c, c, o1, o0, 0.5f, 0.75f, 0.5f, 0.5f, r, g, b, opacity, r, g, b, opacity);
        }
    }

    /**
     * A drop at {@code tip}: a dark eye-facing blob, taller than wide, with a small pale highlight
     * above its centre.
     */
    public static void drop(PoseStack pose, MultiBufferSource buffers, Vec3 tip,
                            float size, float r, float g, float b, float opacity) {
        if (opacity <= 0.003f || size <= 0f) return;
        // Never smaller than a few pixels on screen.
        size = Math.max(size, Shapes.pixel(Shapes.eye(), tip) * 5f * 0.5f / 0.2046f);
        // The body is 0.62 as wide as it is tall. The highlight sits 0.3 of its size above the
        // tip, at 0.16 of its size.
        Billboards.facing(pose, buffers, InkwrightRenderTypes.dark(Billboards.HEAD),
                tip.f_82479_, tip.f_82480_, tip.f_82481_, size * 0.62f, size, 0f, 0, 1, 1,
                r, g, b, Math.min(1f, opacity));
        Billboards.facing(pose, buffers, InkwrightRenderTypes.trail(Billboards.HEAD),
                tip.f_82479_, tip.f_82480_ + size * 0.3, tip.f_82481_, size * 0.16f, size * 0.16f, 0f, 0, 1, 1,
                0.35f + r * 0.5f, 0.35f + g * 0.5f, 0.38f + b * 0.5f, opacity * 0.22f);
    }

    // ---- puffs & wisps: eye-facing billboards ------------------------------

    /**
     * One smoke puff billboard: cell {@code index} of an 8x8 {@code sheet}, sized by {@code
     * halfSize}, tinted {@code r g b}.
     */
    public static void puff(PoseStack pose, MultiBufferSource buffers, ResourceLocation sheet,
                            Vec3 center, float halfSize, int index, float roll,
                            float r, float g, float b, float opacity) {
        if (opacity <= 0.003f || halfSize <= 0f) return;
        Billboards.facing(pose, buffers, Soft.cover(sheet),
                center.f_82479_, center.f_82480_, center.f_82481_, halfSize, halfSize, roll, index, SHEET, SHEET,
                r, g, b, Math.min(1f, opacity));
    }

    /** A soft haze billboard, slightly wider than tall. */
    public static void wisp(PoseStack pose, MultiBufferSource buffers, Vec3 center,
                            float halfSize, float roll, float r, float g, float b, float opacity) {
        if (opacity <= 0.003f || halfSize <= 0f) return;
        Billboards.facing(pose, buffers, Soft.cover(Billboards.HAZE),
                center.f_82479_, center.f_82480_, center.f_82481_, halfSize, halfSize * 0.8f, roll, 0, 1, 1,
                r, g, b, Math.min(1f, opacity));
    }

    /** Sheet cell at time {@code p}, with no hold. */
    public static int played(float p, float seed, int frames) {
        return played(p, seed, frames, 0);
    }

    /** Sheet cell at time {@code p} of a {@link VfxNode.Render.Flip} over an 8x8 sheet. */
    public static int played(float p, float seed, int frames, int hold) {
        return new VfxNode.Render.Flip(0, hold, frames, false).cell(
                SHEET, SHEET, 0, p, 0, seed);
    }

    /** Smoothstep of {@code p}: 0 at or before {@code start}, 1 at or after {@code end}. */
    public static float ramp(float p, float start, float end) {
        // The denominator floor avoids dividing by zero. When end is not after start, this becomes
        // a step at start. With start 0 and end 1, p = 0.25 gives 0.15625 and p = 0.5 gives 0.5.
        float t = Math.max(0f, Math.min(1f, (p - start) / Math.max(0.0001f, end - start)));
        t = t * t * (3f - 2f * t);                 // smoothstep: soft in, soft out
        return t;
    }
}
