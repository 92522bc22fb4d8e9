/*
 * Matches a drawn mark, a list of strokes, against candidate templates keyed by any subject type
 * and picks the best one. Only candidates with the same stroke count are scored. Both sides are
 * normalised by canonical, the drawn side is tried at seven tilts, each stroke pair is scored by
 * StrokeMatcher, and the pairs are combined by guide length. A candidate is eligible when its best
 * accuracy reaches a floor that rises for one- and two-stroke candidates and that caller relief
 * can lower. The top eligible candidate is confident when no other reading comes within MARGIN of
 * it.
 */
package dev.evrevik.inkwright.common.glyph;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

public final class Recognition {

    /**
     * Base acceptance accuracy for a candidate of three or more strokes.
     */
    public static final float FLOOR = 0.30F;
    /**
     * A winner is confident only when it beats every other reading, eligible or not, by at least
     * this much.
     */
    private static final float MARGIN = 0.06F;
    /**
     * Added to the floor for each stroke short of three: a one-stroke candidate needs 0.30 + 0.20
     * = 0.50 and a two-stroke one needs 0.40.
     */
    private static final float SIMPLICITY_STEP = 0.10F;
    /**
     * Upper bound on how far a caller's relief can lower one candidate's floor.
     */
    private static final float MAXIMUM_RELIEF = 0.08F;

    private Recognition() {
    }

    /**
     * subject is null when nothing was accepted; score may then still hold the best ineligible
     * reading, or be null when there was no input or no candidate had the drawn stroke count.
     */
    public record Match<T>(T subject, StrokeMatcher.Score score, boolean confident) {
        public boolean recognised() {
            return subject != null;
        }
    }

    /**
     * eligible records whether this candidate's accuracy reached its own floor, after simplicity
     * and relief.
     */
    private record Reading<T>(T subject, StrokeMatcher.Score score, boolean eligible) {
    }

    public static <T> Match<T> identify(List<Stroke> drawn, Map<T, List<Stroke>> candidates) {
        return identify(drawn, candidates, null);
    }

    /**
     * relief may be null; it is asked once per scored candidate and its answer is limited by
     * reliefFor.
     */
    public static <T> Match<T> identify(List<Stroke> drawn, Map<T, List<Stroke>> candidates,
                                        Function<T, Float> relief) {
        if (drawn == null || drawn.isEmpty() || candidates == null || candidates.isEmpty()) {
            // Empty input yields no subject and no score.
            return new Match<>(null, null, false);
        }
        List<Reading<T>> readings = new ArrayList<>(candidates.size());
        for (Map.Entry<T, List<Stroke>> entry : candidates.entrySet()) {
            List<Stroke> sigil = entry.getValue();
            // Strokes are paired by index, so a candidate with a different stroke count can never
            // be compared.
            if (sigil == null || sigil.size() != drawn.size()) {
                continue;
            }
            StrokeMatcher.Score score = scoreAgainst(drawn, sigil);
            float simplicity = sigil.size() >= 3 ? 0F : (3 - sigil.size()) * SIMPLICITY_STEP;
            float floor = FLOOR + simplicity - reliefFor(relief, entry.getKey());
            readings.add(new Reading<>(entry.getKey(), score, score.accuracy() >= floor));
        }
        Reading<T> winner = null;
        Reading<T> topAny = null;
        // Strict comparisons keep the earlier reading, in map iteration order, when accuracies
        // tie.
        for (Reading<T> reading : readings) {
            if (topAny == null || reading.score().accuracy() > topAny.score().accuracy()) {
                topAny = reading;
            }
            if (reading.eligible() && (winner == null
                    || reading.score().accuracy() > winner.score().accuracy())) {
                winner = reading;
            }
        }
        if (winner == null) {
            // The best score is still reported, so callers can see how close an unaccepted mark
            // came.
            return new Match<>(null, topAny == null ? null : topAny.score(), false);
        }
        // -1 marks "no other reading". Ineligible readings count too, because the loop skips only
        // the winner.
        float runnerUp = -1F;
        for (Reading<T> reading : readings) {
            if (reading != winner) {
                runnerUp = Math.max(runnerUp, reading.score().accuracy());
            }
        }
        // Example: winner 0.72 and runner-up 0.68 differ by 0.04 < 0.06, so the match is not
        // confident; a lone candidate is always confident.
        boolean confident = runnerUp < 0F
                || winner.score().accuracy() - runnerUp >= MARGIN;
        return new Match<>(winner.subject(), winner.score(), confident);
    }

