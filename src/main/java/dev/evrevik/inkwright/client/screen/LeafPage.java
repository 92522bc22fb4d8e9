package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Drawing helpers for a flat ledger page: inked figures, a breathing glow, a reading race along a
 * spell's strokes, ink blots and a page curl. Every shape is built from {@link Stroke}s and filled
 * pixel quads.
 */
public final class LeafPage {

    private LeafPage() {}

    /** Ink fresh off the pen, and ink that has settled. */
    static final int INK_FRESH = 0xFF2A1A14;
    static final int INK_OLD = 0xFF9A7A58;
    static final int GLOW = 0xE8A040;
    static final int RACE = 0xFFF2C2;
    static final int BEAD = 0xFFFFFF;
    /** The stain a blot leaves behind. */
    static final int STAIN = 0x1A100C;

    // --- Ink ---------------------------------------------------------------------------------

    /** Map freshness (1 = freshly drawn, 0 = weathered) onto an ink colour between the two inks above. */
    public static int inkFor(float freshness) {
        // Clamped, so freshness outside 0..1 reads as fully fresh or fully settled.
        float settled = 1f - Mth.m_14036_(freshness, 0f, 1f);
        // Quadratic, so the fresh colour holds and only late goes toward the settled one.
        float curve = settled * settled;
        // mix returns bare RGB, so the alpha byte is set to opaque here.
        return 0xFF000000 | mix(INK_FRESH, INK_OLD, curve);
    }

    // --- Drawing states ----------------------------------------------------------------------

    /** The quiet state: the strokes as they are, in the given colour. */
    public static void figure(GuiGraphics g, List<Stroke> strokes,
                               float cx, float cy, float radius, int colour, float thickness) {
        for (Stroke s : strokes) {
            for (int i = 1; i < s.size(); i++) {
                Weft.stroke(g, cx + s.x(i - 1) * radius, cy + s.y(i - 1) * radius,
                        cx + s.x(i) * radius, cy + s.y(i) * radius, colour, thickness);
            }
        }
    }

    /** The armed state: the same lines haloed in gold, breathing on a three-second cycle.
     *
     *  <p>{@code strength} scales the whole glow; at zero nothing is drawn. */
    public static void glow(GuiGraphics g, List<Stroke> strokes,
                            float cx, float cy, float radius, long millis, float strength) {
        // A slow breath, faint always and a little brighter at the top of it.
        float breath = 0.5f + 0.5f * Mth.m_14031_((millis % 3000L) / 3000f * (float) (Math.PI * 2));
        // At full strength, opacity swings between 0.07 and 0.14.
        float opacity = (0.07f + breath * 0.07f) * Mth.m_14036_(strength, 0f, 1f);
        // 0.004 × 255 is about 1, so below this threshold the glow would be at most one alpha
        // step.
        if (opacity <= 0.004f) return; // fully faded: paint nothing
        int wide = alpha(GLOW, opacity);
        int core = alpha(GLOW, opacity * 1.6f);
        for (Stroke s : strokes) {
            for (int i = 1; i < s.size(); i++) {
                // A 5 px halo goes down first, then a 3 px core at 1.6 times the opacity over it.
                line(g, cx + s.x(i - 1) * radius, cy + s.y(i - 1) * radius,
                        cx + s.x(i) * radius, cy + s.y(i) * radius, 5, wide);
                line(g, cx + s.x(i - 1) * radius, cy + s.y(i - 1) * radius,
                        cx + s.x(i) * radius, cy + s.y(i) * radius, 3, core);
            }
        }
    }

