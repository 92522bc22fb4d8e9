package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.Vec3;

/**
 * Glyphs of the sigil itself.
 *
 * <p>Each stroke is laid down as a tapered ribbon: eased in at the start, full width along the
 * middle, thinning towards the end. A darker, wider rim ribbon ({@link Shapes#strip}) sits under a
 * lit ribbon in the stroke's colour. A stroke that is still being written gets a wider, brighter
 * wet tip.
 *
 * <p>Everything is laid flat on the ground plane around an origin, spun about the vertical.
 */
public final class Glyphs {
    private Glyphs() {
    }

    /**
     * Both ribbons of every stroke use this one texture; only the render type and colour differ
     * between rim and lit layer.
     */
    private static final ResourceLocation INK = Shapes.FLAT;
    /**
     * Same height as InkCover.LIFT, so sigils and other decals sit on one plane.
     */
    private static final double LIFT = 0.03;

    /** Outline factor of a graded ribbon: edge / half-width. */
    static final float EDGE = 1.55f;

    /**
     * Pen width profile along a stroke, s 0..1: starts at 0.6, full width from 0.2 to 0.6, then
     * fading to 0.3 at the end.
     */
    static float taper(float s) {
        // Ease-in: s = 0.1 gives 0.8. Negative s is not clamped and falls below 0.6.
        if (s < 0.2f) {
            return 0.6f + 0.4f * (s / 0.2f);
        }
        if (s > 0.6f) {
            // Clamped so s past 1 stays at 0.3; s = 0.8 gives 1 - 0.7 * 0.5 = 0.65.
            return 1.0f - 0.7f * Math.min(1f, (s - 0.6f) / 0.4f);
        }
        return 1.0f;
    }

    /**
     * Draws a sigil figure centred at {@code (x, y, z)}: every stroke scaled by {@code radius},
     * laid on the ground, spun by {@code yawDeg}. {@code progress} reveals the figure as a pen
     * would (0..1 of its total segments). {@code r g b} tint the whole figure (white = bare paper).
     */
    public static void sigil(PoseStack pose, MultiBufferSource buffers, List<Stroke> strokes,
                              double x, double y, double z, float radius, float yawDeg, float lineWidth,
                              float progress, float r, float g, float b, float opacity) {
        sigil(pose, buffers, strokes, x, y, z, radius, yawDeg, lineWidth, 1f, progress, r, g, b, opacity);
    }

    /** {@link #sigil} with the whole figure's pen thickness scaled by {@code weightScale}. */
    public static void sigil(PoseStack pose, MultiBufferSource buffers, List<Stroke> strokes,
                              double x, double y, double z, float radius, float yawDeg, float lineWidth,
                              float weightScale,
                              float progress, float r, float g, float b, float opacity) {
        if (strokes == null || strokes.isEmpty() || opacity <= 0.004f || progress <= 0f) {
            return;
        }
        // A stroke of n points has n - 1 segments; strokes of zero or one point add nothing.
        int total = 0;
        for (Stroke stroke : strokes) {
            total += Math.max(0, stroke.size() - 1);
        }
        // For example, progress 0.5 over 10 segments reveals 5 of them, counted across strokes in
        // list order.
        float drawn = Math.min(1f, progress) * total;
        int flatIndex = 0;
        double angle = Math.toRadians(yawDeg);
        double cos = Math.cos(angle);
        double sin = Math.sin(angle);
        // local (localX, localZ) -> (cos*lx + sin*lz, sin*lx - cos*lz), scaled by the radius.
        double rcx = cos * radius;
        double rcz = sin * radius;
        double rsx = -sin * radius;
        double rsz = cos * radius;
        for (Stroke stroke : strokes) {
            int segments = Math.max(0, stroke.size() - 1);
            if (segments == 0) {
                continue;
            }
            // The offset advances before the budget check, so strokes after this one measure their
            // share from the right place.
            float budget = drawn - flatIndex;
            flatIndex += segments;
            if (budget <= 0f) {
                continue;
            }
            // Budget 2.4 on a 5-segment stroke gives whole 2 and partial 0.4, with a cap point 40%
            // along the third segment. A budget past the stroke's end leaves whole equal to
            // segments and no cap.
            int whole = Math.min(segments, (int) Math.floor(budget));
            float partial = Math.min(1f, budget - whole);
            // The threshold keeps a near-zero-length cap from being added.
            boolean hasCap = whole < segments && partial > 0.0001f;
            // With no whole segment and no cap this is 1 point, and ink draws nothing.
            int vertexCount = whole + 1 + (hasCap ? 1 : 0);
            Vec3[] path = new Vec3[vertexCount];
            float[] stroke01 = new float[vertexCount];
            for (int i = 0; i <= whole; i++) {
                path[i] = place(x, y, z, rcx, rcz, rsx, rsz, stroke.x(i), stroke.y(i));
                stroke01[i] = (float) i / segments;
            }
            if (hasCap) {
                float sx = stroke.x(whole);
                float sy = stroke.y(whole);
                float ex = sx + (stroke.x(whole + 1) - sx) * partial;
                float ey = sy + (stroke.y(whole + 1) - sy) * partial;
                path[vertexCount - 1] = place(x, y, z, rcx, rcz, rsx, rsz, ex, ey);
                stroke01[vertexCount - 1] = (whole + partial) / segments;
            }
            // Only a stroke cut off mid-segment passes an edge below 1, so only the stroke being
            // written gets the wet tip.
            ink(pose, buffers, path, stroke01, vertexCount,
                    lineWidth * weightScale, hasCap ? partial : 1f, r, g, b, opacity);
        }
    }

