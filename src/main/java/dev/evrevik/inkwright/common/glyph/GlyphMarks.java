/*
 * Holds a fixed table of vector shapes, one list of strokes per glyph path, built once when the
 * class loads and never changed. The shapes are lines, circles and arcs in coordinates centred
 * near the origin, plus one generated spiral. mark looks up one glyph and allows a missing entry,
 * isDrawable builds on it, and all hands out the whole table.
 */
package dev.evrevik.inkwright.common.glyph;

import java.util.List;
import java.util.Map;

/** Stroke marks for each glyph, keyed by glyph path. */
public final class GlyphMarks {
    private GlyphMarks() {}

    /**
     * Radius of the small circles that act as dots in several marks.
     */
    private static final float DOT = 0.09f;

    /**
     * Map.ofEntries gives an unmodifiable map and fails at class load on a duplicate key or a
     * null, so each glyph path must appear once.
     */
    private static final Map<String, List<Stroke>> MARKS = Map.ofEntries(
            // ── Bearings.
            Map.entry("bearing_self", List.of(Stroke.circle(0, 0, 0.72f), spiral(0, 0, 0.34f, 0.06f, 2.5f))),
            Map.entry("bearing_touch", List.of(Stroke.polyline(-0.62f, -0.55f, 0, 0.45f, 0.62f, -0.55f))),
            Map.entry("bearing_bolt", List.of(
                    Stroke.polyline(0, 0.8f, 0, -0.8f), Stroke.polyline(-0.34f, -0.3f, 0, -0.8f, 0.34f, -0.3f))),
            Map.entry("bearing_ray", List.of(
                    Stroke.polyline(0, 0.78f, 0, -0.78f), Stroke.polyline(-0.2f, 0.72f, -0.58f, -0.66f),
                    Stroke.polyline(0.2f, 0.72f, 0.58f, -0.66f))),
            Map.entry("bearing_zone", List.of(Stroke.circle(0, 0, 0.78f))),
            Map.entry("bearing_sigil", List.of(
                    Stroke.polyline(-0.58f, -0.58f, 0.58f, -0.58f, 0.58f, 0.58f, -0.58f, 0.58f, -0.58f, -0.58f),
                    Stroke.circle(-0.58f, -0.58f, DOT), Stroke.circle(0.58f, -0.58f, DOT),
                    Stroke.circle(0.58f, 0.58f, DOT), Stroke.circle(-0.58f, 0.58f, DOT))),
            // ── Verbs.
            Map.entry("verb_kindle", List.of(
                    Stroke.polyline(-0.7f, 0.62f, 0, -0.76f, 0.7f, 0.62f),
                    Stroke.polyline(0.7f, 0.62f, 0.22f, 0.62f, 0, 0.18f, -0.22f, 0.62f, -0.7f, 0.62f))),
            Map.entry("verb_sever", List.of(
                    Stroke.polyline(-0.78f, 0.3f, 0.78f, 0.3f), Stroke.polyline(0.52f, -0.62f, -0.44f, 0.74f))),
            Map.entry("verb_bind", List.of(Stroke.circle(-0.3f, 0, 0.52f), Stroke.circle(0.3f, 0, 0.52f))),
            Map.entry("verb_mend", List.of(
                    Stroke.polyline(-0.82f, 0, -0.22f, 0), Stroke.polyline(0.22f, 0, 0.82f, 0),
                    Stroke.polyline(-0.26f, -0.42f, 0.26f, 0.42f), Stroke.polyline(-0.26f, 0.42f, 0.26f, -0.42f))),
            Map.entry("verb_move", List.of(
                    Stroke.arc(0, 0.1f, 0.72f, 205, 130),
                    Stroke.polyline(-0.4f, -0.52f, -0.68f, -0.2f, -0.32f, -0.02f),
                    Stroke.polyline(0.4f, -0.52f, 0.68f, -0.2f, 0.32f, -0.02f))),
            Map.entry("verb_reveal", List.of(
                    Stroke.circle(0, 0.52f, DOT), Stroke.arc(0, 0.52f, 0.42f, 200, 140),
                    Stroke.arc(0, 0.52f, 0.7f, 200, 140), Stroke.arc(0, 0.52f, 0.98f, 200, 140))),
            Map.entry("verb_ward", List.of(
                    Stroke.polyline(-0.76f, 0.52f, 0.76f, 0.52f), Stroke.arc(0, 0.52f, 0.76f, 180, 180))),
            Map.entry("verb_unmake", List.of(
                    Stroke.circle(0, 0, 0.7f), Stroke.polyline(-0.62f, 0.62f, 0.62f, -0.62f))),
            // ── Tempers.
            Map.entry("temper_amplify", List.of(
                    Stroke.polyline(-0.6f, 0.34f, 0, -0.26f, 0.6f, 0.34f),
                    Stroke.polyline(-0.6f, 0.78f, 0, 0.18f, 0.6f, 0.78f))),
            Map.entry("temper_extend", List.of(
                    Stroke.polyline(-0.82f, 0, 0.82f, 0), Stroke.polyline(-0.46f, -0.3f, -0.46f, 0.3f),
                    Stroke.polyline(0, -0.3f, 0, 0.3f), Stroke.polyline(0.46f, -0.3f, 0.46f, 0.3f))),
            Map.entry("temper_split", List.of(
                    Stroke.polyline(-0.78f, 0, 0, 0, 0.72f, -0.54f), Stroke.polyline(0, 0, 0.72f, 0.54f))),
            Map.entry("temper_delay", List.of(
                    Stroke.circle(0, 0, 0.72f), Stroke.polyline(0, -0.72f, 0, 0, 0.72f, 0),
                    Stroke.arc(0, 0, 0.36f, 270, 90))),
            Map.entry("temper_chain", List.of(
                    Stroke.circle(-0.52f, 0, 0.34f), Stroke.circle(0, 0, 0.34f), Stroke.circle(0.52f, 0, 0.34f))),
            Map.entry("temper_quiet", List.of(
                    Stroke.arc(0.1f, 0, 0.74f, 55, 250), Stroke.circle(0.1f, 0, DOT))),
            // ── Provisos.
            Map.entry("proviso_nightbound", List.of(
                    Stroke.arc(0, 0, 0.8f, 95, 170), Stroke.arc(0.34f, 0, 0.7f, 110, 140), Stroke.circle(0.52f, 0, DOT))),
            Map.entry("proviso_lastbreath", List.of(
                    Stroke.polyline(-0.74f, -0.66f, 0, 0.72f, 0.74f, -0.66f, -0.74f, -0.66f),
                    Stroke.polyline(-0.3f, 0.16f, 0.3f, 0.16f))),
            Map.entry("proviso_rainfed", List.of(
                    Stroke.polyline(-0.55f, -0.62f, -0.55f, -0.1f), Stroke.polyline(0, -0.3f, 0, 0.3f),
                    Stroke.polyline(0.55f, 0.06f, 0.55f, 0.62f))),
            Map.entry("proviso_openair", List.of(
                    Stroke.arc(0, 0.3f, 0.85f, 195, 150))));