    /**
     * Null function, null, NaN or non-positive answers give no relief; larger answers are capped,
     * so asking 0.20 lowers the floor by 0.08.
     */
    private static <T> float reliefFor(Function<T, Float> relief, T subject) {
        if (relief == null) {
            return 0F;
        }
        Float asked = relief.apply(subject);
        if (asked == null || Float.isNaN(asked) || asked <= 0F) {
            return 0F;
        }
        return Math.min(MAXIMUM_RELIEF, asked);
    }

    /**
     * Rotations in degrees applied to the drawn mark, from upright outward in 8-degree steps to
     * ±24. Upright is tried first, so it wins ties.
     */
    private static final float[] TILTS = {0F, -8F, 8F, -16F, 16F, -24F, 24F};

    /**
     * Requires drawn to have at least as many strokes as sigil, since strokes are paired by index.
     * After canonical both marks are centred on their bounding boxes, so rotate turns the hand
     * about its own centre. The best combined score over all tilts is returned; it is never null
     * because TILTS is non-empty.
     */
    public static StrokeMatcher.Score scoreAgainst(List<Stroke> drawn, List<Stroke> sigil) {
        List<Stroke> guide = canonical(sigil);
        List<Stroke> hand = canonical(drawn);

        StrokeMatcher.Score best = null;
        for (float tilt : TILTS) {
            List<Stroke> tried = tilt == 0F ? hand : rotate(hand, tilt);
            List<StrokeMatcher.Score> scores = new ArrayList<>(guide.size());
            for (int i = 0; i < guide.size(); i++) {
                scores.add(StrokeMatcher.match(guide.get(i), tried.get(i)));
            }
            StrokeMatcher.Score score = StrokeMatcher.combine(guide, scores);
            if (best == null || score.accuracy() > best.accuracy()) {
                best = score;
            }
        }
        return best;
    }

    /**
     * Runs the same tilt search as scoreAgainst but returns the per-stroke scores of the winning
     * tilt. It returns an empty list for empty input or unequal stroke counts.
     */
    public static List<StrokeMatcher.Score> scoreEach(List<Stroke> drawn, List<Stroke> sigil) {
        if (drawn == null || sigil == null || drawn.isEmpty() || drawn.size() != sigil.size()) {
            return Collections.emptyList();
        }
        List<Stroke> guide = canonical(sigil);
        List<Stroke> hand = canonical(drawn);
        List<StrokeMatcher.Score> best = null;
        float bestAccuracy = -1F;
        for (float tilt : TILTS) {
            List<Stroke> tried = tilt == 0F ? hand : rotate(hand, tilt);
            List<StrokeMatcher.Score> scores = new ArrayList<>(guide.size());
            for (int i = 0; i < guide.size(); i++) {
                scores.add(StrokeMatcher.match(guide.get(i), tried.get(i)));
            }
            float accuracy = StrokeMatcher.combine(guide, scores).accuracy();
            if (best == null || accuracy > bestAccuracy) {
                best = scores;
                bestAccuracy = accuracy;
            }
        }
        return best;
    }

    /**
     * The floor identify uses without relief: floorFor(1) = 0.50, floorFor(2) = 0.40, and 0.30
     * from three strokes on.
     */
    public static float floorFor(int strokes) {
        return FLOOR + (strokes >= 3 ? 0F : (3 - strokes) * SIMPLICITY_STEP);
    }

