/*
 * Scores how closely one drawn stroke follows one guide stroke by nearest-point distances. Both
 * strokes are resampled, the drawn one in proportion to its length. Precision rates each drawn
 * sample by its distance to the guide, coverage rates each guide sample by its distance to the
 * drawing, and accuracy is their geometric mean scaled by a reach gate and a direction factor.
 * combine merges per-stroke scores weighted by guide length.
 */
package dev.evrevik.inkwright.common.glyph;

import java.util.Arrays;
import java.util.List;

public final class StrokeMatcher {

    private static final int GUIDE_SAMPLES = 96;
    private static final int MIN_DRAWN_SAMPLES = 16;
    /**
     * Drawn sample counts are clamped to this range, whatever the length ratio.
     */
    private static final int MAX_DRAWN_SAMPLES = 384;

    /**
     * Credit is full within ON_LINE, is 1/2 at ON_LINE + HALF_CREDIT = 0.070, and drops to 0 from
     * OFF_LINE.
     */
    private static final float ON_LINE = 0.010F;
    private static final float HALF_CREDIT = 0.060F;
    private static final float OFF_LINE = 0.320F;

    /**
     * Exponent on coverage; precision's exponent is fixed at 0.5, so the blend is a geometric
     * mean.
     */
    private static final float COVERAGE_WEIGHT = 0.5F;

    /**
     * A guide sample counts as reached within REACHED and not at all past UNREACHED. Mean reach at
     * or below GATE_LOW zeroes accuracy, and from GATE_HIGH up it does not reduce it.
     */
    private static final float REACHED = 0.120F;
    private static final float UNREACHED = 0.300F;
    private static final float GATE_LOW = 0.25F;
    private static final float GATE_HIGH = 0.85F;

    /**
     * Alignment at or above DIR_FULL keeps full accuracy; at or below DIR_NONE it multiplies
     * accuracy by DIR_FLOOR.
     */
    private static final float DIR_FULL = 0.30F;
    private static final float DIR_NONE = -0.30F;
    private static final float DIR_FLOOR = 0.55F;

    /**
     * A slip is SLIP_RUN consecutive drawn samples lying farther than SLIP_DISTANCE from the
     * guide.
     */
    private static final float SLIP_DISTANCE = 0.200F;
    private static final int SLIP_RUN = 6;

    /**
     * A guide whose ends lie closer than this is treated as a closed loop when judging direction.
     */
    private static final float CLOSED_ENDS = 0.05F;

    private static final Score NOTHING = new Score(0F, 0F, 0F, false);

    private StrokeMatcher() {
    }

    public record Score(float coverage, float precision, float accuracy, boolean slipped) {
    }

    /**
     * Unusable input gives the all-zero score. Example of the blend: coverage 0.81 and precision
     * 0.64 give 0.9 × 0.8 = 0.72 before gating.
     */
    public static Score match(Stroke guide, Stroke drawn) {
        if (!usable(guide) || !usable(drawn)) {
            return NOTHING;
        }
        Stroke g = guide.resample(GUIDE_SAMPLES);
        // Example: a drawing twice the guide's length gets 192 samples, so sample spacing stays
        // comparable to the guide's.
        Stroke d = drawn.resample(drawnSamples(guide, drawn));

        int[] nearestGuide = new int[d.size()];
        float[] quality = new float[d.size()];
        float[] deviation = new float[d.size()];
        float precision = 0F;
        for (int i = 0; i < d.size(); i++) {
            int best = nearest(g, d.x(i), d.y(i));
            nearestGuide[i] = best;
            deviation[i] = distance(g.x(best), g.y(best), d.x(i), d.y(i));
            quality[i] = credit(deviation[i]);
            precision += quality[i];
        }
        precision /= d.size();

        float coverage = 0F;
        float reach = 0F;
        for (int i = 0; i < g.size(); i++) {
            int best = nearest(d, g.x(i), g.y(i));
            float dist = distance(d.x(best), d.y(best), g.x(i), g.y(i));
            coverage += credit(dist);
            // Reach falls off smoothly past REACHED, so one far guide sample does not end the
            // match.
            reach += 1F - smoothstep(REACHED, UNREACHED, dist);
        }
        coverage /= g.size();
        reach /= g.size();

        float blended = (float) (Math.pow(coverage, COVERAGE_WEIGHT) * Math.pow(precision, 0.5));
        float accuracy = blended * smoothstep(GATE_LOW, GATE_HIGH, reach)
                * directionFactor(g, d, nearestGuide, quality);
        return new Score(coverage, precision, clamp01(accuracy), slipped(deviation));
    }

