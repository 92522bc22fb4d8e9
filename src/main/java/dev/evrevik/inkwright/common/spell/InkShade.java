package dev.evrevik.inkwright.common.spell;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

/**
 * Ink shade — how a surface takes a figure's ink.
 *
 * <p>A shaded colour keeps its own body and is pulled toward the ink: the hue
 * by at most {@link #HUE_REACH} degrees, saturation and value by a fraction of
 * the gap. Grey inks and grey surfaces are handled on their own.
 */
public final class InkShade {

    /** Max hue pull toward the ink, in degrees. */
    public static final float HUE_REACH = 40f;
    /** Fraction of the gap to the ink's saturation/value a shaded colour takes. */
    public static final float SAT_PULL = 0.25f;
    public static final float VALUE_PULL = 0.35f;
    /** Share of the ink's saturation a grey surface takes on. */
    public static final float WASH = 0.14f;
    public static final float VALUE_LEND = 0.18f;
    /** Below this saturation a colour counts as grey. */
    public static final float GREY = 0.08f;

    /** How the cast's flags deepen, lighten and turn the ink. */
    public static final float AMPLIFY_SAT = 0.25f;
    public static final float AMPLIFY_VALUE = 0.12f;
    public static final float EXTEND_VALUE = 0.25f;
    public static final float EXTEND_SAT = 0.30f;
    public static final float SPLIT_HUE = 18f;

    private InkShade() {}

    /**
     * Pull {@code rgb} toward {@code ink}. A black {@code ink} leaves
     * {@code rgb} untouched.
     */
    public static int shade(int rgb, int ink) {
        // Only the low 24 bits of ink are tested. The early return keeps rgb whole, while every
        // other path returns 24 bits.
        if ((ink & 0xFFFFFF) == 0) return rgb;

        float[] c = hsv(rgb);
        float[] k = hsv(ink);

        // A grey ink carries no hue: keep the surface's colour and pull only its value.
        if (k[1] < 0.08f) {
            // A grey ink is one under 0.08 saturation. Surface value 0.4 under ink value 1.0
            // becomes 0.61, kept within 0.15..1.
            float val = c[2] + (k[2] - c[2]) * VALUE_PULL;
            return rgbOf(c[0], c[1], Math.max(0.15f, Math.min(1, val)));
        }

        // A grey surface has no hue of its own: it takes the ink's hue, a wash of
        // its saturation and a little of its value.
        if (c[1] < 0.08f) {
            // Ink saturation 1 gives a grey surface 0.14 saturation.
            float washed = c[2] + (k[2] - c[2]) * VALUE_LEND;
            return rgbOf(k[0], Math.min(1, c[1] + WASH * k[1]), Math.max(0.15f, Math.min(1, washed)));
        }

        // Hue: the shortest way round the wheel, clamped to the reach.
        float delta = k[0] - c[0];

        // Surface 350 and ink 10 give delta 20, not -340.
        if (delta > 180) delta -= 360;
        else if (delta < -180) delta += 360;

        // Delta 20 pulls about 17.8, delta 90 pulls 20, and delta 180 pulls none, so opposite hues
        // never move.
        float reach = Math.max(-HUE_REACH, Math.min(HUE_REACH, delta))
                * (1 - Math.abs(delta) / 180f); // the further apart, the weaker the pull

        // The hue may leave 0..360; rgbOf wraps it.
        float hue = c[0] + reach;
        float sat = c[1] + (k[1] - c[1]) * SAT_PULL;
        float val = c[2] + (k[2] - c[2]) * VALUE_PULL;

        return rgbOf(hue, Math.max(0, Math.min(1, sat)), Math.max(0.15f, Math.min(1, val)));
    }

    /**
     * The ink's hue and saturation, with the brighter of the two values. A
     * black {@code ink} leaves {@code base} as it is.
     */
    public static int own(int base, int ink) {
        // The alpha byte is dropped on both paths.
        if ((ink & 0xFFFFFF) == 0) return base & 0xFFFFFF;

        float[] c = hsv(base);
        float[] k = hsv(ink);
        return rgbOf(k[0], k[1], Math.max(k[2], c[2]));
    }