    /**
     * Scores the drawn mark's last stroke against every sigil stroke, so index i holds its
     * accuracy against guide stroke i. The earlier strokes are placed on the sigil's earlier
     * strokes by keptOnto, the tilt is chosen by how well those kept strokes fit, and the last
     * stroke at that tilt is then compared with each canonical guide stroke. It returns an empty
     * array for empty input or unequal counts.
     */
    public static float[] lastAgainstEach(List<Stroke> drawn, List<Stroke> sigil) {
        if (drawn == null || sigil == null || drawn.isEmpty() || drawn.size() != sigil.size()) {
            return new float[0];
        }
        int n = sigil.size();
        int keep = n - 1;

        List<Stroke> guide = canonical(sigil);
        // With one stroke nothing is left to anchor on, so guideKept falls back to that single
        // stroke and the tilt is judged by the last stroke itself.
        List<Stroke> hand = n > 1 ? keptOnto(drawn, sigil, keep) : canonical(drawn);
        List<Stroke> guideKept = guide.subList(0, Math.max(1, keep));

        float bestAccuracy = -1F;
        Stroke bestLine = null;
        for (float tilt : TILTS) {
            List<Stroke> tried = tilt == 0F ? hand : rotate(hand, tilt);
            List<StrokeMatcher.Score> scores = new ArrayList<>(guideKept.size());
            for (int i = 0; i < guideKept.size(); i++) {
                scores.add(StrokeMatcher.match(guideKept.get(i), tried.get(i)));
            }
            float accuracy = StrokeMatcher.combine(guideKept, scores).accuracy();
            if (bestLine == null || accuracy > bestAccuracy) {
                bestAccuracy = accuracy;
                // rotate turns the whole list, so the last stroke moves with the tilt chosen from
                // the kept strokes.
                bestLine = tried.get(n - 1);
            }
        }

        float[] against = new float[n];
        for (int i = 0; i < n; i++) {
            against[i] = StrokeMatcher.match(guide.get(i), bestLine).accuracy();
        }
        return against;
    }

    /**
     * Brings drawn into the frame canonical(sigil) uses, fitted only on the first keep strokes.
     * The last stroke therefore does not shift the frame, as it would in canonical(drawn), and its
     * placement is judged relative to the strokes before it. It falls back to canonical(drawn)
     * when any summary has no points.
     */
    private static List<Stroke> keptOnto(List<Stroke> drawn, List<Stroke> sigil, int keep) {
        float[] guideAll = box(sigil, sigil.size());
        float[] guideKept = spread(sigil, keep);
        float[] handKept = spread(drawn, keep);
        if (guideAll == null || guideKept == null || handKept == null) {
            return canonical(drawn);
        }

        float guideExtent = Math.max(guideAll[2] - guideAll[0], guideAll[3] - guideAll[1]);
        // Same 1.6 / extent rule as canonical, so the result lines up with canonical(sigil).
        float canonicalScale = guideExtent <= 1e-4F ? 1F : 1.6F / guideExtent;
        // The ratio of RMS spreads matches the hand's kept size to the guide's; a near-zero spread
        // leaves the fit at 1.
        float fit = handKept[2] <= 1e-4F || guideKept[2] <= 1e-4F
                ? 1F : guideKept[2] / handKept[2];
        float scale = fit * canonicalScale;
        float handCx = handKept[0];
        float handCy = handKept[1];
        float keptCx = guideKept[0];
        float keptCy = guideKept[1];
        float allCx = (guideAll[0] + guideAll[2]) * 0.5F;
        float allCy = (guideAll[1] + guideAll[3]) * 0.5F;
        // The hand's kept centroid is moved onto the guide's kept centroid in canonical space.
        // Example: guide box 0..10 gives centre (5,5) and canonicalScale 0.16. With guide centroid
        // (2,5) of spread 2 and hand centroid (102,50) of spread 4, scale is 0.08 and dx = -0.48 -
        // 8.16 = -8.64, so x 102 maps to -0.48, the guide's value.
        float dx = (keptCx - allCx) * canonicalScale - handCx * scale;
        float dy = (keptCy - allCy) * canonicalScale - handCy * scale;

        List<Stroke> out = new ArrayList<>(drawn.size());
        for (Stroke stroke : drawn) {
            out.add(stroke.transformed(scale, dx, dy));
        }
        return out;
    }