    /**
     * A ring of short ticks set <i>on</i> a circle: the anchor ring. Each mark draws one segment of
     * the tick figure, growing and cooling from a hot colour as it lands.
     */
    public static void band(PoseStack pose, MultiBufferSource buffers, List<Stroke> tick,
                             double x, double y, double z, float radius, float yawDeg,
                             float tickReach, int count, float lineWidth,
                             float progress, float r, float g, float b, float opacity) {
        band(pose, buffers, tick, x, y, z, radius, yawDeg, tickReach, count, lineWidth,
                1f, progress, r, g, b, opacity);
    }

    /** {@link #band} with the tick pen scaled by {@code weightScale} (see
     *  {@link #sigil(PoseStack, MultiBufferSource, List, double, double, double, float, float,
     *  float, float, float, float, float, float, float)}). */
    public static void band(PoseStack pose, MultiBufferSource buffers, List<Stroke> tick,
                             double x, double y, double z, float radius, float yawDeg,
                             float tickReach, int count, float lineWidth, float weightScale,
                             float progress, float r, float g, float b, float opacity) {
        // count below 1 would divide by zero in the mark angle and segment choice.
        if (tick == null || tick.isEmpty() || opacity <= 0.004f || count < 1 || progress <= 0f) {
            return;
        }
        float written = Math.min(1f, progress) * count;
        int segments = 0;
        for (Stroke stroke : tick) {
            segments += Math.max(0, stroke.size() - 1);
        }
        if (segments == 0) {
            return;
        }
        for (int mark = 0; mark < count; mark++) {
            // Marks land in order, so the first mark not yet due ends the loop.
            float late = written - mark;
            if (late <= 0f) {
                break;
            }
            // written 3.4 gives mark 3 an age of 0.4, and earlier marks 1.
            float age = Math.min(1f, late);
            double spot = Math.toRadians(yawDeg) + (Math.PI * 2 * mark / count);
            // Positive localZ of the tick points toward the ring centre, and localX runs along the
            // ring's tangent.
            double cxm = x + Math.sin(spot) * radius;
            double czm = z + Math.cos(spot) * radius;
            double ticker = tickReach * (0.35 + 0.65 * age);   // small at first, then full size
            double rcx = Math.cos(spot) * ticker;
            double rcz = -Math.sin(spot) * ticker;
            double rsx = Math.sin(spot) * ticker;
            double rsz = Math.cos(spot) * ticker;
            // A fresh mark starts at 2.2 times its colour and cools to 1 times; each channel is
            // clamped to 1 below.
            float pressMul = 1f + 1.2f * (1f - age);
            // Spreads marks over the tick's segments in order: 12 marks over 4 segments gives
            // marks 0 to 2 segment 0, marks 3 to 5 segment 1, and so on. When count is below the
            // segment count, some segments are never drawn.
            int want = mark * segments / count;
            int seen = 0;
            for (Stroke stroke : tick) {
                for (int i = 1; i < stroke.size(); i++) {
                    // seen counts segments across all strokes of the tick figure, not per stroke.
                    if (seen++ != want) {
                        continue;
                    }
                    float ax = stroke.x(i - 1);
                    float ay = stroke.y(i - 1);
                    float bx = stroke.x(i);
                    float by = stroke.y(i);
                    Vec3[] path = {place(cxm, y, czm, rcx, rcz, rsx, rsz, ax, ay),
                            place(cxm, y, czm, rcx, rcz, rsx, rsz, bx, by)};
                    ink(pose, buffers, path, new float[]{0f, 1f}, 2,
                            lineWidth * weightScale, 1f,
                            Math.min(1f, r * pressMul), Math.min(1f, g * pressMul),
                            Math.min(1f, b * pressMul), opacity);
                }
            }
        }
    }

