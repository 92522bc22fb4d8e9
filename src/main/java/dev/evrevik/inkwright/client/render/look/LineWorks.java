package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.InkwrightRenderTypes;
import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.client.render.prop.Chains;
import dev.evrevik.inkwright.client.render.prop.Props;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Shared works for the line-magic figures. Posts, rope and planks go through {@link Props} first, and
 * quads of the same silhouette draw in their place when no model is available.
 */
final class LineWorks {
    /** How far below a point to search for the ground each post settles on. */
    static final double DOWN = 4.0;

    private LineWorks() {}

    /** Drops a point onto the ground beneath it, so lines follow the terrain. */
    static Vec3 grounded(Vec3 at) {
        // Keeps x and z and takes y from the ground, searched at most DOWN below the point.
        return new Vec3(at.f_82479_, GroundDecals.groundY(at, DOWN), at.f_82481_);
    }

    /**
     * A post standing on {@code foot}, drawn as a prop when one is available and as quads otherwise, with a
     * bead on top.
     * @return the top of the post, where a line lands.
     */
    static Vec3 post(PoseStack pose, MultiBufferSource buffers,
            Vec3 foot, Vec3 eye, float height, float r, float g, float b, float alpha) {
        return post(pose, buffers, foot, eye, height, r, g, b, alpha, true);
    }

    /**
     * @param cap draw the bead on top even when the prop post was drawn. The bead is always drawn for the
     *            quad fallback.
     */
    static Vec3 post(PoseStack pose, MultiBufferSource buffers,
            Vec3 foot, Vec3 eye, float height, float r, float g, float b, float alpha, boolean cap) {
        // The top is the foot raised by the full height. It is returned whether the prop or the
        // quads were drawn.
        Vec3 head = foot.m_82520_(0.0, height, 0.0);
        // The prop is only tried above 0.01 alpha and gets alpha clamped to 1. The quad fallback
        // takes the raw alpha.
        boolean drawn = alpha > 0.01F && Props.draw("post", pose, buffers, Props.at(foot)
                .scale(height).alpha(Math.min(1.0F, alpha)));
        // The quad post is the fallback when no prop post was drawn, so nothing double-draws.
        if (!drawn) {
            Shapes.post(pose, buffers, foot, eye, height, 0.06F, r, g, b, alpha * 0.9F);
        }
        if (cap || !drawn) {
            // The bead sits 0.02 above the top so it does not sink into the post's end.
            Shapes.bead(pose, buffers, head.m_82520_(0.0, 0.02, 0.0), 0.07F, r, g, b, alpha * 0.85F);
        }
        return head;
    }

    /**
     * A line of grounded posts from {@code from} to {@code to}, with a sagging line strung between their
     * tops.
     *
     * @param spacing      the wanted horizontal distance between posts
     * @param cord         how far above a post's foot the line is tied
     * @param postHeight   each post's height above the ground
     * @param shown        the fraction of the line to draw, for a line that grows into place
     */
    static void fence(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to, Vec3 eye,
            double spacing, double cord, float postHeight, float shown,
            float r, float g, float b, float alpha) {
        fence(pose, buffers, from, to, eye, spacing, cord, postHeight, shown, r, g, b, alpha, false);
    }

