package dev.evrevik.inkwright.client.render.look;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.world.phys.Vec3;

/**
 * Shared water helpers: the washed colour from a look, the age driver, and the geometry for laying a foam crest along a
 * water face and dropping rain between two points.
 */
final class Waters {
    private Waters() {}

    /** How strongly the look's colour is washed for water. */
    static final float INK = 0.30f;

    static float r(Sfx.Effect fx) { return Shapes.wash(BookLooksA.red(fx), INK); }
    static float g(Sfx.Effect fx) { return Shapes.wash(BookLooksA.green(fx), INK); }
    static float b(Sfx.Effect fx) { return Shapes.wash(BookLooksA.blue(fx), INK); }

    /** Scales a 0..1 progress to ticks of the effect's length (at least one tick). */
    static float age(Sfx.Effect fx, float t) { return t * Math.max(1, fx.ticks()); }

    static final Vec3 UP = new Vec3(0, 1, 0);

    static float[] same(int count, float value) {
        float[] out = new float[count];
        java.util.Arrays.fill(out, value);
        return out;
    }

    /**
     * Horizontal heading from `from` to `to`, with height ignored. When the two points stand
     * almost straight above each other (squared length under 1e-6), it falls back to +X so
     * normalising never divides by zero.
     */
    static Vec3 flat(Vec3 from, Vec3 to) {
        Vec3 d = new Vec3(to.f_82479_ - from.f_82479_, 0, to.f_82481_ - from.f_82481_);
        return d.m_82556_() < 1.0e-6 ? new Vec3(1, 0, 0) : d.m_82541_();
    }

    /**
     * Lays count points on a flat circle of the given radius about c. They are centred on the
     * heading of along and spread over spread degrees, with the first and last points on the two
     * ends.
     */
    static java.util.List<Vec3> arc(Vec3 c, Vec3 along, float radius, float spread, int count) {
        double mid = Math.atan2(along.f_82481_, along.f_82479_);
        double half = Math.toRadians(spread) * 0.5;
        java.util.List<Vec3> out = new java.util.ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            // Even steps from one end to the other. For example, spread 90 and count 3 give
            // mid-45°, mid and mid+45°. This needs count of at least 2, since the step divides by
            // count - 1.
            double a = mid - half + 2.0 * half * i / (count - 1);
            out.add(c.m_82520_(Math.cos(a) * radius, 0, Math.sin(a) * radius));
        }
        return out;
    }

    /**
     * Lay a foam curtain along the base points, each raised to its height from {@code high} (the last height repeats
     * when there are fewer heights than points).
     */
    static void crest(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
            java.util.List<Vec3> base, float[] high, float offset, float alpha) {
        java.util.List<Vec3> tops = new java.util.ArrayList<>(base.size());
        for (int i = 0; i < base.size(); i++) {
            // Each top sits 0.16 below base + height, so the curtain dips slightly below the given
            // height.
            tops.add(base.get(i).m_82520_(0, high[Math.min(i, high.length - 1)] - 0.16, 0));
        }
        Shapes.curtain(pose, buffers, Shapes.FOAM, tops, same(tops.size(), 0.32f),
                1.2f, offset, 0, 1, 1, 1, alpha, alpha * 0.35f);
    }

    /**
     * A rain drop: for the first 80% of {@code f} it falls from {@code top} to {@code foot}, then it plays its splash
     * frames at the foot.
     */
    static void drop(com.mojang.blaze3d.vertex.PoseStack pose, net.minecraft.client.renderer.MultiBufferSource buffers,
            Vec3 top, Vec3 foot, float f, float size, float r, float g, float b, float a) {
        // Below f = 0.8 the drop falls. For example, f = 0.4 gives k = 0.5, halfway down. It shows
        // frame 0 for the first 30% of the fall, then frame 1. The splash multiplies by 4.99
        // rather than 5, so f = 1 still lands on frame 6 and never 7.
        if (f < 0.8f) {
            float k = f / 0.8f;
            Shapes.sprite(pose, buffers, Shapes.RAIN, k < 0.3f ? 0 : 1, top.m_82549_(foot.m_82546_(top).m_82490_(k)),
                    size, 0, false, r, g, b, a);
        } else {
            // Splash frames 2..6 over the last fifth.
            Shapes.sprite(pose, buffers, Shapes.RAIN, 2 + (int) ((f - 0.8f) / 0.2f * 4.99f),
                    foot.m_82520_(0, size * 0.30, 0), size * 1.3f, 0, false, r, g, b, a);
        }
    }
}