    /**
     * Returns {centroid x, centroid y, RMS distance from centroid} of the first count strokes,
     * each resampled to 16 points (a zero-length stroke keeps its own points). It returns null
     * when there are no points.
     */
    private static float[] spread(List<Stroke> mark, int count) {
        double sx = 0;
        double sy = 0;
        int points = 0;
        List<Stroke> even = new ArrayList<>(count);
        for (int s = 0; s < count; s++) {
            Stroke stroke = mark.get(s).resample(16);
            even.add(stroke);
            for (int i = 0; i < stroke.size(); i++) {
                sx += stroke.x(i);
                sy += stroke.y(i);
                points++;
            }
        }
        if (points == 0) {
            return null;
        }
        double cx = sx / points;
        double cy = sy / points;
        double sq = 0;
        for (Stroke stroke : even) {
            for (int i = 0; i < stroke.size(); i++) {
                double dx = stroke.x(i) - cx;
                double dy = stroke.y(i) - cy;
                sq += dx * dx + dy * dy;
            }
        }
        return new float[]{(float) cx, (float) cy, (float) Math.sqrt(sq / points)};
    }

    /**
     * Returns {minX, minY, maxX, maxY} of the first count strokes, or null when they have no
     * points and min stays above max.
     */
    private static float[] box(List<Stroke> mark, int count) {
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (int s = 0; s < count; s++) {
            Stroke stroke = mark.get(s);
            for (int i = 0; i < stroke.size(); i++) {
                minX = Math.min(minX, stroke.x(i));
                maxX = Math.max(maxX, stroke.x(i));
                minY = Math.min(minY, stroke.y(i));
                maxY = Math.max(maxY, stroke.y(i));
            }
        }
        return minX > maxX ? null : new float[]{minX, minY, maxX, maxY};
    }

    /**
     * Stroke length after whole-mark normalisation, so lengths compare across marks drawn at
     * different sizes; a null mark or out-of-range index gives 0.
     */
    public static float canonicalLength(List<Stroke> mark, int index) {
        if (mark == null || index < 0 || index >= mark.size()) {
            return 0F;
        }
        return canonical(mark).get(index).length();
    }

    /**
     * Rotates every point about the origin. Stroke.polyline needs two or more points per stroke.
     */
    private static List<Stroke> rotate(List<Stroke> mark, float degrees) {
        double radians = Math.toRadians(degrees);
        float cos = (float) Math.cos(radians);
        float sin = (float) Math.sin(radians);
        List<Stroke> out = new ArrayList<>(mark.size());
        for (Stroke stroke : mark) {
            float[] xy = new float[stroke.size() * 2];
            for (int i = 0; i < stroke.size(); i++) {
                float x = stroke.x(i);
                float y = stroke.y(i);
                xy[i * 2] = x * cos - y * sin;
                xy[i * 2 + 1] = x * sin + y * cos;
            }
            out.add(Stroke.polyline(xy));
        }
        return out;
    }

    /**
     * Centres the joint bounding box on the origin and scales its larger side to 1.6 while keeping
     * the aspect ratio. Example: a box 0..50 by 0..20 gives scale 0.032, so x spans -0.8..0.8 and
     * y spans -0.32..0.32. A pointless mark is returned as is; a near-zero extent is only centred.
     */
    private static List<Stroke> canonical(List<Stroke> mark) {
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        for (Stroke stroke : mark) {
            for (int i = 0; i < stroke.size(); i++) {
                minX = Math.min(minX, stroke.x(i));
                maxX = Math.max(maxX, stroke.x(i));
                minY = Math.min(minY, stroke.y(i));
                maxY = Math.max(maxY, stroke.y(i));
            }
        }
        if (minX > maxX) {
            return mark;
        }
        float centreX = (minX + maxX) * 0.5F;
        float centreY = (minY + maxY) * 0.5F;
        float extent = Math.max(maxX - minX, maxY - minY);
        float scale = extent <= 1e-4F ? 1F : 1.6F / extent;
        List<Stroke> out = new ArrayList<>(mark.size());
        for (Stroke stroke : mark) {
            out.add(stroke.transformed(scale, -centreX * scale, -centreY * scale));
        }
        return out;
    }

    /**
     * Runs identify without relief on each mark and drops unrecognised ones, so result positions
     * need not line up with marks.
     */
    public static <T> List<Match<T>> readRunes(List<List<Stroke>> marks, Map<T, List<Stroke>> vocabulary) {
        if (marks == null || marks.isEmpty()) {
            return Collections.emptyList();
        }
        List<Match<T>> read = new ArrayList<>(marks.size());
        for (List<Stroke> mark : marks) {
            Match<T> match = identify(mark, vocabulary);
            if (match.recognised()) {
                read.add(match);
            }
        }
        return read;
    }
}
