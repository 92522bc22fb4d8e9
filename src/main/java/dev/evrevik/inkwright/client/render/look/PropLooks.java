package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Shared helpers for the looks that draw a prop: horizontal directions, and lines of
 * ink written across a page.
 */
final class PropLooks {

    private PropLooks() {}

    /** How far in front of the page the written lines sit. */
    static final float PROUD = 0.035F;

    /** The ink's body colour, as a fraction of the effect's colour. */
    static final float INK = 0.28F;

    /** The horizontal part of {@code v}, normalized; straight ahead on Z if it has none. */
    static Vec3 flat(Vec3 v) {
        Vec3 h = new Vec3(v.f_82479_, 0, v.f_82481_);
        // A vector with almost no horizontal part, such as straight up or zero, falls back to +Z
        // instead of normalizing nothing.
        return h.m_82556_() < 1.0e-9 ? new Vec3(0, 0, 1) : h.m_82541_();
    }

    /** Horizontal direction from {@code at} toward the eye. */
    static Vec3 toEye(Vec3 at, Vec3 eye) {
        // An eye directly above the point gets the +Z fallback.
        return flat(eye.m_82546_(at));
    }

    /** The horizontal direction perpendicular to {@code dir}. */
    static Vec3 across(Vec3 dir) {
        // A quarter turn in the horizontal plane.
        return flat(new Vec3(-dir.f_82481_, 0, dir.f_82479_));
    }

    /** smoothstep over a clamped {@code t}. */
    static float ease(float t) {
        float s = Math.max(0, Math.min(1, t));
        // ease(0.5) = 0.5 and ease(0.25) ≈ 0.156.
        return s * s * (3 - 2 * s);
    }

    /**
     * Lines as they are WRITTEN: one line per height, each drawn from the left edge
     * toward the right, the next starting only once the previous is complete.
     *
     * @param reveal how many lines have been written; the fraction is the current line's share
     */
    static void written(PoseStack pose, MultiBufferSource buffers, Vec3 eye, Vec3 centre,
                        Vec3 dir, float halfWidth, float[] heights, float reveal,
                        float half, float red, float green, float blue, float alpha) {
        Vec3 side = across(dir);
        Vec3 base = centre.m_82549_(dir.m_82490_(PROUD));
        for (int k = 0; k < heights.length; k++) {
            // With three heights and reveal 1.4, line 0 is full, line 1 is at 40%, and line 2 is
            // skipped. The shares only shrink with k, so breaking at the first empty line is
            // enough, and a reveal of 0 or less draws nothing.
            float share = Math.max(0, Math.min(1, reveal - k));
            if (share <= 0) break;
            Vec3 from = base.m_82549_(side.m_82490_(-halfWidth)).m_82520_(0, heights[k], 0);
            Vec3 to = base.m_82549_(side.m_82490_(-halfWidth + 2 * halfWidth * share)).m_82520_(0, heights[k], 0);
            // A line stays wet until its share reaches 1.
            ink(pose, buffers, eye, from, to, half, red, green, blue, alpha, share < 1);
        }
    }

    /**
     * One laid string as INK: a dark body, plus a wider glow that is stronger while the
     * line is still being written.
     */
    static void ink(PoseStack pose, MultiBufferSource buffers, Vec3 eye, Vec3 a, Vec3 b,
                  float half, float red, float green, float blue, float alpha, boolean wet) {
        // The dark body of the mark.
        Shapes.string(pose, buffers, a, b, eye, half,
                red * INK, green * INK, blue * INK, alpha * 0.9f);
        // The glow around it, brighter while wet.
        float hot = wet ? 0.55f : 0.22f;
        Shapes.string(pose, buffers, a, b, eye, half * 1.8f,
                Math.min(1, red + 0.3f), Math.min(1, green + 0.3f), Math.min(1, blue + 0.3f),
                alpha * hot);
    }

    /** {@code dir} turned halfway toward its {@link #across} direction. */
    static Vec3 quillLean(Vec3 dir) {
        // For a unit horizontal dir, adding the unit across gives the 45° direction.
        return flat(dir.m_82549_(across(dir)));
    }

    /**
     * {@code count} heights spread evenly from {@code top} to {@code bottom}; a single row
     * sits at {@code top}.
     */
    static float[] rows(int count, float top, float bottom) {
        float[] out = new float[count];
        for (int k = 0; k < count; k++) {
            // A count of 1 avoids dividing by zero, and a count of 0 gives an empty array; rows(3,
            // 0.4, −0.4) gives 0.4, 0, −0.4.
            out[k] = count == 1 ? top : top + (bottom - top) * k / (count - 1);
        }
        return out;
    }

    /**
     * A point on a written line. {@code share} 0 is the line's left end and 1 its right.
     */
    static Vec3 along(Vec3 centre, Vec3 dir, float halfWidth, float lift, float share) {
        Vec3 side = across(dir);
        // The same placement as in written(), so the point lies on the drawn line; share 0.5 is
        // its middle.
        return centre.m_82549_(dir.m_82490_(PROUD))
                .m_82549_(side.m_82490_(-halfWidth + 2 * halfWidth * share)).m_82520_(0, lift, 0);
    }

    /**
     * Full opacity up to {@code from}, then a linear fade to zero at the end.
     */
    static float fadeFrom(float t, float from) {
        // fadeFrom(0.9, 0.8) = 0.5.
        return t <= from ? 1 : Math.max(0, (1 - t) / (1 - from));
    }
}