    /**
     * The reading race along the strokes in order.
     *
     * <p>{@code t <= 1} writes the strokes across in order, brightest near the leading edge, with a
     * bead at the front. {@code t > 1} is the flash: the whole order relit and fading out over the
     * next 0.6.
     */
    public static void race(GuiGraphics g, List<Stroke> order,
                            float cx, float cy, float radius, float t) {
        float total = 0f;
        // Lengths are in stroke units, not pixels, as is seg below. Each stroke counts at least
        // 1e-4, so total is never zero, which the division by total relies on.
        for (Stroke s : order) total += Math.max(1e-4f, s.length());
        // Capped at t = 1, so during the flash the whole order is drawn.
        float front = Math.min(1f, t) * total;
        // t = 1.3 gives a flash of 0.5. From t = 1.6 on the flash is 0, yet lines still draw at
        // lit 0.35.
        float flash = t <= 1f ? 0f : Mth.m_14036_(1f - (t - 1f) / 0.6f, 0f, 1f);

        float walked = 0f;
        float[] bead = null;
        for (Stroke s : order) {
            for (int i = 1; i < s.size(); i++) {
                float ax = cx + s.x(i - 1) * radius, ay = cy + s.y(i - 1) * radius;
                float bx = cx + s.x(i) * radius, by = cy + s.y(i) * radius;
                float seg = (float) Math.hypot(s.x(i) - s.x(i - 1), s.y(i) - s.y(i - 1));
                // Checked before drawing, so nothing past the front is drawn. The outer break then
                // skips the remaining strokes.
                if (walked >= front) break;
                // k is how much of this segment the front has reached. A zero-length segment
                // counts as reached.
                float k = seg <= 0f ? 1f : Math.min(1f, (front - walked) / seg);
                float ex = ax + (bx - ax) * k, ey = ay + (by - ay) * k;
                // Segments within a quarter of the total length behind the front burn brighter.
                float near = 1f - Mth.m_14036_((front - walked) / (total * 0.25f), 0f, 1f);
                float lit = t <= 1f ? 0.55f + 0.45f * near : 0.35f + 0.65f * flash;
                line(g, ax, ay, ex, ey, 5, alpha(RACE, 0.18f * lit));
                line(g, ax, ay, ex, ey, 3, alpha(RACE, 0.55f * lit));
                line(g, ax, ay, ex, ey, 1, alpha(BEAD, 0.95f * lit));
                walked += seg;
                // Only the segment cut by the front sets the bead.
                if (k < 1f) bead = new float[] {ex, ey};
            }
            if (walked >= front) break;
        }
        if (bead != null && t < 1f) {
            dot(g, bead[0], bead[1], 7, alpha(RACE, 0.35f));
            dot(g, bead[0], bead[1], 4, alpha(BEAD, 0.95f));
        }
    }

    // --- Destruction -------------------------------------------------------------------------

    /** An ink blot spreading out to {@code radius} as {@code body} goes from 0 to 1, its rim
     *  roughened by a hash seeded with {@code phase} and feathered over its last three pixels. */
    public static void blot(GuiGraphics g, float x, float y, float radius,
                            float body, long phase) {
        float eaten = 1f - Mth.m_14036_(body, 0f, 1f);
        // body 0.5 gives eaten 0.5 and an area of 0.75 of the radius.
        float area = radius * (1f - eaten * eaten); // spreads fast, then slows
        int extent = Math.max(1, Mth.m_14167_(area));
        for (int dy = -extent; dy <= extent; dy++) {
            for (int dx = -extent; dx <= extent; dx++) {
                float r = (float) Math.hypot(dx, dy);
                int px = Math.round(x + dx);
                int py = Math.round(y + dy);
                // The rim wobbles per 2x2 cell, so the blot is not a perfect disc.
                float wobble = 0.75f + 0.25f * hash(phase, px >> 1, py >> 1);
                float edge = area * wobble;
                if (r > edge) continue;
                // Full 0.86 until 3 px from the rim, then falling linearly to 0: a pixel 1.5 px
                // inside the rim gets 0.43.
                float a = r < edge - 3f ? 0.86f : 0.86f * (edge - r) / 3f;
                g.m_280509_(px, py, px + 1, py + 1, alpha(STAIN, a));
            }
        }
    }

    // --- Turning pages -----------------------------------------------------------------------

