/*
 * Decodes a Mode from an Sfx.Effect's rounded pitch, giving null outside the ordinals, and an int
 * from its rounded yaw, and shapes a burn cut curve.
 */
package dev.evrevik.inkwright.common.spell;

public final class BodyShell {

    public static final float FADE_IN = 4.0F;
    public static final float FADE_OUT = 8.0F;

    private BodyShell() {
    }

    public enum Mode {
        FLAT,
        GRID,
        BURN;

        public static Mode of(Sfx.Effect fx) {
            int at = Math.round(fx.pitch());
            Mode[] all = values();
            return at >= 0 && at < all.length ? all[at] : null;
        }
    }

    public static int entityOf(Sfx.Effect fx) {
        return Math.round(fx.yaw());
    }

    /**
     * Linear from -0.06 at t ≤ 0.06 to 1.06 at t ≥ 0.92. For example, t = 0.49 gives k = 0.5 and a
     * result of 0.5.
     */
    public static float burnCut(float t) {
        float k = Math.max(0.0F, Math.min(1.0F, (t - 0.06F) / 0.86F));
        return -0.06F + 1.12F * k;
    }

}
