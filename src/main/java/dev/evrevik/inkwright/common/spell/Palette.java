/*
 * Converts each verb's colour from sRGB to CIE Lab and measures pairwise Euclidean (CIE76)
 * distance. enforceVerbs gathers the verbs from the glyph registry and compares every unordered
 * pair once. It logs and collects each pair under FLOOR and tracks the closest pair seen. It then
 * throws if any pair clashed, and otherwise logs the closest pair.
 */
package dev.evrevik.inkwright.common.spell;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.glyph.Glyph;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.ResourceLocation;

import org.slf4j.Logger;

/**
 * Checks that the verbs' colours sit far enough apart to be told apart, by CIE76 distance in Lab.
 */
public final class Palette {

    private Palette() {}

    /**
     * Only the low 24 bits are read, so alpha never affects distance; channels are linearized,
     * turned into XYZ and divided by the D65 white point.
     */
    private static double[] lab(int argb) {
        double r = linear(((argb >> 16) & 0xFF) / 255.0);
        double g = linear(((argb >> 8) & 0xFF) / 255.0);
        double b = linear((argb & 0xFF) / 255.0);

        double x = f((r * 0.4124564 + g * 0.3575761 + b * 0.1804375) / 0.95047);
        double y = f((r * 0.2126729 + g * 0.7151522 + b * 0.0721750));
        double z = f((r * 0.0193339 + g * 0.1191920 + b * 0.9503041) / 1.08883);

        // Pure white gives linear 1 per channel, so x, y and z each come to f(1) = 1, yielding L =
        // 100, a = 0, b = 0.
        return new double[]{116.0 * y - 16.0, 500.0 * (x - y), 200.0 * (y - z)};
    }

    /**
     * Removes the sRGB transfer curve, with a straight segment at or below 0.04045.
     */
    private static double linear(double c) {
        return c <= 0.04045 ? c / 12.92 : Math.pow((c + 0.055) / 1.055, 2.4);
    }

    /**
     * Cube root above the threshold and a linear segment below it, as Lab defines.
     */
    private static double f(double t) {
        return t > 0.008856 ? Math.cbrt(t) : 7.787 * t + 16.0 / 116.0;
    }

    /** The least distance two verbs' colours may sit apart. */
    public static final double FLOOR = 30.0;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Throws when any two verbs' colours sit closer than {@link #FLOOR}, logging each such pair. */
    public static void enforceVerbs() {
        List<Verb> verbs = new ArrayList<>();
        for (Glyph g : ModGlyphs.REGISTRY.get()) if (g instanceof Verb v) verbs.add(v);

        List<String> clashes = new ArrayList<>();
        // Starting at MAX_VALUE makes the first pair the worst; with fewer than two verbs nothing
        // is compared and worstPair stays empty.
        double worstSeen = Double.MAX_VALUE;
        String worstPair = "";

        for (int i = 0; i < verbs.size(); i++) {
            // Starting j at i + 1 compares each unordered pair once and never a verb with itself.
            for (int j = i + 1; j < verbs.size(); j++) {
                double d = distance(verbs.get(i).colour(), verbs.get(j).colour());
                String who = "%s/%s at %.1f".formatted(name(verbs.get(i)), name(verbs.get(j)), d);
                if (d < worstSeen) { worstSeen = d; worstPair = who; }
                if (d < FLOOR) {
                    clashes.add(who);
                    LOGGER.error("Inkwright: two verbs are too alike to read: {}", who);
                }
            }
        }

        // Every clash is already logged, so one failing run reports all offending pairs together.
        if (!clashes.isEmpty()) {
            throw new IllegalStateException(
                    "Inkwright: " + clashes.size() + " pair(s) of verbs sit closer than " + FLOOR
                            + " dE and cannot be told apart on a circle. Move one of each pair in ModGlyphs. "
                            + clashes);
        }

        LOGGER.info("Inkwright: {} verbs, worst pair {} against a floor of {}.",
                verbs.size(), worstPair, FLOOR);
    }

    private static String name(Verb v) {
        ResourceLocation key = ModGlyphs.REGISTRY.get().getKey(v);
        return key == null ? "?" : key.m_135815_();
    }

    /** CIE76 distance between two colours in Lab. */
    public static double distance(int argbA, int argbB) {
        double[] a = lab(argbA);
        double[] b = lab(argbB);
        return Math.sqrt((a[0] - b[0]) * (a[0] - b[0]) + (a[1] - b[1]) * (a[1] - b[1]) + (a[2] - b[2]) * (a[2] - b[2]));
    }
}
