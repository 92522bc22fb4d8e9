package dev.evrevik.inkwright.common.entity;

import net.minecraft.util.Mth;

/**
 * The motion of a falling meteor as pure functions of the normalized fall time {@code t} (0..1):
 * height, tumble, size and opacity.
 */
public final class MeteorFall {

    private MeteorFall() {}

    /** Ticks of shown fall. */
    public static final int SHOWING = 170;

    /** Height above the floor the stone starts from. */
    public static final float SKY = 190f;

    /** Height above the floor at {@code t} (0..1): {@code h = SKY * (1 − t²)}, slow at first and
     *  speeding up toward the floor. */
    public static float height(float t) {
        float c = Mth.m_14036_(t, 0f, 1f);
        // For example, t = 0.5 gives 190 × 0.75 = 142.5.
        return SKY * (1f - c * c);
    }

    /**
     * The accumulated spin about one axis ({@code axis} 0, 1, or any other value for the third) at
     * {@code t}.  The tumble rate rises with {@code t}; per-axis factors give three distinct rates.
     */
    public static float spin(float t, int axis) {
        float c = Mth.m_14036_(t, 0f, 1f);
        // Only the rate is clamped, while the t factor below is not.
        float rate = 0.45f + 2.4f * (c * c);   // ease-in: a slow start tumbling harder into the end
        // At t = 1, axis 0 reaches 170 × 2.85 × 0.31 ≈ 150.2.
        return t * SHOWING * rate * (axis == 0 ? 0.31f : axis == 1 ? 0.47f : 0.23f);
    }

    /** The size at {@code t}: grows from 55% of {@code scale} to full size. */
    public static float swell(float t, float scale) {
        // At t = 0 the size is 0.55 × scale.
        return scale * (0.55f + 0.45f * Mth.m_14036_(t, 0f, 1f));
    }

    /** Opacity: full for the whole fall, zero once {@code t} reaches 1. */
    public static float alpha(float t) {
        return t >= 1f ? 0f : 1f;
    }
}
