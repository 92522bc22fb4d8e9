package dev.evrevik.inkwright.common.spell;

/**
 * A decal painted on the ground where a spell lands. The effect's yaw carries the pattern and
 * its pitch the growth time.
 */
public final class GroundDecal {

    private GroundDecal() {}

    /** The shapes a decal can take. */
    public enum Pattern {
        CIRCLE, VEINS, GRID;

        /** The pattern encoded in the effect's yaw, or {@code null} if it is out of range. */
        public static Pattern of(Sfx.Effect fx) {
            // The yaw is rounded, so 0.6 reads as VEINS. Negative values or values of 3 and up
            // give null.
            int at = Math.round(fx.yaw());
            Pattern[] all = values();
            return at >= 0 && at < all.length ? all[at] : null;
        }
    }

    /** The largest radius a decal may take. */
    public static final float MAX_RADIUS = 40F;

    /**
     * How far the decal has grown at {@code age}, from 0 to 1: an ease-out over the effect's
     * pitch, or fully grown at once when the pitch is under 1.
     */
    public static float grown(Sfx.Effect fx, float age) {
        float grow = Math.max(0F, fx.pitch());
        // A pitch below 1, negative included, means no growth time: the decal is fully grown at
        // once.
        if (grow < 1F) return 1F;
        float k = Math.max(0F, Math.min(1F, age / grow));
        // Ease-out example: a pitch of 20 at age 5 gives k = 0.25 and 1 - 0.5625 = 0.4375; at age
        // 10 it gives 0.75.
        return 1F - (1F - k) * (1F - k);
    }

}