    /** Seal-local (localX across, localZ "up") -> ground position around the centre. */
    private static Vec3 place(double x, double y, double z, double rcx, double rcz,
                               double rsx, double rsz, float localX, float localZ) {
        // localZ is negated, so a figure's "up" maps onto the ground as described for each
        // caller's axes.
        return new Vec3(x + rcx * localX + rsx * -localZ,
                y + LIFT,
                z + rcz * localX + rsz * -localZ);
    }

    /**
     * Lays one stroke down: a darker rim ribbon under a lit ribbon. When {@code edge} is below 1
     * the last point is a wet tip, drawn wider and brighter.
     */
    private static void ink(PoseStack pose, MultiBufferSource buffers, Vec3[] path, float[] stroke01,
                             int count, float lineWidth, float edge, float r, float g, float b,
                             float opacity) {
        if (count < 2) {
            return;
        }
        Vec3 near = Shapes.eye();
        // Edge 0.5 gives a tip 1.8 times wider and a lit colour 1.45 times brighter. The width
        // boost goes to the last point only, but the brightening goes to the whole lit ribbon.
        float nibAdd = edge < 1f ? 1f + 1.6f * (1f - edge) : 1f;
        float litAdd = edge < 1f ? 1f + 0.9f * (1f - edge) : 1f;
        float[] halves = new float[count];
        float[] outlines = new float[count];
        for (int i = 0; i < count; i++) {
            float w = lineWidth * taper(stroke01[i]) * (i == count - 1 ? nibAdd : 1f);
            // Width is floored per point, so tapering never thins a ribbon below Shapes.minWidth
            // from the eye.
            halves[i] = Math.max(w, Shapes.minWidth(near, path[i], 1f));
            // The rim reaches 55% past the lit ribbon on each side.
            outlines[i] = halves[i] * EDGE;
        }
        Vec3 surfaceNormal = new Vec3(0, 1, 0);      // ground underfoot
        float dk = Shapes.deep(r, g, b) * 0.5f;         // rim darkness, halved
        // Squaring darkens weaker channels more: r = 0.8 becomes 0.64 * dk.
        float gr = r * r * dk, gg = g * g * dk, gb = b * b * dk;
        // The rim goes first at 75% opacity so the lit ribbon lies over it.
        Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(INK), path, outlines, count,
                near, surfaceNormal, false, gr, gg, gb, opacity * 0.75f, opacity * 0.75f);
        Shapes.strip(pose, buffers, Shapes.lit(INK, r, g, b), path, halves, count,
                near, surfaceNormal, false,
                Math.min(1f, r * litAdd), Math.min(1f, g * litAdd), Math.min(1f, b * litAdd),
                opacity, opacity);
    }
}