    /**
     * A page turning over a flat spread: the leaf swings from one side of the spine to the
     * other as {@code t} goes from 0 to 1, narrowing as it passes upright and lifting its far edge.
     *
     * @param spine    x of the binding, where the leaf hangs
     * @param leftward which way the leaf turns
     */
    public static void curl(GuiGraphics g, int x0, int spine, int x1, int y0, int y1,
                            float t, boolean leftward) {
        float swing = Mth.m_14036_(t, 0f, 1f);
        // Smoothstep: t = 0.25 eases to about 0.16, and t = 0.5 stays 0.5.
        float e = swing * swing * (3f - 2f * swing); // eased turn — no snap
        float angle = e * (float) Math.PI;
        float cos = Mth.m_14089_(angle);
        // The side of the spine the leaf is on follows the sign of the cosine.
        boolean right = leftward ? cos > 0f : cos < 0f;
        // The side's span times |cos|: full at both ends and 0 at t = 0.5, where the method
        // returns.
        int width = Math.round((right ? x1 - spine : spine - x0) * Math.abs(cos));

        if (width <= 0) return; // edge on to the eye
        // Up to 6 px, reached at mid-turn.
        int lift = Math.round(Mth.m_14031_(angle) * 6f);
        int from = right ? spine : spine - width;
        int to = right ? spine + width : spine;
        for (int x = from; x < to; x++) {
            // 0 at the spine, 1 out at the far edge.
            float across = right ? (float) (x - spine) / width : (float) (spine - x) / width;
            // The far edge lifts more at the top than at the bottom.
            int topY = y0 - Math.round(lift * across);
            int botY = y1 - Math.round(lift * across * 0.4f);
            // Darker toward the spine, and darker overall mid-turn.
            float shade = 0.12f + 0.35f * (1f - across) * Mth.m_14031_(angle) + 0.15f * Mth.m_14031_(angle);
            int ground = mix(0xE6DBC2, 0x6A5236, Mth.m_14036_(shade, 0f, 0.85f));
            g.m_280509_(x, topY, x + 1, botY, 0xFF000000 | ground);
        }

        // A pale line along the leaf's outer edge.
        int edge = right ? to - 1 : from;
        g.m_280509_(edge, y0 - lift, edge + 1, y1, 0x90FFF4DC);
    }

    // --- Drawn primitives ---------------------------------------------------------------------

    /** A line stamped as {@code width}-pixel squares, one per pixel of length; skipped when fully transparent. */
    static void line(GuiGraphics g, float x1, float y1, float x2, float y2, int width, int argb) {
        // The unsigned shift reads the alpha byte without sign extension.
        if (argb >>> 24 == 0) return;
        float dx = x2 - x1;
        float dy = y2 - y1;
        // Roughly one stamp per pixel of length. The loop is inclusive, so a 10 px line gets 11
        // stamps.
        int steps = Math.max(1, Mth.m_14165_(Math.sqrt(dx * dx + dy * dy)));
        // Integer half: a 5 px square spans -2..+2 around the point, while an even width sits one
        // pixel off centre toward the top left.
        int half = width / 2;
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int px = Math.round(x1 + dx * t) - half;
            int py = Math.round(y1 + dy * t) - half;
            g.m_280509_(px, py, px + width, py + width, argb);
        }
    }

    /** A {@code width}-pixel square centred on a point. */
    static void dot(GuiGraphics g, float x, float y, int width, int argb) {
        int half = width / 2;
        int x0 = Math.round(x) - half, y0 = Math.round(y) - half;
        g.m_280509_(x0, y0, x0 + width, y0 + width, argb);
    }

    // --- Color math --------------------------------------------------------------------------

    static int alpha(int rgb, float a) {
        // An a of 0.5 gives 128, and values outside 0..1 clamp to 0 or 255.
        int aa = Mth.m_14045_(Math.round(a * 255f), 0, 255);
        return (aa << 24) | (rgb & 0xFFFFFF);
    }

    static int mix(int a, int b, float t) {
        int r = Math.round(((a >> 16) & 0xFF) + (((b >> 16) & 0xFF) - ((a >> 16) & 0xFF)) * t);
        int gr = Math.round(((a >> 8) & 0xFF) + (((b >> 8) & 0xFF) - ((a >> 8) & 0xFF)) * t);
        int bl = Math.round((a & 0xFF) + ((b & 0xFF) - (a & 0xFF)) * t);
        // RGB only, with the top byte zero; callers add alpha.
        return (r << 16) | (gr << 8) | bl;
    }

    /** A stable pseudo-random value in 0..1 for a seed and cell. */
    private static float hash(long phase, int ix, int iy) {
        long h = phase * 0x9E3779B97F4A7C15L + ix * 0xC2B2AE3D27D4EB4FL + iy * 0x165667B19E3779F9L;
        h ^= h >>> 29;
        h *= 0xBF58476D1CE4E5B9L;
        h ^= h >>> 32;
        // Only the low 16 bits are kept, scaled so that both 0 and 1 are reachable.
        return (h & 0xFFFF) / 65535f;
    }
}
