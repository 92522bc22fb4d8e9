package dev.evrevik.inkwright.client.strain;

import dev.evrevik.inkwright.client.ClientStrain;

/**
 * The smoothed view of strain, and the maths that turns it into what the senses get.
 *
 * <p>One number drives everything, so the eye, the ear and the camera can never disagree.
 * The value is advanced once per client tick toward the true strain, so it grows in rather
 * than stepping, and is reset on entering or leaving a world.
 */
public final class StrainVision {

    /** Where the veil starts. */
    private static final float SEEING = 0.60F;

    /** Where the camera starts to shake. */
    private static final float SHAKING = 0.80F;

    /** How far the smoothed value moves toward the true strain each tick. */
    private static final float FOLLOW = 0.10F;

    /**
     * A single client-side value, written by the tick and read by every render and sound event.
     */
    private static float shown;

    private StrainVision() {
    }

    /**
     * Moves the displayed value a fixed fraction of the way to strain's true value, clamped
     * to {@code 0..1}. Called from {@link StrainViewEvents#onClientTick}.
     */
    public static void advance() {
        // This closes 10% of the remaining gap per tick. From 0 toward 1 it reaches about 0.88
        // after 20 ticks. Clamping the target keeps the value within 0..1.
        shown += (clamp(ClientStrain.value()) - shown) * FOLLOW;
    }

    /** Forgets the smoothed value. Entering or leaving a world resets it at once. */
    public static void forget() {
        shown = 0.0F;
    }

    /** The smoothed strain. */
    public static float shown() {
        return shown;
    }

    /** How thoroughly sight has gone, {@code 0..1}. */
    public static float vision() {
        return ramp(SEEING, 1.3F);
    }

    /** How strongly the camera shakes, {@code 0..1}. */
    public static float shake() {
        return ramp(SHAKING, 1.6F);
    }

    /** How deeply the world's noise is dulled, {@code 0..1}. */
    public static float muffle() {
        // Muffle starts where shake does, but uses a gentler curve.
        return ramp(0.80F, 1.4F);
    }

    private static float ramp(float onset, float shape) {
        // This maps onset..1 onto 0..1 and raises it to the shape power. For vision, a value of
        // 0.8 gives t = 0.5 and about 0.41.
        float t = (shown - onset) / (1.0F - onset);
        // Below the onset the result is exactly 0, which lets every caller's <= 0 check skip its
        // work.
        if (t <= 0.0F) return 0.0F;
        return (float) Math.pow(Math.min(1.0F, t), shape);
    }

    private static float clamp(float value) {
        return Math.max(0.0F, Math.min(1.0F, value));
    }
}