    /**
     * The ink as the cast's flags change it: 0x20 deepens and brightens it,
     * 0x40 brightens and pales it, 0x80 turns its hue by {@link #SPLIT_HUE}.
     */
    public static int tempered(int ink, int flags) {
        int rgb = ink & 0xFFFFFF;
        // Without 0x20, 0x40 or 0x80 the ink comes back unchanged, and other bits are ignored.
        // With both set, paling follows deepening.
        if (rgb == 0 || (flags & 0xE0) == 0) return rgb;

        float[] k = hsv(rgb);
        float hue = k[0];
        float sat = k[1];
        float val = k[2];

        if ((flags & 0x20) != 0) {
            sat = Math.min(1, sat + (1 - sat) * AMPLIFY_SAT);
            val = Math.min(1, val + (1 - val) * AMPLIFY_VALUE);
        }
        if ((flags & 0x40) != 0) {
            val = Math.min(1, val + (1 - val) * EXTEND_VALUE);
            sat *= (1 - EXTEND_SAT);
        }
        if ((flags & 0x80) != 0) hue += SPLIT_HUE;

        return rgbOf(hue, Math.max(0, Math.min(1, sat)), Math.max(0, Math.min(1, val)));
    }

    /**
     * Hue comes out in 0..360, while saturation and value stay in 0..1. Any grey gets hue 0 and
     * alpha is ignored.
     */
    static float[] hsv(int rgb) {
        float r = ((rgb >> 16) & 0xFF) / 255f;
        float g = ((rgb >> 8) & 0xFF) / 255f;
        float b = (rgb & 0xFF) / 255f;
        float max = Math.max(r, Math.max(g, b));
        float min = Math.min(r, Math.min(g, b));
        float d = max - min;

        float hue;
        if (d < 1e-6f) hue = 0;
        else if (max == r) hue = 60 * (((g - b) / d) % 6);
        else if (max == g) hue = 60 * ((b - r) / d + 2);
        else hue = 60 * ((r - g) / d + 4);

        if (hue < 0) hue += 360;
        return new float[] { hue, max < 1e-6f ? 0 : d / max, max };
    }

    static int rgbOf(float hue, float sat, float val) {
        // The double modulo also wraps negatives: -30 becomes 330.
        float h = ((hue % 360) + 360) % 360 / 60f;
        int i = (int) Math.floor(h);
        float f = h - i;
        float p = val * (1 - sat);
        float q = val * (1 - sat * f);
        float t = val * (1 - sat * (1 - f));
        float r, g, b;

        // If rounding leaves h at exactly 6, i % 6 sends it to case 0, the same as hue 0.
        switch (i % 6) {
            case 0 -> { r = val; g = t; b = p; }
            case 1 -> { r = q; g = val; b = p; }
            case 2 -> { r = p; g = val; b = t; }
            case 3 -> { r = p; g = q; b = val; }
            case 4 -> { r = t; g = p; b = val; }
            default -> { r = val; g = p; b = q; }
        }
        return Math.round(r * 255) << 16 | Math.round(g * 255) << 8 | Math.round(b * 255);
    }

    /** The catalogue figure's look over its verb's colour, or {@code null}
     *  when the id is empty or names no figure. */
    @Nullable
    public static FigureInk.Look lookOf(@Nullable String figureId) {
        // Ids resolve in the "inkwright" namespace, and one that ResourceLocation rejects throws
        // instead of returning null.
        if (figureId == null || figureId.isEmpty()) return null;
        Spell figure = ModSpells.all().get(new ResourceLocation("inkwright", figureId));
        return figure == null ? null : FigureInk.of(figure, figure.verb().colour());
    }

    /** A figure's ink as a bare rgb; 0 when the id is empty or names no figure. */
    public static int inkOf(@Nullable String figureId) {
        if (figureId == null || figureId.isEmpty()) return 0;
        Spell figure = ModSpells.all().get(new ResourceLocation("inkwright", figureId));
        // A missing figure returns 0, the same value shade and own read as black ink that leaves
        // the colour untouched.
        return figure == null ? 0 : FigureInk.of(figure, figure.verb().colour()).color() & 0xFFFFFF;
    }

}
