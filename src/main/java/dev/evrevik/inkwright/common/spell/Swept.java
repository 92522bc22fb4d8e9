package dev.evrevik.inkwright.common.spell;

import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Effects drawn along curves: slash marks laid along a crescent, arcs strung along a thread, and
 * the {@code [CLEAVE]} effect that sweeps a bowed crescent from the caster toward where they look.
 */
public final class Swept {
    private Swept() {}

    /**
     * Hooks the cleave effect up to ModSpells.CLEAVE.
     */
    public static void install() {
        SpellEffects.register(ModSpells.CLEAVE, new Cut());
    }

    /** Spacing of the slash marks along a crescent, kept between {@code MIN_MARKS} and {@code MAX_MARKS}. */
    private static final double MARK_STEP = 1.9;
    private static final int MIN_MARKS = 2;
    private static final int MAX_MARKS = 8;
    private static final double REACH_SHARE = 0.5;

    /** Spacing of the arcs along a thread, kept between {@code MIN_LINKS} and {@code MAX_LINKS}. */
    private static final double LINK_STEP = 0.7;
    private static final int MIN_LINKS = 2;
    private static final int MAX_LINKS = 8;
    /** How much of the control points' offset a cubic curve reaches at its middle. */
    private static final double BOW_AT_MIDDLE = 0.75;
    private static final double TINY = 1.0e-4;

    /** The cleave's bow depth is this share of its reach, clamped between the least and most. */
    private static final double CUT_SAG_SHARE = 0.12;
    private static final double CUT_SAG_LEAST = 0.3;
    private static final double CUT_SAG_MOST = 1.2;

    /** How far in front of the eyes the cleave starts. */
    private static final double CUT_CLEARANCE = 0.9;
    /** A reach shorter than this draws no cleave. */
    private static final double CUT_SHORTEST = 1.2;
    /** A look this steep (vertical component) bows the cleave back horizontally instead of downward. */
    private static final double CUT_STEEP = 0.9;

    /**
     * A curve from {@code from} to {@code to} whose middle is bowed {@code depth} blocks in the
     * direction of {@code out}.
     */
    public static Curve bowed(final Vec3 from, final Vec3 to, final Vec3 out, final double depth) {
        final Vec3 along = to.m_82546_(from);
        final double reach = out.m_82553_();
        // With both inner points of the cubic moved by push, the middle moves by 3/8 + 3/8 = 0.75
        // push. So push is out made unit length and scaled by depth / 0.75. For example, depth 0.6
        // puts the control points 0.8 off. A zero-length out gives a straight curve.
        final Vec3 push = reach < TINY ? Vec3.f_82478_ : out.m_82490_(depth / (reach * BOW_AT_MIDDLE));
        return new Curve(from, from.m_82549_(along.m_82490_(1.0 / 3.0)).m_82549_(push),
                from.m_82549_(along.m_82490_(2.0 / 3.0)).m_82549_(push), to);
    }

    /**
     * A curve that leaves {@code from} along {@code away} (scaled by {@code back}) and arrives at
     * {@code to} from the {@code side} (scaled by {@code swing}).
     */
    public static Curve slung(final Vec3 from, final Vec3 away, final double back, final Vec3 to, final Vec3 side,
                              final double swing) {
        return new Curve(from, from.m_82549_(away.m_82490_(back)), to.m_82549_(side.m_82490_(swing)), to);
    }

    /** Lays evenly spaced slash marks along {@code curve}, each turned to follow it. */
    public static void crescent(final ServerLevel level, final Curve curve, final int colorARGB) {
        final double length = curve.length();
        if (length < TINY) {return;}
        // For example, length 5.7 gives 3 marks, length 1 is raised to 2, and length 20 is capped
        // at 8.
        final int marks = count(length, MARK_STEP, MIN_MARKS, MAX_MARKS);
        final double step = length / marks;
        for (int i = 0; i < marks; i++) {
            // Each mark sits at the centre of its own step, so none falls on an end: length 6 with
            // 3 marks puts them at 1, 3 and 5.
            final double along = (i + 0.5) * step;
            final Vec3 at = curve.pointAtDistance(along);
            Vec3 heading = curve.derivativeAt(curve.tAtDistance(along));
            final double pace = heading.m_82553_();
            // Where the curve stalls there is no heading to turn a mark by, so that mark is
            // skipped.
            if (pace < TINY) {continue;}
            heading = heading.m_82490_(1.0 / pace);
            // Each slash spans half a step, leaving gaps between the marks.
            Sfx.slash(level, at, across(heading), roll(heading), step * 0.5, colorARGB);
        }
    }

