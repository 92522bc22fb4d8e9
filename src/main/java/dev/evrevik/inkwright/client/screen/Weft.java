package dev.evrevik.inkwright.client.screen;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * Hand-drawn marks for the art pages, built only from filled squares. A stroke is
 * {@link #stroke laid} in successive translucent passes that narrow and strengthen toward the
 * core. A page is {@link #page laid} with its drop shadow, its parchment, a mottled grain and
 * nicked edges. A ring is {@link #field drawn} as faint dots with brighter arcs that grow as it
 * is formed.
 * <p>
 * Nothing here draws from a texture; every mark is a square fill. The amount of page texture
 * follows the size of the rectangle drawn.
 */
final class Weft {
    private Weft() { }

    /** Pass widths in pixels, widest halo first down to the one-pixel core. */
    private static final int[] PASS_WIDTH = {3, 2, 1};
    /** Relative opacity of each pass; the core carries the line. */
    private static final float[] PASS_ALPHA = {0.10F, 0.42F, 1.00F};
    /** How far a wet stroke's core sinks toward black. */
    private static final float WET_DARKER = 0.45F;
    /** Opacity boost for a wet stroke's palest, widest pass. */
    private static final float WET_SPREAD = 1.6F;
    /** The parchment itself. */
    private static final int VELLUM = 0xFFE6DBC2;
    /** The darker grain tone. */
    private static final int TONED = 0x8C7550;
    /** The paler grain tone. */
    private static final int SHEEN = 0xFFF8EA;

    /**
     * Strokes a line between two page coordinates, with the opacity of every pass scaled by the
     * pen {@code weight}. The ladder of passes thickens and deepens toward the core.
     */
    static void stroke(GuiGraphics g, float x1, float y1, float x2, float y2, int color, float weight) {
        stroke(g, x1, y1, x2, y2, color, weight, false);
    }

    /**
     * A stroke laid with a loaded brush: the same ladder of passes at full weight, with the core
     * darkened toward black and the wide halo strengthened.
     */
    static void wet(GuiGraphics g, float x1, float y1, float x2, float y2, int color) {
        stroke(g, x1, y1, x2, y2, color, 1.0F, true);
    }

    /**
     * The start of a stroke: a pale, translucent three-pixel spot with a darkened two-pixel core
     * on top of it.
     */
    static void nib(GuiGraphics g, float x, float y, int color) {
        // Moves each channel 45% of the way to black and keeps the alpha, so a channel of 200
        // becomes 110.
        int shade = toward(color, 0x000000, WET_DARKER);
        // The pale spot is laid first so that the darker core lands on top of it.
        dot(g, x, y, 3, alpha(diluted(color), 0.35F));
        dot(g, x, y, 2, alpha(shade, 0.9F));
    }

    private static void stroke(GuiGraphics g, float x1, float y1, float x2, float y2,
                               int color, float weight, boolean wet) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // At least one step, so the division below never divides by zero. A zero-length stroke
        // still lays its squares at its single point.
        int steps = Math.max(1, Mth.m_14165_(Math.sqrt(dx * dx + dy * dy)));
        int core = wet ? toward(color, 0x000000, WET_DARKER) : color;
        // Passes run widest first, so each narrower, stronger pass is laid over the one before it.
        for (int pass = 0; pass < PASS_WIDTH.length; pass++) {
            int width = PASS_WIDTH[pass];
            float strength = PASS_ALPHA[pass] * weight;
            int argb;
            if (pass == 0) {
                // The wide halo uses a brightened copy of the colour.
                argb = alpha(diluted(color), strength * (wet ? WET_SPREAD : 1.0F));
            } else if (pass == PASS_WIDTH.length - 1) {
                argb = alpha(core, strength);
            } else {
                // The middle pass, slightly stronger when wet.
                argb = alpha(core, Math.min(1.0F, strength * (wet ? 1.25F : 1.0F)));
            }
            // Pass strength scales the colour's own alpha. A colour without an alpha byte, or a
            // small enough weight, gives zero here and the pass is skipped. At weight 0.01 the
            // halo gives round(255 × 0.001) = 0.
            if (argb >>> 24 == 0) {
                continue;
            }
            // Widths 3, 2 and 1 give offsets 1, 1 and 0. Odd squares centre on the point; the
            // two-pixel square covers the point and the pixel above and left of it.
            int half = width / 2;
            int dot = width;
            // The bound is inclusive, so both endpoints are laid: steps + 1 squares in all.
            for (int i = 0; i <= steps; i++) {
                float t = (float) i / steps;
                int px = Math.round(x1 + dx * t) - half;
                int py = Math.round(y1 + dy * t) - half;
                g.m_280509_(px, py, px + dot, py + dot, argb);
            }
        }
    }

    /**
     * Paints a sheet of paper centred on ({@code cx}, {@code cy}), extending {@code halfWidth}
     * and {@code halfHeight} each way: a two-layer drop shadow, the parchment, soft tonal
     * blotches, fine hairs and dark specks for grain, a shaded rim, and short nicks along all
     * four edges. The amount of texture grows with the sheet's area.
     */
    static void page(GuiGraphics g, int cx, int cy, int halfWidth, int halfHeight) {
        // The sheet spans 2 × halfWidth by 2 × halfHeight pixels.
        int x0 = cx - halfWidth;
        int x1 = cx + halfWidth;
        int y0 = cy - halfHeight;
        int y1 = cy + halfHeight;
        // Two soft shadow layers offset down and right, then the sheet itself.
        rounded(g, x0 + 1, y0 + 2, x1 + 4, y1 + 5, 0x22000000);
        rounded(g, x0 + 1, y0 + 2, x1 + 2, y1 + 3, 0x38000000);
        // Laid last so it covers both shadow layers except the strips offset below and to the
        // right.
        rounded(g, x0, y0, x1, y1, VELLUM);

        int width = x1 - x0;
        int height = y1 - y0;

        // Broad soft blotches at different sizes leave the page mottled rather than flat; each is
        // dark or pale with equal chance.
        int blobs = Math.max(6, width * height / 5000);
        for (int n = 0; n < blobs; n++) {
            // Every roll is keyed by the loop index and a fixed salt. The same sheet size gives
            // the same grain every frame, and the pattern moves with the sheet.
            int bx = x0 + 6 + (int) (unit(n, 1) * (width - 12));
            int by = y0 + 6 + (int) (unit(n, 2) * (height - 12));
            int bw = 10 + (int) (unit(n, 3) * 34);
            int bh = 6 + (int) (unit(n, 4) * 20);
            int tone = unit(n, 5) < 0.5F ? TONED : SHEEN;
            // The dark tone is laid more faintly than the pale one.
            float layerAlpha = tone == TONED ? 0.020F : 0.045F;
            // Four nested, shrinking layers build up toward the centre, making a soft blob rather
            // than a flat splotch.
            for (int s = 0; s < 4; s++) {
                // Each layer insets by an eighth of the size, so bw 40 gives 0, 5, 10 and 15. The
                // cap of half minus one keeps the smallest layer at least two pixels across.
                int sx = Math.min(bw / 2 - 1, s * bw / 8);
                int sy = Math.min(bh / 2 - 1, s * bh / 8);
                // The centre takes all four layers; at 0.045 each layer adds an alpha of 11.
                fill(g, bx - bw / 2 + sx, by - bh / 2 + sy, bx + bw / 2 - sx, by + bh / 2 - sy,
                        at(tone, layerAlpha), x0, y0, x1, y1);
            }
        }

        // Fine horizontal hairs, drawn in both tones so the grain reads as a grain, not a smudge.
        int hairs = Math.max(20, width * height / 550);
        for (int n = 0; n < hairs; n++) {
            int hx = x0 + 3 + (int) (unit(n, 11) * (width - 6));
            int hy = y0 + 3 + (int) (unit(n, 12) * (height - 6));
            int hairLen = 5 + (int) (unit(n, 13) * 24);
            // Slightly more than half the hairs are dark, but the pale tone is laid about three
            // times as opaque.
            boolean dark = unit(n, 14) < 0.55F;
            int tone = dark ? at(TONED, 0.055F) : at(SHEEN, 0.16F);
            fill(g, hx, hy, hx + hairLen, hy + 1, tone, x0, y0, x1, y1);
        }

        // Single-pixel dark specks scattered over the whole page.
        int specks = Math.max(6, width * height / 2600);
        for (int n = 0; n < specks; n++) {
            // Specks bypass the clipping fill; their 4-pixel margin is what keeps them off the
            // trimmed corners.
            int sx = x0 + 4 + (int) (unit(n, 21) * (width - 8));
            int sy = y0 + 4 + (int) (unit(n, 22) * (height - 8));
            g.m_280509_(sx, sy, sx + 1, sy + 1, at(TONED, 0.22F + unit(n, 23) * 0.15F));
        }

        // A shaded rim: concentric rings of tone fading in from the edge, inset near the corners
        // so they follow the sheet's trimmed outline.
        float[] ring = {0.30F, 0.17F, 0.10F, 0.05F, 0.025F};
        for (int i = 0; i < ring.length; i++) {
            int tone = at(TONED, ring[i]);
            // For rings 0 to 4 the insets are 2, 1, 2, 3, 4 across and 2, 2, 3, 4, 5 down. Ring 0
            // starts two pixels in to match the corners cut by rounded. Each column starts below
            // its own row, so no rim pixel is toned twice.
            int insetX = Math.max(i, 2 - i);
            int insetY = Math.max(i + 1, 2);
            g.m_280509_(x0 + insetX, y0 + i, x1 - insetX, y0 + i + 1, tone);
            g.m_280509_(x0 + insetX, y1 - i - 1, x1 - insetX, y1 - i, tone);
            g.m_280509_(x0 + i, y0 + insetY, x0 + i + 1, y1 - insetY, tone);
            g.m_280509_(x1 - i - 1, y0 + insetY, x1 - i, y1 - insetY, tone);
        }

        // Short nicks every few pixels along all four edges, drawn only where the roll allows.
        for (int x = x0 + 3; x < x1 - 3; x += 3) {
            nick(g, x, y0, true, unit(x, 31));
            nick(g, x, y1 - 1, true, unit(x, 32));
        }
        for (int y = y0 + 3; y < y1 - 3; y += 3) {
            nick(g, x0, y, false, unit(y, 33));
            nick(g, x1 - 1, y, false, unit(y, 34));
        }
    }

    /** Fills a disc of the given colour and radius, row by row. */
    static void wash(GuiGraphics g, int cx, int cy, int radius, int color) {
        for (int dy = -radius; dy <= radius; dy++) {
            // Each row spans 2 × half + 1 pixels, so radius 3 gives 7 on the middle row and 1 at
            // the top and bottom. A negative radius draws nothing.
            int half = (int) Math.round(Math.sqrt((double) radius * radius - (double) dy * dy));
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, color);
        }
    }

    /**
     * A ring of faint dots in the given colour; as {@code formed} rises from 0 to 1, five brighter
     * arcs grow from evenly spaced points around it until they close the ring.
     */
    static void field(GuiGraphics g, int cx, int cy, int radius, int color, float formed) {
        float made = Mth.m_14036_(formed, 0.0F, 1.0F);
        int hue = color & 0x00FFFFFF;
        // The colour's alpha is the dots' base opacity. at() then replaces it per dot, with grain
        // scaling it down to as little as three quarters.
        float rest = (color >>> 24 & 0xFF) / 255.0F;

        int dots = Math.max(48, Mth.m_14165_(Math.PI * 2.0 * radius));
        for (int i = 0; i < dots; i++) {
            double angle = Math.PI * 2.0 * i / dots;
            // Salting by radius gives rings of different sizes different grain.
            float grain = 0.75F + 0.25F * unit(i, radius);
            dot(g, cx + Math.cos(angle) * radius, cy + Math.sin(angle) * radius, 1,
                    at(hue, rest * grain));
        }

        // With no progress, only the dotted ring is drawn.
        if (made <= 0.0F) {
            return;
        }
        // Five arcs centred at even angles, widening with how far the ring is formed until they meet.
        final int seeds = 5;
        // reach = 2π / 5, which is 72 degrees. At made = 1 each arc spans ±36 degrees and meets
        // its neighbours.
        final double reach = Math.PI * 2.0 / seeds;
        int steps = Math.max(12, Mth.m_14165_(reach * radius));
        for (int k = 0; k < seeds; k++) {
            double middle = reach * k;
            double half = reach * 0.5 * made;
            for (int i = 0; i <= steps; i++) {
                double frac = (double) i / steps;
                double angle = middle + (frac * 2.0 - 1.0) * half;
                // Tapered ends, brightest at the arc's middle.
                float along = (float) Math.sin(Math.PI * frac);
                // Opacity is full once the sine passes 1/2.2, about 0.45, leaving short tapered
                // ends. At frac 0 and frac 1 it is zero.
                float ends = Math.min(1.0F, along * 2.2F);
                // The per-arc index offset keeps the five arcs from sharing one grain.
                float grain = 0.78F + 0.22F * unit(i + k * 7919, radius + 3);
                // Unlike the dots, arc strength ignores the colour's alpha. It runs from 0.40 up
                // toward 0.95 as made rises.
                float strength = Math.min(1.0F, (0.40F + made * 0.55F) * ends * grain);
                double x = cx + Math.cos(angle) * radius;
                double y = cy + Math.sin(angle) * radius;
                // A faint two-pixel halo under each one-pixel dot.
                dot(g, x, y, 2, at(hue, strength * 0.12F));
                dot(g, x, y, 1, at(hue, strength));
            }
        }
    }

    /** A filled rectangle with its corners trimmed by a small pixel step. */
    private static void rounded(GuiGraphics g, int x0, int y0, int x1, int y1, int color) {
        // Sized for at least 4 by 4. Each corner loses three pixels: the outermost one and its
        // neighbour along each edge.
        g.m_280509_(x0 + 2, y0, x1 - 2, y1, color);
        g.m_280509_(x0, y0 + 2, x0 + 2, y1 - 2, color);
        g.m_280509_(x1 - 2, y0 + 2, x1, y1 - 2, color);
        g.m_280509_(x0 + 1, y0 + 1, x0 + 2, y0 + 2, color);
        g.m_280509_(x1 - 2, y0 + 1, x1 - 1, y0 + 2, color);
        g.m_280509_(x0 + 1, y1 - 2, x0 + 2, y1 - 1, color);
        g.m_280509_(x1 - 2, y1 - 2, x1 - 1, y1 - 1, color);
    }

    /** One edge nick: a short dark mark along the edge, skipped for most rolls. */
    private static void nick(GuiGraphics g, int x, int y, boolean along, float roll) {
        if (roll > 0.35F) {
            return;
        }
        // Only rolls up to 0.35 reach here, so a nick is 1 to 3 pixels long with alpha 0.25 to
        // 0.60. Shorter nicks are fainter.
        int len = 1 + (int) (roll * 6);
        int tone = at(TONED, 0.25F + roll);
        if (along) {
            g.m_280509_(x, y, x + len, y + 1, tone);
        } else {
            g.m_280509_(x, y, x + 1, y + len, tone);
        }
    }

    /**
     * A rectangle clipped to two pixels inside the given bounds, so no mark crosses the sheet's
     * trimmed corners.
     */
    private static void fill(GuiGraphics g, int x0, int y0, int x1, int y1, int color,
                             int minX, int minY, int maxX, int maxY) {
        int ax = Math.max(x0, minX + 2);
        int ay = Math.max(y0, minY + 2);
        int bx = Math.min(x1, maxX - 2);
        int by = Math.min(y1, maxY - 2);
        // Clipping can leave the rectangle empty, and then nothing is drawn.
        if (ax < bx && ay < by) {
            g.m_280509_(ax, ay, bx, by, color);
        }
    }

    /** A deterministic value in [0, 1) from an index and a salt, for repeatable texture noise. */
    private static float unit(int index, int salt) {
        // The products wrap, as Java int arithmetic does. Any index, including a negative one,
        // yields a value.
        int h = index * 0x27D4EB2D ^ salt * 0x165667B1;
        h ^= h >>> 15;
        h *= 0x85EBCA6B;
        h ^= h >>> 13;
        h *= 0xC2B2AE35;
        h ^= h >>> 16;
        // The top 24 bits are divided by 2^24. The largest result is 16,777,215 / 16,777,216, so 1
        // is never returned.
        return (h >>> 8) / 16_777_216.0F;
    }

    /** The same hue brightened: dark colours are scaled up, keeping their proportions. */
    private static int diluted(int color) {
        // Scale dark inks up until their brightest channel reaches 112; paler inks stay as they are.
        int r = color >> 16 & 0xFF;
        int g = color >> 8 & 0xFF;
        int b = color & 0xFF;
        // The floor of 1 avoids dividing by zero; pure black stays black because every channel is
        // 0.
        int top = Math.max(1, Math.max(r, Math.max(g, b)));
        // For example, (40, 20, 10) has lift 2.8 and becomes (112, 56, 28).
        float lift = (float) 112 / top;
        if (lift < 1.0F) {
            lift = 1.0F;            // a pale ink needs no dimming, only no further lift
        }
        int nr = Math.min(255, Math.round(r * lift));
        int ng = Math.min(255, Math.round(g * lift));
        int nb = Math.min(255, Math.round(b * lift));
        return color & 0xFF000000 | (nr << 16) | (ng << 8) | nb;
    }

    /** An rgb colour with the given alpha fraction. */
    private static int at(int rgb, float alpha) {
        // Sets the alpha outright and discards any alpha in rgb; 0.22 gives round(56.1) = 56.
        int a = Mth.m_14045_(Math.round(255.0F * alpha), 0, 255);
        return a << 24 | (rgb & 0x00FFFFFF);
    }

    /** A square mark of side {@code size}, centred on ({@code x}, {@code y}). */
    private static void dot(GuiGraphics g, double x, double y, int size, int color) {
        // Size 1 centres on the rounded point; size 2 covers it and the pixel above and to the
        // left.
        int px = (int) Math.round(x) - size / 2;
        int py = (int) Math.round(y) - size / 2;
        g.m_280509_(px, py, px + size, py + size, color);
    }

    private static int alpha(int color, float scale) {
        // Scales the colour's existing alpha instead of replacing it, so 0xFF at 0.42 gives 107.
        int was = color >>> 24 & 0xFF;
        int now = Mth.m_14045_(Math.round(was * scale), 0, 255);
        return now << 24 | (color & 0x00FFFFFF);
    }

    /**
     * Keeps the alpha of argb; only the target's rgb channels are used.
     */
    private static int toward(int argb, int rgb, float fraction) {
        int r = Math.round(mix(argb >> 16 & 0xFF, rgb >> 16 & 0xFF, fraction));
        int g = Math.round(mix(argb >> 8 & 0xFF, rgb >> 8 & 0xFF, fraction));
        int b = Math.round(mix(argb & 0xFF, rgb & 0xFF, fraction));
        return argb & 0xFF000000 | (r << 16) | (g << 8) | b;
    }

    private static float mix(int from, int to, float fraction) {
        return from + (to - from) * fraction;
    }

}
