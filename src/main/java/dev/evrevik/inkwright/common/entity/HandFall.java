package dev.evrevik.inkwright.common.entity;

import net.minecraft.util.Mth;

/**
 * The great hand's descent as a pure function of fall time, shared by the renderer (which draws it) and the press
 * detection (which knows when it lands).
 */
public final class HandFall {

    private HandFall() {}

    /** Number of animated fingers. */
    public static final int FINGERS = 5;

    /**
     * finger % FINGERS wraps indices above 4, but a negative finger still gives a negative index
     * and throws.
     */
    private static final float[] ARRIVAL = {0.00F, 0.05F, 0.025F, 0.075F, 0.10F};   // per-finger delay, finger 0 first

    /** The palm's starting and leaving height, in footprint multiples. */
    public static final float SKY = 26.0F;

    // phase boundaries as fractions of the whole fall
    private static final float FALL_ENDS = 0.46F;   // the fall
    private static final float REACH_ENDS = 0.62F;  // the hover
    private static final float PRESS_ENDS = 0.82F;  // the press
    private static final float HOLD_ENDS = 0.90F;   // the hold

    /**
     * Palm height in footprint multiples above its resting centre: an eased fall from {@link #SKY} to 4.5, a hover,
     * a linear press down to -0.35, a hold, then an eased rise back to the sky.
     */
    public static float height(float t) {
        if (t < FALL_ENDS) {
            float e = ease(t / FALL_ENDS);
            // The ease is applied twice, which flattens the start and end of the fall more than a
            // single ease would.
            return Mth.m_14179_(e * e * (3 - 2 * e), SKY, 4.5F);
        }
        if (t < REACH_ENDS) {                                            // the hover
            return 4.5F;
        }
        if (t < PRESS_ENDS) {                                            // closing below the resting plane
            // This runs linearly from 4.5 at 0.62 to -0.35 at 0.82. Zero is crossed at 0.62 + 0.2
            // × 4.5 / 4.85 ≈ 0.805567.
            return Mth.m_14179_((t - REACH_ENDS) / (PRESS_ENDS - REACH_ENDS), 4.5F, -0.35F);
        }
        if (t < HOLD_ENDS) {                                             // the hold
            return -0.35F;
        }
        return Mth.m_14179_(ease((t - HOLD_ENDS) / (1 - HOLD_ENDS)), -0.35F, SKY);
    }

    /** A finger's curl at time t: opens to -1 while falling, closes to 0.85 for the press and hold, then relaxes. */
    public static float curl(int finger, float t) {
        // Each finger runs the shared phases on its own delayed clock, clamped to 0..1. Finger 4
        // only reaches 0.9 at t = 1, so it never starts relaxing.
        float mine = Mth.m_14036_(t - ARRIVAL[finger % FINGERS], 0, 1);
        if (mine < FALL_ENDS) {                              // opens while falling
            return Mth.m_14179_(ease(mine / FALL_ENDS), 0, -1);
        }
        if (mine < PRESS_ENDS) {                             // closes toward the press
            return Mth.m_14179_(ease((mine - FALL_ENDS) / (PRESS_ENDS - FALL_ENDS)), -1, 0.85F);
        }
        if (mine < HOLD_ENDS) return 0.85F;                  // shut for the strike and the hold
        return Mth.m_14179_((mine - HOLD_ENDS) / (1 - HOLD_ENDS), 0.85F, -0.2F);
    }

    /** A finger's reach at time t: a sine bow over the fall, its height varying per finger. */
    public static float reach(int finger, float t) {
        float mine = Mth.m_14036_(t - ARRIVAL[finger % FINGERS], 0, 1);
        float arc = Mth.m_14031_(mine * 3.1415927F);
        // Fingers 0 to 4 get -1, 0, 1, -1, 0, so their peak reaches are 0.35, 0.60, 0.85, 0.35 and
        // 0.60.
        int ring = finger % 3 - 1;                                       // -1, 0, 1 repeating across the fingers
        return arc * (0.60F + 0.25F * ring);
    }

    /** Fall time at which the palm's height crosses zero during the press phase. */
    public static float touchdown() {
        // This is the zero crossing of the press line in height(). Recompute it if REACH_ENDS,
        // PRESS_ENDS, 4.5 or -0.35 change, or the strike and the drawn contact drift apart.
        return 0.805567F;
    }

    /** True from touchdown until the hold ends. */
    public static boolean pressing(float t) {
        return t >= touchdown() && t < HOLD_ENDS;
    }

    /** 0→1 from touchdown to the end of the hold. */
    public static float press(float t) {
        float from = touchdown();
        if (t <= from) return 0;
        // The window is 0.90 − 0.8056 ≈ 0.094, so t = 0.853 gives about 0.5.
        return Mth.m_14036_((t - from) / (HOLD_ENDS - from), 0, 1);
    }

    /** Opacity: fades in over the start, fades out after the hold. */
    public static float alpha(float t) {
        if (t < 0.06F) return t / 0.06F;
        if (t < HOLD_ENDS) return 1F;
        // Alpha reaches 0 at t = 1. progress() never passes 1, so it stays non-negative there.
        return 1F - (t - HOLD_ENDS) / (1 - HOLD_ENDS);
    }

    private static float ease(float x) {
        float c = Mth.m_14036_(x, 0, 1);
        return c * c * (3 - 2 * c);
    }
}
