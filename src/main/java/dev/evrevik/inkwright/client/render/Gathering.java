package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.render.bolt.Billboards;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.spell.CostFormula;
import dev.evrevik.inkwright.common.spell.Diagram;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;

/**
 * Motes streaking in toward a magic circle as it gathers, more of them for a costlier diagram.
 */
public final class Gathering {
    private Gathering() {
    }

    /** How much wider the dark fibre is than the lit one. */
    private static final float TWIN = 1.16f;
    /** Full mote count up to this distance, thinning out until nothing is drawn past the far one. */
    private static final double NEAR_FULL = 16.0;
    private static final double FAR_GONE = 48.0;

    /** The fewest motes drawn once the count is thinned by distance. */
    private static final int FLOOR = 4;

    /** Half the width of a lit mote's streak. */
    private static final float HALF_WIDTH = 0.030f;

    /** Salt for the motes' seed. */
    private static final int KIND = 71;

    /**
     * Draws the gathering motes around the circle, unless it does not gather, is quiet, has no valid diagram or is too far away.
     */
    public static void draw(MagicCircleEntity circle, Diagram diagram, float age, boolean quiet, PoseStack pose, MultiBufferSource buffers, double distance, float red, float green, float blue, float alpha) {
        // The cheap checks come first, so the diagram's cost is only computed for circles that
        // will draw.
        if (!circle.gathers() || quiet || diagram == null || !diagram.isValid() || distance > FAR_GONE) {
            return;
        }

        float phase = GatherShape.phase(age);
        // Once the motes have arrived, the gathering draws nothing more.
        if (phase >= 1f) {
            return;
        }
        float glow = GatherShape.glow(phase);
        // Glow falls to 0 at arrival, and this drops the last near-invisible frames.
        if (glow <= 0.01f) {
            return;
        }

        // 60 is the ceremony cost: any diagram costing 60 or more draws MAX_MOTES before distance
        // thinning.
        int num = GatherShape.motes(CostFormula.finalCost(diagram, 1f), 60f);
        int grown = share(num, distance);
        if (grown <= 0) {
            return;
        }

        float reach = circle.getScale() * GatherShape.REACH;

        // Nothing to draw when the streaks have no length yet.
        float aloft = GatherShape.streak(phase) * reach;
        // Streak length is 0.32 × phase × reach, so this only skips the very start of the
        // gathering.
        if (aloft <= 0.001f) {
            return;
        }

        // A darker, deeper tint of the colour for the fibre under the lit one.
        float deep = 0.38f / Math.max(0.25f, Math.max(red, Math.max(green, blue)));
        float darkRed = red * red * deep;
        float darkGreen = green * green * deep;
        float darkBlue = blue * blue * deep;

        RenderType lit = InkwrightRenderTypes.trail(Billboards.FLARE_STREAK);
        RenderType dark = InkwrightRenderTypes.decal(Billboards.FLARE_STREAK);

        // The inputs depend only on the circle's id and colour, so they are the same every frame
        // for a given circle.
        long seed = Volume.seed(circle.m_19879_(), 0, 0, circle.getColorARGB(), KIND);

        // These arrays are reused for every mote, so the loop allocates nothing per mote.
        double[] away = new double[6];
        double[] side = new double[6];

        for (int i = 0; i < grown; i++) {
            // Each mote's direction, lifted into the upper hemisphere.
            Volume.sphere(seed, i, grown, 0.7f, away);
            GatherShape.lift(away);

            // Each mote arrives on its own schedule.
            float own = GatherShape.own(phase, Volume.unit(seed, i, 17));
            // own stays 0 until a late mote starts, so that mote sits at the full reach with no
            // streak until then.
            float offset = GatherShape.radius(own) * reach;
            float tail = GatherShape.streak(own) * reach;
            if (tail <= 0.001f) {
                // A zero-length streak has no direction to draw.
                continue;
            }

            Volume.perpendicular(away[0], away[1], away[2], seed, i, side);

            // The head is the end nearer the circle, and the streak trails outward behind it.
            double head = offset;
            double rear = offset + tail;

            // Per-mote brightness varies a little around the shared glow.
            float fade = alpha * glow * (0.55f + 0.45f * Volume.unit(seed, i, 23));

            emit(pose, buffers, lit, dark, away, side, head, rear, red, green, blue, darkRed, darkGreen, darkBlue, fade);
        }
    }

    /**
     * One mote, head to tail: a dark fibre under a lit one.
     */
    private static void emit(PoseStack pose, MultiBufferSource buffers, RenderType lit, RenderType dark, double[] away, double[] side, double head, double rear, float red, float green, float blue, float darkRed, float darkGreen, float darkBlue, float alpha) {
        // The dark fibre is emitted before the lit one.
        if (alpha <= 0.01f) {
            return;
        }

        // The dark fibre runs a little longer at both ends and a little wider than the lit one.
        double grow = (rear - head) * 0.08;
        Billboards.oriented(pose, buffers, dark, 0, 0, 0, away[0], away[1], away[2], side[0], side[1], side[2], (float) (head - grow), (float) (rear + grow), HALF_WIDTH * TWIN, darkRed, darkGreen, darkBlue, alpha * 0.62f);
        Billboards.oriented(pose, buffers, lit, 0, 0, 0, away[0], away[1], away[2], side[0], side[1], side[2], (float) head, (float) rear, HALF_WIDTH, red, green, blue, alpha);
    }

    /** The full count up close, thinned linearly with distance past {@link #NEAR_FULL}, but never below {@link #FLOOR}. */
    private static int share(int full, double dist) {
        if (dist <= NEAR_FULL) {
            return full;
        }

        // gone equals FAR_GONE. Example: at 32 blocks want is 0.5, so 30 motes thin to 15. At 48
        // want is 0 and FLOOR applies.
        double gone = NEAR_FULL + (FAR_GONE - NEAR_FULL);
        double want = 1.0 - (dist - NEAR_FULL) / (gone - NEAR_FULL);

        return Math.max(FLOOR, (int) Math.round(full * want));
    }
}
