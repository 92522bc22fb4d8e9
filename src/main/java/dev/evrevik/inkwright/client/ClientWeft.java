/*
 * Holds the last weft and maximum passed to accept.
 */
package dev.evrevik.inkwright.client;

/** The player's weft and its maximum, as last received. */
public final class ClientWeft {

    private static float current;
    private static float max = 1.0f;

    private ClientWeft() {
    }

    public static void accept(float newCurrent, float newMax) {
        current = newCurrent;
        // A non-positive maximum is stored as 1, so fraction never divides by zero; fraction
        // clamps current / max to 0..1, e.g. 3 of 4 gives 0.75.
        max = newMax <= 0.0f ? 1.0f : newMax;
    }

    public static float current() {
        return current;
    }

    public static float max() {
        return max;
    }

    public static float fraction() {
        return Math.min(1.0f, Math.max(0.0f, current / max));
    }
}
