package dev.evrevik.inkwright.client.render;

/**
 * The shape of a gathering, as pure functions: the mote count, each mote's timing and place, its streak and its glow.
 */
public final class GatherShape {
    private GatherShape() {
    }

    /** Ticks from birth to arrival. */
    public static final float ARRIVAL = 8.0f;

    /** The fewest and the most motes a gathering draws. */
    public static final int MIN_MOTES = 6;
    public static final int MAX_MOTES = 30;
    /** Costs at or below this draw the fewest motes. */
    public static final float CHEAPEST = 6.4f;
    /** The gathering's reach, in multiples of the circle's scale. */
    public static final float REACH = 1.9f;
    /** The lowest height a lifted direction keeps. */
    public static final float FLOOR = 0.09f;
    /** The largest share of the gathering a mote can start late by. */
    public static final float LAG = 0.22f;

    /** Mote count from the cost, scaled between {@link #CHEAPEST} and {@code ceremony}. */
    public static int motes(float cost, float ceremony) {
        // The ceremony test also keeps the divisor below positive when ceremony is at or below
        // CHEAPEST.
        if (cost <= CHEAPEST || ceremony <= CHEAPEST) {
            return MIN_MOTES;
        }
        if (cost >= ceremony) {
            return MAX_MOTES;
        }
        // Example: cost 33.2 with ceremony 60 gives k 0.5, so 6 + 12 = 18 motes.
        float k = (cost - CHEAPEST) / (ceremony - CHEAPEST);
        return MIN_MOTES + Math.round(k * (MAX_MOTES - MIN_MOTES));
    }

    /** Progress of the gathering: 0 at birth, 1 on arrival. */
    public static float phase(float age) {
        if (age <= 0f) {
            return 0f;
        }
        return age >= ARRIVAL ? 1f : age / ARRIVAL;
    }

    /** One mote's own progress, started late by its jitter and finishing with the rest. */
    public static float own(float phase, float jitter) {
        float g = clamp(phase);
        float start = LAG * clamp(jitter);
        if (g <= start) {
            return 0f;
        }
        // Rescaled so every mote still reaches 1 when phase does. Example: jitter 1 starts at
        // 0.22, and phase 0.61 gives 0.39 / 0.78 = 0.5.
        return (g - start) / (1f - start);
    }

    /** A mote's place along its ray, as the fraction of the reach it still sits out at. */
    public static float radius(float phase) {
        float g = clamp(phase);
        // Quadratic ease-in: halfway through its progress a mote is still 0.75 of the reach out.
        return 1f - g * g;
    }

    /** The length of a mote's streak, as a fraction of the reach. */
    public static float streak(float phase) {
        // Grows linearly from 0 at birth to 0.32 of the reach on arrival.
        return 2f * clamp(phase) * 0.16f;
    }

    /** How bright a mote reads: rising with progress, then fading out over the last stretch before arrival. */
    public static float glow(float phase) {
        float g = clamp(phase);
        float rise = 0.35f + 0.65f * g;

        if (g <= 0.88f) {
            return rise;
        }

        // Fades linearly from full at 0.88 to 0 at 1. Example: phase 0.94 gives rise 0.961, halved
        // to about 0.48.
        return rise * (1f - (g - 0.88f) / 0.12f);
    }

    /** Lifts the unit direction in {@code out} into the upper hemisphere, at least {@link #FLOOR} high, keeping its horizontal heading. */
    public static void lift(double[] out) {
        // Taking the absolute height mirrors downward directions upward, and heights 0..1 map to
        // FLOOR..1.
        double y = FLOOR + (1.0 - FLOOR) * Math.abs(out[1]);
        double flat = Math.sqrt(out[0] * out[0] + out[2] * out[2]);
        double room = Math.sqrt(Math.max(0.0, 1.0 - y * y));

        // A vertical direction has no heading, so +x is used instead.
        if (flat < 1.0e-9) {
            out[0] = room;
            out[1] = y;
            out[2] = 0.0;

            return;
        }

        // Rescales the horizontal part to sqrt(1 - y²) so the result stays unit length.
        double k = room / flat;
        out[0] *= k;
        out[1] = y;
        out[2] *= k;
    }

    private static float clamp(float value) {
        return value < 0f ? 0f : value > 1f ? 1f : value;
    }
}