    /**
     * @param real draw the line as rope props between the posts and leave the post caps off; the quad
     *             ribbon is drawn only when no rope was drawn.
     */
    static void fence(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to, Vec3 eye,
            double spacing, double cord, float postHeight, float shown,
            float r, float g, float b, float alpha, boolean real) {
        // A nearly invisible fence returns before any ground lookups or drawing.
        if (alpha <= 0.003F) return;
        final int segments = 4;
        Vec3 span = to.m_82546_(from);
        double length = Math.sqrt(span.f_82479_ * span.f_82479_ + span.f_82481_ * span.f_82481_);
        // Only horizontal distance sets the post count, so a slope adds no posts. At least one
        // span means even a zero-length fence has two posts. Example: length 10, spacing 3 gives
        // round(3.33) = 3 spans and 4 posts.
        int spans = Math.max(1, (int) Math.round(length / spacing));
        List<Vec3> line = new ArrayList<>();
        Vec3 last = null;
        boolean roped = false;
        for (int i = 0; i <= spans; i++) {
            // Posts stop at the first one past the shown fraction. The small slack lets shown = 1
            // still reach the last post despite float rounding. Example: 3 spans, shown 0.5 draws
            // posts 0 and 1.
            if ((float) i / spans > shown + 1.0e-4f) break;
            Vec3 foot = grounded(from.m_82549_(span.m_82490_((double) i / spans)));
            // Caps are left off for a rope fence.
            post(pose, buffers, foot, eye, postHeight, r, g, b, alpha, !real);
            Vec3 tie = foot.m_82520_(0.0, cord, 0.0);
            if (last != null) {
                // The sag is 2.5% of the distance between ties. Example: ties 4 apart dip 0.1 at
                // the middle.
                double dip = last.m_82554_(tie) * 0.025;
                // The real line draws the segment as rope, lit at its midpoint.
                if (real && Chains.cord(pose, buffers, "rope", last, tie, dip, segments, 1.0F,
                        Props.lightAt(last.m_82549_(tie).m_82490_(0.5)), Math.min(1.0F, alpha))) {
                    roped = true;
                }
                // Points along a parabolic sag between the two ties.
                for (int k = 1; k < segments; k++) {
                    double f = (double) k / segments;
                    // The sag is dip * 4f(1-f): zero at both ties and the full dip at f = 0.5.
                    // With 4 segments the rungs sag 0.75, 1 and 0.75 of the dip.
                    Vec3 rung = last.m_82549_(tie.m_82546_(last).m_82490_(f))
                            .m_82492_(0.0, dip * 4.0 * f * (1.0 - f), 0.0);
                    line.add(rung);
                }
            }
            // The tie goes in after its rungs, so the list runs in order along the fence.
            line.add(tie);
            last = tie;
        }
        // A single rope segment drawn anywhere suppresses the whole ribbon. The ribbon also needs
        // at least two points.
        if (line.size() >= 2 && !roped) {
            Shapes.ribbon(pose, buffers, line, eye, 0.035F, r, g, b, alpha * 0.9F);
        }
    }

    /**
     * A beam whose alpha fades from one end to the other. Drawn wide and dim behind a bright narrow core.
     * Each end is at least {@link Shapes#minWidth} wide, so a far beam stays visible.
     *
     * @param half the half-width of the core
     * @param fromAlpha alpha at {@code from}; it fades to {@code toAlpha} at {@code to}
     */
    static void fading(PoseStack pose, MultiBufferSource buffers, Vec3 from, Vec3 to, Vec3 eye,
            float half, float r, float g, float b, float fromAlpha, float toAlpha) {
        Vec3[] ends = {from, to};
        // Each end is widened separately, so a far end can be wider than a near one.
        float[] core = {Math.max(half, Shapes.minWidth(eye, from)), Math.max(half, Shapes.minWidth(eye, to))};
        float[] wide = {core[0] * 1.4f, core[1] * 1.4f};
        float deep = Shapes.deep(r, g, b);
        // The halo goes first, at 60% alpha, so the core draws over it. Squaring the colour
        // deepens it, e.g. 0.5 becomes 0.25 before the deep factor.
        Shapes.strip(pose, buffers, InkwrightRenderTypes.decal(Billboards.CORE),
                ends, wide, 2, eye, null, true, r * r * deep, g * g * deep, b * b * deep,
                fromAlpha * 0.6f, toAlpha * 0.6f);
        Shapes.strip(pose, buffers, Shapes.lit(Billboards.CORE, r, g, b),
                ends, core, 2, eye, null, true, r, g, b, fromAlpha, toAlpha);
    }

    /**
     * A plank prop at {@code at}, turned across the line direction {@code along}. Returns true when alpha
     * is too low to draw anything.
     */
    static boolean plank(PoseStack pose, MultiBufferSource buffers,
            Vec3 at, Vec3 along, float scale, float alpha) {
        // An invisible plank reports true, the same as a drawn prop.
        if (alpha <= 0.01F) return true;
        // Turns along a quarter turn in the horizontal plane and drops its y. Example: (1, 0, 0)
        // becomes (0, 0, 1).
        Vec3 across = new Vec3(-along.f_82481_, 0, along.f_82479_);
        return Props.draw("plank", pose, buffers, Props.at(at).facing(across)
                .scale(scale).alpha(Math.min(1.0F, alpha)));
    }
}
