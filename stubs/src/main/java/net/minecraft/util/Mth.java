// Stand-in for Minecraft 1.20.1's net.minecraft.util.Mth: only what Inkwright uses; not the real class.
package net.minecraft.util;

public class Mth {

    /** sin(radians) */
    public static float m_14031_(float radians) {
        return (float) Math.sin(radians);
    }

    /** cos(radians) */
    public static float m_14089_(float radians) {
        return (float) Math.cos(radians);
    }

    /** sqrt(value) */
    public static float m_14116_(float value) {
        return (float) Math.sqrt(value);
    }

    /** floor(value) */
    public static int m_14107_(double value) {
        return (int) Math.floor(value);
    }

    /** ceil(value) */
    public static int m_14167_(float value) {
        return (int) Math.ceil(value);
    }

    /** ceil(value) */
    public static int m_14165_(double value) {
        return (int) Math.ceil(value);
    }

    /** clamp(value, min, max) */
    public static int m_14045_(int value, int min, int max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(value, min, max) */
    public static float m_14036_(float value, float min, float max) {
        return value < min ? min : Math.min(value, max);
    }

    /** clamp(value, min, max) */
    public static double m_14008_(double value, double min, double max) {
        return value < min ? min : Math.min(value, max);
    }

    /** atan2(y, x) */
    public static double m_14136_(double y, double x) {
        return Math.atan2(y, x);
    }

    /** lerp(t, a, b) */
    public static float m_14179_(float t, float a, float b) {
        return a + t * (b - a);
    }

    /** lerp(t, a, b) */
    public static double m_14139_(double t, double a, double b) {
        return a + t * (b - a);
    }

    /** wrapDegrees(angle): into [-180, 180) */
    public static float m_14177_(float angle) {
        float f = angle % 360.0F;
        if (f >= 180.0F) f -= 360.0F;
        if (f < -180.0F) f += 360.0F;
        return f;
    }

    /** wrapDegrees(angle): into [-180, 180) */
    public static double m_14175_(double angle) {
        double d = angle % 360.0;
        if (d >= 180.0) d -= 360.0;
        if (d < -180.0) d += 360.0;
        return d;
    }

    /** rotLerp(t, from, to): along the shorter way round */
    public static float m_14189_(float t, float from, float to) {
        return from + t * m_14177_(to - from);
    }

    /** approachDegrees(current, target, step) */
    public static float m_14148_(float current, float target, float step) {
        float delta = m_14177_(target - current);
        return current + m_14036_(delta, -step, step);
    }

}