    /**
     * Long guide strokes dominate: lengths 3 and 1 with accuracies 0.8 and 0.4 give 0.6 + 0.1 =
     * 0.7. All-zero lengths fall back to equal weights, and any slip marks the whole result.
     * Unequal list sizes throw.
     */
    public static Score combine(List<Stroke> guides, List<Score> scores) {
        if (guides.size() != scores.size()) {
            throw new IllegalArgumentException("need one score per guide stroke");
        }
        if (guides.isEmpty()) {
            return NOTHING;
        }
        float[] weights = new float[guides.size()];
        float total = 0F;
        for (int i = 0; i < guides.size(); i++) {
            weights[i] = Math.max(guides.get(i).length(), 0F);
            total += weights[i];
        }
        if (total <= 0F) {
            Arrays.fill(weights, 1F);
            total = guides.size();
        }
        float coverage = 0F;
        float precision = 0F;
        float accuracy = 0F;
        boolean slipped = false;
        for (int i = 0; i < scores.size(); i++) {
            Score s = scores.get(i);
            float w = weights[i] / total;
            coverage += s.coverage() * w;
            precision += s.precision() * w;
            accuracy += s.accuracy() * w;
            slipped |= s.slipped();
        }
        return new Score(coverage, precision, accuracy, slipped);
    }

    /**
     * Largest distance from any drawn sample to its nearest guide sample; unusable input gives 0.
     */
    public static float worstDeviation(Stroke guide, Stroke drawn) {
        if (!usable(guide) || !usable(drawn)) {
            return 0F;
        }
        Stroke g = guide.resample(GUIDE_SAMPLES);
        Stroke d = drawn.resample(drawnSamples(guide, drawn));
        float worst = 0F;
        for (int i = 0; i < d.size(); i++) {
            int best = nearest(g, d.x(i), d.y(i));
            worst = Math.max(worst, distance(g.x(best), g.y(best), d.x(i), d.y(i)));
        }
        return worst;
    }

    /**
     * Sums the guide-index step between consecutive drawn samples, weighted by the lower quality
     * of the pair, so agreed/moved runs from +1 (following the guide's order) to -1 (reversed). On
     * closed guides a step beyond half the samples wraps, so crossing the seam counts as a short
     * step. Example: alignment 0 gives 0.55 + 0.45 × 0.5 = 0.775.
     */
    private static float directionFactor(Stroke g, Stroke d, int[] nearestGuide, float[] quality) {
        boolean closed = distance(g.x(0), g.y(0), g.x(g.size() - 1), g.y(g.size() - 1)) < CLOSED_ENDS;
        int half = g.size() / 2;
        float agreed = 0F;
        float moved = 0F;
        for (int i = 1; i < d.size(); i++) {
            int step = nearestGuide[i] - nearestGuide[i - 1];
            if (closed) {
                if (step > half) {
                    step -= g.size();
                } else if (step < -half) {
                    step += g.size();
                }
            }
            float trust = Math.min(quality[i], quality[i - 1]);
            agreed += trust * step;
            moved += trust * Math.abs(step);
        }
        // With no trusted movement there is nothing to judge, so direction is not penalised.
        float alignment = moved > 0F ? agreed / moved : DIR_FULL;
        return DIR_FLOOR + (1F - DIR_FLOOR) * clamp01((alignment - DIR_NONE) / (DIR_FULL - DIR_NONE));
    }

    private static boolean slipped(float[] deviation) {
        int run = 0;
        for (float dist : deviation) {
            run = dist > SLIP_DISTANCE ? run + 1 : 0;
            if (run >= SLIP_RUN) {
                return true;
            }
        }
        return false;
    }

    /**
     * Example: 0.07 gives over = 1 and credit 1/2; 0.31 gives about 0.04, then 0 from 0.32.
     */
    private static float credit(float dist) {
        if (dist >= OFF_LINE) {
            return 0F;
        }
        float over = Math.max(0F, dist - ON_LINE) / HALF_CREDIT;
        return 1F / (1F + over * over);
    }

    /**
     * The guide's length is positive because callers check usable first. A drawing one tenth of
     * the guide's length gives 10, which is raised to 16.
     */
    private static int drawnSamples(Stroke guide, Stroke drawn) {
        float ratio = drawn.length() / guide.length();
        int count = Math.round(GUIDE_SAMPLES * ratio);
        return Math.max(MIN_DRAWN_SAMPLES, Math.min(MAX_DRAWN_SAMPLES, count));
    }

    /**
     * Brute-force search; ties keep the lowest index.
     */
    private static int nearest(Stroke stroke, float x, float y) {
        int best = 0;
        float bestSq = Float.MAX_VALUE;
        for (int i = 0; i < stroke.size(); i++) {
            float dx = stroke.x(i) - x;
            float dy = stroke.y(i) - y;
            float sq = dx * dx + dy * dy;
            if (sq < bestSq) {
                bestSq = sq;
                best = i;
            }
        }
        return best;
    }

    private static boolean usable(Stroke stroke) {
        return stroke != null && stroke.size() >= 2 && stroke.length() > 0F;
    }

    private static float distance(float ax, float ay, float bx, float by) {
        float dx = ax - bx;
        float dy = ay - by;
        return (float) Math.sqrt(dx * dx + dy * dy);
    }

    /**
     * Hermite smoothstep; every caller passes edge0 < edge1.
     */
    private static float smoothstep(float edge0, float edge1, float x) {
        float t = clamp01((x - edge0) / (edge1 - edge0));
        return t * t * (3F - 2F * t);
    }

    private static float clamp01(float v) {
        return v < 0F ? 0F : v > 1F ? 1F : v;
    }
}