    /** All marks, keyed by glyph path. */
    public static Map<String, List<Stroke>> all() {
        // Returns the same unmodifiable map on every call, so callers cannot change the table.
        return MARKS;
    }

    public static List<Stroke> mark(String glyphPath) {
        // A null path and a path with no entry both give an empty list, not null.
        return glyphPath == null ? List.of() : MARKS.getOrDefault(glyphPath, List.of());
    }

    public static boolean isDrawable(String glyphPath) {
        // True only when the path has at least one stroke.
        return !mark(glyphPath).isEmpty();
    }

    /**
     * Approximates a spiral as one polyline whose radius moves linearly from 'from' to 'to' while
     * the angle sweeps 360·turns degrees from zero.
     */
    private static Stroke spiral(float cx, float cy, float from, float to, float turns) {
        // About 16 segments per turn, with a floor of 12: 2.5 turns gives 40 segments, 41 points
        // and 82 floats, while 0.5 turns rounds to 8 and is raised to 12.
        int steps = Math.max(12, Math.round(turns * 16));
        float[] xy = new float[(steps + 1) * 2];
        for (int i = 0; i <= steps; i++) {
            // t runs from 0 to 1 inclusive, so both the start and end radius are emitted.
            float t = (float) i / steps;
            float radius = from + (to - from) * t;
            // For the self bearing the angle reaches 900 degrees, so the spiral ends on the
            // opposite side from where it began, at radius 0.06.
            double a = Math.toRadians(360.0 * turns * t);
            xy[i * 2] = cx + radius * (float) Math.cos(a);
            // Points are stored interleaved as x, y pairs in the array passed to Stroke.polyline.
            xy[i * 2 + 1] = cy + radius * (float) Math.sin(a);
        }
        return Stroke.polyline(xy);
    }
}