    /** Strings arcs from point to point along {@code curve}. */
    public static void thread(final ServerLevel level, final Curve curve, final int colorARGB) {
        final double length = curve.length();
        if (length < TINY) {return;}
        final int links = count(length, LINK_STEP, MIN_LINKS, MAX_LINKS);
        final double step = length / links;
        // The links are chained end to end, and the last one ends exactly at the full length.
        Vec3 previous = curve.pointAtDistance(0.0);
        for (int i = 1; i <= links; i++) {
            final Vec3 here = curve.pointAtDistance(step * i);
            Sfx.arc(level, previous, here, colorARGB);
            previous = here;
        }
    }

    private static int count(final double length, final double step, final int least, final int most) {
        // Rounds half up: 2.45 / 0.7 = 3.5 gives 4.
        final int wanted = (int) Math.round(length / step);
        return Math.max(least, Math.min(most, wanted));
    }

    /** The horizontal direction perpendicular to {@code heading}; +X when heading is vertical. */
    private static Vec3 across(final Vec3 heading) {
        // Crossing with up gives a horizontal perpendicular. It is zero when heading is vertical,
        // which is why the +X fallback exists.
        final Vec3 side = heading.m_82537_(Sfx.UP);
        final double reach = side.m_82553_();
        if (reach < TINY) {return new Vec3(1.0, 0.0, 0.0);}
        return side.m_82490_(1.0 / reach);
    }

    /** The tilt, in degrees, of a unit {@code heading} above or below the horizontal (negated). */
    private static float roll(final Vec3 heading) {
        // The clamp keeps asin from returning NaN when rounding pushes the value just past ±1.
        final double lift = Math.max(-1.0, Math.min(1.0, heading.f_82480_));
        // A heading climbing at 30° gives -30.
        return (float) -Math.toDegrees(Math.asin(lift));
    }

    private static final class Cut implements SpellEffects.Effect {
        @Override
        public void onPlace(final ServerLevel level, final Player player, final Vec3 impact) {
            Vec3 axisRaw = player.m_20154_();
            // A zero look vector draws nothing, not even the crack.
            if (axisRaw.m_82556_() < TINY) {return;}
            axisRaw = axisRaw.m_82541_();
            final Vec3 axis = axisRaw;
            final Vec3 anchor = player.m_146892_().m_82549_(axis.m_82490_(CUT_CLEARANCE));
            final Vec3 struck = Casting.rayEnd(level, player, Casting.reachOf(ModSpells.CLEAVE.bearing()));
            // The crack is drawn before the reach check, so a cleave too short for a crescent
            // still shows it.
            crack(level, player, axis);
            final double reach = struck.m_82546_(anchor).m_82553_();
            // For example, a struck point 1 block past the anchor draws no crescent.
            if (reach < CUT_SHORTEST) {return;}
            // Reach 5 gives a sag of 0.6; reach 2 gives 0.24, raised to 0.3; reach 15 gives 1.8,
            // capped at 1.2.
            final double sag = Math.max(CUT_SAG_LEAST, Math.min(CUT_SAG_MOST, reach * CUT_SAG_SHARE));
            // bow downward, unless looking steeply up or down, then back against the look
            final Vec3 out = Math.abs(axis.f_82480_) > CUT_STEEP ? new Vec3(-axis.f_82479_, 0.0, -axis.f_82481_)
                    : new Vec3(0.0, -1.0, 0.0);
            Swept.crescent(level, Swept.bowed(anchor, struck, out, sag), ModSpells.CLEAVE.verb().colour());
        }

        /** Shows a crack on the first block face the caster's look meets within the cleave's reach. */
        private static void crack(final ServerLevel level, final Player player, final Vec3 axis) {
            final Vec3 eye = player.m_146892_();
            final BlockHitResult hit = level.m_45547_(new ClipContext(eye,
                    eye.m_82549_(axis.m_82490_(Casting.reachOf(ModSpells.CLEAVE.bearing()))),
                    ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, player));
            // The clip only meets blocks, so a miss shows nothing.
            if (hit.m_6662_() != HitResult.Type.BLOCK) {return;}
            final Direction face = hit.m_82434_();
            Sfx.vfx(level, "impact_crack", hit.m_82450_(),
                    new Vec3(face.m_122429_(), face.m_122430_(), face.m_122431_()), 1.2f);
        }
    }
}
