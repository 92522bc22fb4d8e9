package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Temper;

/**
 * Turns a {@link Diagram} into a final ink cost, and that cost into a circle
 * scale.
 *
 * <p>No side effects, no game state, no entities. Pure function of the inputs.</p>
 */
public final class CostFormula {

    private CostFormula() {}

    /**
     * Compute the final ink cost for a {@link Diagram}; an invalid diagram
     * costs nothing.
     *
     * <pre>
     *   cost = verb.baseCost
     *        &times; bearing.costMultiplier
     *        &times; &prod;(temper.costMultiplier for each tempering ink)
     *        &divide; Proviso.discountOf(provisos)
     *        &times; inkFidelity
     * </pre>
     */
    public static float finalCost(Diagram d, float inkFidelity) {
        // An invalid diagram costs 0, which circleScale turns into a scale of 1.0.
        if (!d.isValid()) return 0f;

        float cost = d.verb().baseCost();
        cost *= d.bearing().costMultiplier();
        for (Temper t : d.tempers()) {
            cost *= t.costMultiplier();
        }

        // Dividing means a discount above 1 lowers the cost. For example, base 10, bearing 1.5,
        // discount 2 and fidelity 1 give 7.5.
        cost /= Proviso.discountOf(d.provisos());

        cost *= inkFidelity;
        return cost;
    }

    /**
     * Circle scale is a function of cost, so bigger casts draw larger circles.
     *
     * <pre>scale = 1.0 + (cost / 20)</pre>
     *
     * <p>A cost of 0 yields a scale of 1.0, never 0.</p>
     */
    public static float circleScale(float cost) {
        // A cost of 30 gives a scale of 2.5. A negative cost would shrink the circle below 1.
        return 1.0f + (cost / 20.0f);
    }
}
