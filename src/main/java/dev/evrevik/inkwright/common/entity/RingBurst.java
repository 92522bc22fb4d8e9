package dev.evrevik.inkwright.common.entity;

import net.minecraft.util.Mth;

/**
 * The meter of the focus ring: how a burst swells and dies over a charge's lifetime.
 * <p>
 * Sizes here are fractions of the cloud's reach and phases run 0 to 1, so the burst keeps
 * its shape at every authored size.
 */
public final class RingBurst {
    /** The size, in blocks, that corresponds to a scale of one. */
    public static final float AUTHORED = 0.625f;

    private RingBurst() {}

    /** Converts a size in blocks into a multiple of the authored size. */
    public static float toReach(double blocks) {
        // For example, 1.25 blocks becomes a reach of 2.0.
        return (float) (blocks / AUTHORED);
    }

    /**
     * The ring's diameter over a charge's lifetime, as a fraction of the cloud's reach.
     * <p>
     * It opens at 30% and arrives at 100% — fast at first, then easing in.
     *
     * @param timeline phase through the charge's life, 0 to 1
     */
    public static float swell(float timeline) {
        float c = Mth.m_14036_(timeline, 0.0f, 1.0f);
        // Worked number: at phase 0.5, (1 - 0.5)³ = 0.125, so arrival is 0.875 and the diameter is
        // 0.3 + 0.7 × 0.875 = 0.9125.
        float arrival = 1.0f - (1.0f - c) * (1.0f - c) * (1.0f - c); // out-cubic: all at the start
        return 0.30f + 0.70f * arrival;
    }

    /**
     * The altitude over the charge's life: a smooth climb to the top in the first 20%,
     * then a fall back to zero.
     *
     * @param timeline phase through the charge's life, 0 to 1
     */
    public static float rise(float timeline) {
        float c = Mth.m_14036_(timeline, 0.0f, 1.0f);
        if (c < 0.20f) {
            float e = c / 0.20f;
            // A smooth climb that is flat at both ends and reaches exactly 1 at phase 0.20, where
            // the fall branch also starts at 1.
            return e * e * (3.0f - 2.0f * e);
        }
        float fall = (c - 0.20f) / 0.80f;
        // For example, at phase 0.6 the fall is 0.5, giving an altitude of 0.75; at phase 1 it is
        // 0.
        return 1.0f - fall * fall; // in-quad: slow at first, falling faster and faster
    }

    /**
     * The meter's opacity: fades in over the first 10%, then fades out linearly and is gone by 85%.
     */
    public static float alpha(float timeline) {
        float c = Mth.m_14036_(timeline, 0.0f, 1.0f);
        if (c < 0.10f) return c / 0.10f;
        // For example, at phase 0.5 this gives 1 - 0.4 / 0.75 ≈ 0.47.
        return Mth.m_14036_(1.0f - (c - 0.10f) / 0.75f, 0.0f, 1.0f);
    }

    /**
     * The ribbon's roll in degrees: a per-charge starting angle plus a slow turn over the lifetime.
     *
     * @param spin a per-charge seed, so two need not turn in unison
     */
    public static float turn(float timeline, int spin) {
        // Java's % keeps the sign, so a negative spin gives a start angle between -359 and 0. The
        // start angle stays in that range even if spin * 37 overflows. Spin 10 starts at 10°.
        return spin * 37 % 360 + timeline * 24.0f;
    }
}
