package dev.evrevik.inkwright.common.spell;

/**
 * How the ring around a charm is drawn.
 *
 * <p>The bearing and verb strokes decide <i>what</i>; the ring decides
 * <i>how</i>.</p>
 */
public enum RingShape {

    /** A plain circle, with no gain. */
    CIRCLE(0.00),

    /**
     * LOBED and PINCHED give the same gain; LEANING gives the most.
     */
    LOBED(0.60),

    PINCHED(0.60),

    WOVEN(0.45),

    LEANING(0.75);

    /** The gain this shape gives over a plain circle. */
    private final double gain;

    RingShape(double gain) {
        this.gain = gain;
    }

    /** The gain this shape gives; zero for {@link #CIRCLE}. */
    public double gain() {
        return gain;
    }
}
