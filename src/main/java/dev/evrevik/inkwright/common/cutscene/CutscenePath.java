package dev.evrevik.inkwright.common.cutscene;

import dev.evrevik.inkwright.common.entity.serpent.SerpentCinema;
import dev.evrevik.inkwright.common.entity.serpent.SerpentSpine;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The virtual camera for a {@link Scene}. It reads the world only through the {@link World} port (ground
 * height and a clip ray), and the scene geometry comes in as a small {@code Vec3[]} of probed anchors.
 */
public final class CutscenePath {

    /**
     * This is the half-width, in ticks, of the fade to black around each faded cut.
     */
    public static final int FADE = 6;
    public static final int BARS_IN = 8;
    public static final double BAR_SHARE = 0.128;
    public static final int CAPTION_FADE = 5;
    public static final int TITLE_FADE = 10;
    public static final int HINT_AFTER = 20;
    public static final int SKIP_HOLD = 10;
    public static final double CLEARANCE = 0.25;
    public static final double OVER_GROUND = 2.0;
    public static final double SHAKE_EYE = 0.07;

    /**
     * These ticks must stay in ascending order, because each schedule tests them in turn to pick
     * the shot.
     */
    public static final int ENTER_DOOR = 6;
    public static final int ENTER_SPIRAL = 44;
    public static final int ENTER_TOP = 112;
    public static final int ENTER_SETTLED = 150;
    public static final int ENTER_FOOT = 154;
    public static final int ENTER_HOME = 182;
    public static final int ENTER_BARS_OUT = 188;

    public static final int BREACH_OUTSIDE = 6;
    public static final int BREACH_HELD = 56;
    public static final int BREACH_BURST = 57;
    public static final int BREACH_ROAR = 63;
    public static final int BREACH_ON_HEAD = 72;
    public static final int BREACH_INSIDE = 78;
    public static final int BREACH_BREATH = 95;
    public static final int BREACH_PUSHED = 122;
    public static final int BREACH_HOME = 132;

    public static final int INTRO_EYES = 6;
    public static final int INTRO_RISE = 44;
    public static final int INTRO_WIDE = 96;
    public static final int INTRO_CLOSE = 136;
    public static final int INTRO_HOME = 190;
    public static final int INTRO_BARS_OUT = 192;

    public static final int FALL_CLOSE = 6;
    public static final int FALL_RIM = 30;
    public static final int FALL_CRASH = 64;
    public static final int FALL_SMOULDER = 112;
    public static final int FALL_HOME = 190;
    public static final int FALL_BARS_OUT = 192;

    private CutscenePath() {
    }

    /**
     * What the camera may ask of the world. {@link #ground} answers NaN when the height is unknown, in which
     * case the camera keeps the height the shot asked for.
     */
    public interface World {
        double ground(double x, double z);

        /**
         * This returns the point where the ray from the first point to the second is first
         * blocked, or null when nothing blocks it.
         */
        @Nullable Vec3 clip(Vec3 from, Vec3 to);

        /** An open world: no ground is known and nothing blocks the camera. */
        World OPEN = new World() {
            @Override public double ground(double x, double z) {
                return Double.NaN;
            }

            @Override public @Nullable Vec3 clip(Vec3 from, Vec3 to) {
                return null;
            }
        };
    }

    /** The player's live camera. {@code head} and {@code facing}, when present, replace the scripted serpent. */
    public record Live(Vec3 eye, float yaw, float pitch, @Nullable Vec3 head, @Nullable Vec3 facing) {
    }

    /** An eye position and the look it aims. */
    public record Pose(Vec3 eye, float yaw, float pitch) {
    }

    /** Where the camera is {@code t} ticks in: the scheduled pose plus the handheld shake. */
    public static Pose frame(Scene scene, Vec3[] anchors, double t, Live live, World world) {
        Pose pose = pose(scene, anchors, t, live, world);
        double k = shake(scene, t);
        // Below this strength the scheduled pose is returned unchanged.
        if (k <= 1e-4) {
            return pose;
        }
        // Each axis mixes two sines of different rates. The yaw moves at most 2.0 times k degrees
        // and the pitch at most 1.6 times k degrees.
        float dy = (float) (k * (1.4 * Math.sin(t * 2.9 + 0.7) + 0.6 * Math.sin(t * 6.1 + 1.9)));
        float dp = (float) (k * (1.1 * Math.sin(t * 3.7 + 2.1) + 0.5 * Math.sin(t * 7.3)));
        // The eye moves at most 0.07 times k blocks along each axis.
        Vec3 eye = pose.eye().m_82520_(
                k * 0.07 * Math.sin(t * 4.3),
                k * 0.07 * Math.sin(t * 3.1 + 1.0),
                k * 0.07 * Math.sin(t * 5.2 + 2.0));
        // The pitch is clamped to the range -90 to 90 after the shake is added. The yaw is left
        // unclamped.
        return new Pose(eye, pose.yaw() + dy, Mth.m_14036_(pose.pitch() + dp, -90f, 90f));
    }

    public static Pose pose(Scene scene, Vec3[] anchors, double t, Live live, World world) {
        // The negated test also sends NaN ticks to the player's own view.
        if (!(t >= 0 && t < scene.ticks())) {
            return body(live);
        }
        return switch (scene) {
            // Each schedule indexes the anchors directly. The enter scene needs a[0] and a[1], the
            // breach and intro scenes need a[0] to a[3], and the fall scene needs a[0] to a[5].
            case SPIRE_ENTER -> enter(anchors, t, live, world);
            case SPIRE_BREACH -> breach(anchors, t, live, world);
            case WARDEN_INTRO -> intro(anchors, t, live, world);
            case WARDEN_FALL -> fall(anchors, t, live, world);
            default -> body(live);
        };
    }

    // ------------------------------------------------------------------
    // The four schedules.
    // ------------------------------------------------------------------

    /** Around the door, up the spiral to the crown, onto the serpent's head, then back out to the foot. */
    private static Pose enter(Vec3[] a, double t, Live live, World world) {
        if (t < ENTER_DOOR || t >= ENTER_HOME) {
            return body(live);
        }
        double floor = a[0].f_82480_;
        double crownY = a[1].f_82479_;
        double door = a[1].f_82480_;
        double s = scale(a);
        Vec3 head = head(Scene.SPIRE_ENTER, a, t, live);

        if (t < ENTER_SPIRAL) {
            double k = smooth((t - ENTER_DOOR) / (double) (ENTER_SPIRAL - ENTER_DOOR));
            Vec3 eye = guard(world, polar(a, door + 0.25 - 0.06 * k, Mth.m_14139_(k, 96, 86) * s, floor + (12 + 2 * k) * s));
            Vec3 look = new Vec3(a[0].f_82479_, floor + (56 + 4 * k) * s, a[0].f_82481_);
            return aim(eye, look, live);
        }
        if (t < ENTER_TOP) {
            // k is linear here, not smoothed, so the climb runs at a constant rate and the cut at
            // ENTER_SPIRAL is a hard cut.
            double k = (t - ENTER_SPIRAL) / (double) (ENTER_TOP - ENTER_SPIRAL);
            double y = Mth.m_14139_(k, floor + 14 * s, crownY + 10 * s);
            // The orbit radius shrinks as the camera climbs the tapering spire.
            double radius = (36 - 3 * (y - floor) / (106 * s)) * s;
            // Three fifths of a turn around the column over the climb.
            Vec3 eye = guard(world, polar(a, door + 0.60 - 3.7699111843077517 * (1 - k), radius, y));
            // The look point leads the eye by 0.45 rad around the column, 6s higher and 4.6s
            // outside the spire surface at that height.
            Vec3 coil = polar(a, door + 0.60 - 3.7699111843077517 * (1 - k) + 0.45, radiusAt(a, y + 6 * s) + 4.6 * s, y + 6 * s);
            // The look stays on the coil for the first 70% of the climb and blends to the head
            // over the last 30%.
            Vec3 look = lerp(coil, head, smooth((k - 0.7) / 0.3));
            return aim(eye, look, live);
        }
        if (t < ENTER_FOOT) {
            // Crown: behind and above the serpent's head, looking along its facing.
            Vec3 dir = facing(Scene.SPIRE_ENTER, a, live, head);
            // The divisor ends at ENTER_SETTLED, so k saturates at tick 150 and the crown shot
            // holds still until ENTER_FOOT.
            double k = smooth((t - ENTER_TOP) / (double) (ENTER_SETTLED - ENTER_TOP));
            Vec3 back = flat(dir, head, a).m_82490_(-1);
            Vec3 eye = head.m_82549_(back.m_82490_(Mth.m_14139_(k, 12, 9.5))).m_82520_(0, Mth.m_14139_(k, 3.5, 2.5), 0);
            Vec3 look = head.m_82549_(dir.m_82490_(4));
            return aim(eye, look, live);
        }
        // Foot: from the player's eye out beside the door, stopped short of anything in the way.
        double k = smooth((t - ENTER_FOOT) / (double) (ENTER_HOME - ENTER_FOOT));
        Vec3 wanted = polar(a, door + 1.4, 7.5 * s, floor + Mth.m_14139_(k, 12, 9.5) * s);
        // The clip ray starts at the player's eye, so the closing eye is never placed past
        // something the player's view would hit.
        Vec3 eye = clipped(world, live.eye(), wanted);
        Vec3 look = polar(a, door - 0.6, 6 * s, floor + 1.5);
        return aim(eye, look, live);
    }

    /** A dolly outside the spire onto the hole and the serpent, then a push from the player's eye toward the hole. */
    private static Pose breach(Vec3[] a, double t, Live live, World world) {
        if (t < BREACH_OUTSIDE || t >= BREACH_HOME) {
            return body(live);
        }
        double floor = a[0].f_82480_;
        double door = a[1].f_82480_;
        double s = scale(a);
        Vec3 hole = a[2];

        if (t < BREACH_INSIDE) {
            Vec3 head = head(Scene.SPIRE_BREACH, a, t, live);
            // k saturates at BREACH_HELD, so the eye stops at the end of the dolly and holds there
            // until BREACH_INSIDE.
            double k = smooth((t - BREACH_OUTSIDE) / (double) (BREACH_HELD - BREACH_OUTSIDE));
            Vec3 start = guard(world, polar(a, door + 0.47, 50 * s, floor + 64 * s));
            Vec3 end = guard(world, polar(a, door + 0.40, 45 * s, floor + 61.5 * s));
            Vec3 eye = lerp(start, end, k);
            // Onto the hole while the dolly runs, then over to the serpent's head.
            Vec3 look = t < BREACH_HELD
                    ? lerp(polar(a, door, 12 * s, floor + 70 * s), hole, k)
                    : lerp(hole, head, smooth((t - BREACH_HELD) / (double) (BREACH_ON_HEAD - BREACH_HELD)));
            return aim(eye, look, live);
        }

        Vec3 from = live.eye();
        // Horizontal direction away from the hole, with fallbacks when it degenerates.
        Vec3 outward = new Vec3(from.f_82479_ - hole.f_82479_, 0, from.f_82481_ - hole.f_82481_);
        // If the player stands straight above or below the hole, the column axis gives the outward
        // direction instead. If that also degenerates, +X is used.
        if (outward.m_82556_() < 1e-6) {
            outward = new Vec3(a[0].f_82479_ - hole.f_82479_, 0, a[0].f_82481_ - hole.f_82481_);
        }
        outward = outward.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : outward.m_82541_();
        // The push starts 1.2 blocks outward from the player's eye and 0.4 blocks above it.
        Vec3 origin = from.m_82549_(outward.m_82490_(1.2)).m_82520_(0, 0.4, 0);

        Vec3 axis = hole.m_82546_(origin);
        axis = axis.m_82556_() < 1e-6 ? Vec3.f_82478_ : axis.m_82541_();
        double push = 2.4 * smooth((t - BREACH_INSIDE) / (double) (BREACH_PUSHED - BREACH_INSIDE));
        // The ray starts at the player's eye, not at the origin, so anything between the player
        // and the pushed point stops the camera.
        Vec3 eye = clipped(world, from, origin.m_82549_(axis.m_82490_(push)));
        Pose there = aim(eye, hole, live);

        if (t < BREACH_PUSHED) {
            return there;
        }
        // Ease back to the player's own view.
        double k = smooth((t - BREACH_PUSHED) / (double) (BREACH_HOME - BREACH_PUSHED));
        return new Pose(lerp(there.eye(), from, k),
                Mth.m_14189_((float) k, there.yaw(), live.yaw()),
                (float) Mth.m_14139_(k, there.pitch(), live.pitch()));
    }

    /** Low on the serpent, across the arena, wide over the spire, then up in front of the mouth. */
    private static Pose intro(Vec3[] a, double t, Live live, World world) {
        if (t < INTRO_EYES || t >= INTRO_HOME) {
            return body(live);
        }
        double floor = a[0].f_82480_;
        double bed = a[1].f_82479_ + 1.0;
        double rimR = a[3].f_82479_;
        double wall = a[3].f_82480_;
        double s = scale(a);
        Vec3 head = head(Scene.WARDEN_INTRO, a, t, live);
        Vec3 dir = facing(Scene.WARDEN_INTRO, a, live, head);

        if (t < INTRO_RISE) {
            Vec3 inward = inward(a, head, wall);
            double k = smooth((t - INTRO_EYES) / (double) (INTRO_RISE - INTRO_EYES));
            Vec3 eye = head.m_82549_(inward.m_82490_(Mth.m_14139_(k, 13.5, 11)));
            // The eye height is pinned just above the bed, whatever height the head is at.
            eye = new Vec3(eye.f_82479_, bed + 1.9, eye.f_82481_);
            Vec3 look = head.m_82549_(dir.m_82490_(4.5)).m_82520_(0, 2, 0);
            return aim(eye, look, live);
        }
        if (t < INTRO_WIDE) {
            double k = smooth((t - INTRO_RISE) / (double) (INTRO_WIDE - INTRO_RISE));
            // The eye sits on the far side of the arena from the wall angle, at 45% of the rim
            // radius.
            Vec3 eye = polar(a, wall + Math.PI - 0.7, rimR * 0.45, bed + Mth.m_14139_(k, 1.8, 3.6));
            return aim(eye, head.m_82520_(0, 1.5, 0), live);
        }
        if (t < INTRO_CLOSE) {
            double k = smooth((t - INTRO_WIDE) / (double) (INTRO_CLOSE - INTRO_WIDE));
            Vec3 eye = guard(world, polar(a, wall + 1.1 + 0.12 * k, 118 * s, floor + 42 * s));
            Vec3 look = new Vec3(a[0].f_82479_, floor + 64 * s, a[0].f_82481_);
            return aim(eye, look, live);
        }
        {
            double k = smooth((t - INTRO_CLOSE) / (double) (INTRO_HOME - INTRO_CLOSE));
            Vec3 inward = inward(a, head, wall);
            Vec3 eye = head.m_82549_(inward.m_82490_(13 + 3 * k));
            eye = new Vec3(eye.f_82479_, bed + 8.5, eye.f_82481_);
            return aim(eye, SerpentSpine.mouth(head, dir), live);
        }
    }

    /** Off the falling serpent's rear, beside the rim as it drops, then out over where it comes to rest. */
    private static Pose fall(Vec3[] a, double t, Live live, World world) {
        if (t < INTRO_EYES || t >= FALL_HOME) {
            return body(live);
        }
        double floor = a[0].f_82480_;
        double bed = a[1].f_82479_ + 1.0;
        double s = scale(a);
        Vec3 rim = a[3];
        Vec3 lip = a[4];
        double rimR = a[5].f_82479_;
        double wall = a[5].f_82480_;
        double k1 = a[5].f_82481_;
        Vec3 head = head(Scene.WARDEN_FALL, a, t, live);

        if (t < FALL_RIM) {
            Vec3 dir = facing(Scene.WARDEN_FALL, a, live, head);
            double k = smooth((t - INTRO_EYES) / (double) (FALL_RIM - INTRO_EYES));
            // Well below the bed the rear is on the wall: step outward and up instead of inward and down.
            double sign = rim.f_82480_ < bed - 8 ? -1 : 1;
            Vec3 outside = inward(a, rim, wall).m_82490_(sign);
            // On the wall side the eye sits 3 blocks up. Otherwise it sits 7 blocks down.
            Vec3 eye = rim.m_82549_(outside.m_82490_(Mth.m_14139_(k, 13, 11))).m_82520_(0, sign < 0 ? 3 : -7, 0);
            return aim(eye, SerpentSpine.mouth(head, dir), live);
        }
        if (t < FALL_CRASH) {
            double k = smooth((t - FALL_RIM) / (double) (FALL_CRASH - FALL_RIM));
            Vec3 eye = polar(a, wall + 0.32, rimR + Mth.m_14139_(k, 0.6, 2.4), bed + Mth.m_14139_(k, 3.4, 2.8));
            return aim(eye, head, live);
        }
        // The standoff is ±0.5 rad, toward the side of the wall angle that lies farther from the
        // door lines.
        double standoff = clearOf(a[1].f_82480_, wall) * 0.5;
        double horizontal = Math.hypot(lip.f_82479_ - a[0].f_82479_, lip.f_82481_ - a[0].f_82481_);
        if (t < FALL_SMOULDER) {
            double k = smooth((t - FALL_CRASH) / (double) (FALL_SMOULDER - FALL_CRASH));
            // The radius is measured from the column axis out past the lip by 46s to 43s, at 2.5
            // above the height stored in a[5].
            Vec3 stand = polar(a, wall + standoff, horizontal + Mth.m_14139_(k, 46, 43) * s, k1 + 2.5);
            Vec3 eye = guard(world, stand);
            // The look drops from 14 to 4 blocks above the lip during the first 10 ticks after the
            // crash.
            Vec3 look = lerp(lip.m_82520_(0, 14, 0), lip.m_82520_(0, 4, 0), smooth((t - FALL_CRASH) / 10.0));
            return aim(eye, look, live);
        }
        {
            // The divisor 72 makes k reach 1 at tick 184, so the final framing holds still for the
            // last six ticks before FALL_HOME.
            double k = smooth((t - FALL_SMOULDER) / 72.0);
            Vec3 stand = polar(a, wall - standoff * 0.7, horizontal + Mth.m_14139_(k, 24, 13) * s, k1 + Mth.m_14139_(k, 8, 4.5));
            Vec3 eye = guard(world, stand);
            Vec3 look = polar(a, wall, radiusAt(a, floor) + 6 * s, floor + 6 * s);
            return aim(eye, lerp(lip.m_82520_(0, 1, 0), look, 0.35), live);
        }
    }

    /** Every cut in the scene. */
    public static int[] cuts(Scene scene) {
        return switch (scene) {
            case SPIRE_ENTER -> new int[] { ENTER_DOOR, ENTER_SPIRAL, ENTER_TOP, ENTER_FOOT, ENTER_HOME };
            case SPIRE_BREACH -> new int[] { BREACH_OUTSIDE, BREACH_INSIDE };
            case WARDEN_INTRO -> new int[] { INTRO_EYES, INTRO_RISE, INTRO_WIDE, INTRO_CLOSE, INTRO_HOME };
            case WARDEN_FALL -> new int[] { FALL_CLOSE, FALL_RIM, FALL_CRASH, FALL_SMOULDER, FALL_HOME };
            default -> NO_TIMES;
        };
    }

    /** The cuts that are hidden under a fade to black. */
    public static int[] fadedCuts(Scene scene) {
        return switch (scene) {
            case SPIRE_ENTER -> new int[] { ENTER_DOOR, ENTER_FOOT, ENTER_HOME };
            // Both breach cuts are faded. The change of look at BREACH_HELD is a continuous blend,
            // not a cut.
            case SPIRE_BREACH -> new int[] { BREACH_OUTSIDE, BREACH_INSIDE };
            case WARDEN_INTRO -> new int[] { INTRO_EYES, INTRO_HOME };
            case WARDEN_FALL -> new int[] { FALL_CLOSE, FALL_SMOULDER, FALL_HOME };
            default -> NO_TIMES;
        };
    }

    /** Whether a cut lands inside {@code (from, to]}. */
    public static boolean cutWithin(Scene scene, double from, double to) {
        for (int cut : cuts(scene)) {
            // The window is half-open, so a step that ends exactly on a cut counts. A zero-length
            // step never does.
            if (cut > from && cut <= to) {
                return true;
            }
        }
        return false;
    }

    /**
     * This one empty array is shared by every scene that has no times.
     */
    private static final int[] NO_TIMES = new int[0];

    /** The tick from which the bars start to leave. */
    public static int barsOut(Scene scene) {
        return switch (scene) {
            case SPIRE_ENTER -> ENTER_BARS_OUT;
            case SPIRE_BREACH -> BREACH_HOME;
            case WARDEN_INTRO -> INTRO_BARS_OUT;
            case WARDEN_FALL -> FALL_BARS_OUT;
            default -> 0;
        };
    }

    /** The shot boundaries, the caption edges and the kick ticks of a scene. */
    public static int[] keyTimes(Scene scene) {
        int[] shots = switch (scene) {
            case SPIRE_ENTER -> new int[] { 0, ENTER_DOOR, ENTER_SPIRAL, ENTER_TOP, ENTER_SETTLED, ENTER_FOOT, ENTER_HOME,
                    ENTER_BARS_OUT, BARS_IN, HINT_AFTER, scene.ticks() };
            case SPIRE_BREACH -> new int[] { 0, BREACH_OUTSIDE, BREACH_HELD, BREACH_BURST, BREACH_ROAR, BREACH_ON_HEAD,
                    BREACH_INSIDE, BREACH_BREATH, BREACH_PUSHED, BREACH_HOME, BARS_IN, HINT_AFTER, scene.ticks() };
            case WARDEN_INTRO -> new int[] { 0, INTRO_EYES, INTRO_RISE, INTRO_WIDE, INTRO_CLOSE, INTRO_HOME, INTRO_BARS_OUT,
                    BARS_IN, HINT_AFTER, scene.ticks() };
            case WARDEN_FALL -> new int[] { 0, FALL_CLOSE, FALL_RIM, FALL_CRASH, FALL_SMOULDER, FALL_HOME, FALL_BARS_OUT,
                    BARS_IN, HINT_AFTER, scene.ticks() };
            default -> NO_TIMES;
        };
        double[][] kicks = kicks(scene);
        // The array holds one slot per shot time, two per caption and one per kick. It is neither
        // sorted nor deduplicated, and kick ticks are truncated to int.
        int[] times = new int[shots.length + 2 * scene.captions().size() + kicks.length];
        System.arraycopy(shots, 0, times, 0, shots.length);
        int i = shots.length;
        for (Scene.Caption caption : scene.captions()) {
            times[i++] = caption.from();
            times[i++] = caption.to();
        }
        for (double[] kick : kicks) {
            times[i++] = (int) kick[0];
        }
        return times;
    }

    /** Black level, 1 at each faded cut. */
    public static float fade(Scene scene, double t) {
        double level = 0;
        for (int cut : fadedCuts(scene)) {
            // Each faded cut gives a bump FADE ticks wide on each side. It is 1 at the cut, 0.5 at
            // 3 ticks away and 0 at 6 ticks or more. Overlapping bumps take the maximum, not the
            // sum.
            level = Math.max(level, smooth(1 - Math.abs(t - cut) / (double) FADE));
        }
        return (float) level;
    }

    /** The letterbox bars, 0 to 1. */
    public static float bars(Scene scene, double t) {
        // The negated test also hides the bars for NaN ticks.
        if (scene == Scene.NONE || !(t >= 0)) {
            return 0;
        }
        double in = smooth(t / (double) BARS_IN);
        // The bars leave over the last ticks() - barsOut ticks. Past the end of the scene the
        // value goes negative and smooth clamps it to 0.
        double out = smooth((scene.ticks() - t) / (double) (scene.ticks() - barsOut(scene)));
        return (float) Math.min(in, out);
    }

    /** A caption's opacity at {@code t}: in, hold, out. */
    public static float caption(Scene.Caption caption, double t) {
        // The interval is open, so the caption is fully hidden at both its edges.
        if (!(t > caption.from() && t < caption.to())) {
            return 0;
        }
        int fade = caption.style() == Scene.Style.TITLE ? TITLE_FADE : CAPTION_FADE;
        // The ramp is the same length going in and out. A caption shorter than twice the fade
        // never reaches full opacity: from 20 to 26 it peaks at 0.6.
        double in = Math.min(1, Math.min(t - caption.from(), caption.to() - t) / fade);
        return (float) (caption.style() == Scene.Style.TITLE ? smooth(in) : in);
    }

    /** The skip hint's opacity: in after {@link #HINT_AFTER}, out before the bars leave. */
    public static float hint(Scene scene, double t) {
        if (scene == Scene.NONE) {
            return 0;
        }
        // The hint fades in over ticks 20 to 25 and out over the 5 ticks before barsOut.
        double in = Mth.m_14008_((t - HINT_AFTER) / (double) CAPTION_FADE, 0, 1);
        double out = Mth.m_14008_((barsOut(scene) - t) / (double) CAPTION_FADE, 0, 1);
        return (float) Math.min(in, out);
    }

    // ------------------------------------------------------------------
    // Handheld shake
    // ------------------------------------------------------------------

    /** Shake strength at {@code t}: decaying kicks, plus a sustained tremor during the breach. */
    public static double shake(Scene scene, double t) {
        double sum = 0;
        for (double[] kick : kicks(scene)) {
            // Age is measured as a fraction of the kick's duration, so every duration must be
            // positive.
            double age = (t - kick[0]) / kick[2];
            if (t >= kick[0] && age < 1) {
                // Each kick fades quadratically over its duration. A kick of 1.4 is worth 0.35
                // halfway through. Overlapping kicks add up.
                sum += kick[1] * (1 - age) * (1 - age);
            }
        }
        if (scene == Scene.SPIRE_BREACH && t > BREACH_BREATH && t < BREACH_PUSHED) {
            // The tremor of 0.18 ramps up over the 4 ticks after tick 95 and down over the 4 ticks
            // before tick 122.
            sum += 0.18 * Math.min(1, Math.min(t - BREACH_BREATH, BREACH_PUSHED - t) / 4.0);
        }
        return sum;
    }

    /** Tick, strength, duration. */
    private static double[][] kicks(Scene scene) {
        return switch (scene) {
            case SPIRE_ENTER -> new double[][] { { ENTER_FOOT - 32, 0.35, 20 } };
            case SPIRE_BREACH -> new double[][] { { BREACH_BURST, 1.4, 20 }, { BREACH_ROAR, 0.6, 14 }, { BREACH_BREATH, 0.8, 26 } };
            case WARDEN_INTRO -> new double[][] { { INTRO_RISE + 56, 0.25, 40 }, { INTRO_CLOSE + 4, 1.5, 28 }, { INTRO_CLOSE + 8, 0.6, 16 } };
            case WARDEN_FALL -> new double[][] {
                { 8, 0.6, 16 },
                { 25, 0.4, 10 },
                { FALL_CRASH + 6, 1.8, 30 },
                { FALL_CRASH + 8, 0.9, 20 },
                { FALL_HOME - 14, 0.35, 12 },
            };
            default -> new double[][] {};
        };
    }

    // ------------------------------------------------------------------
    // Zoom
    // ------------------------------------------------------------------

    /** @return the field of view as a fraction of the player's own. */
    public static double zoom(Scene scene, double t) {
        return switch (scene) {
            case SPIRE_ENTER -> (t < ENTER_DOOR || t >= ENTER_HOME) ? 1.0
                    : t < ENTER_SPIRAL ? 1.12 : t < ENTER_TOP ? 1.0 : t < ENTER_FOOT ? 0.9 : 1.05;
            case SPIRE_BREACH -> {
                if (t < BREACH_OUTSIDE || t >= BREACH_HOME) {
                    yield 1.0;
                }
                if (t < BREACH_INSIDE) {
                    yield 0.78;
                }
                // The zoom ramps from 0.72 to 1.0 over ticks 78 to 92. On top of that, a punch of
                // 0.12 rises over ticks 95 to 101 and decays over the next 21 ticks. The step from
                // 0.78 to 0.72 falls on a faded cut.
                double ramp = smooth((t - BREACH_INSIDE) / 14.0);
                // A short widening punch around the breath.
                yield Mth.m_14139_(ramp, 0.72, 1.0) + 0.12 * (smooth((t - BREACH_BREATH) / 6.0) * (1 - smooth((t - BREACH_BREATH - 6) / 21.0)));
            }
            // The closing shot starts at 0.82, dips to 0.70 over ticks 139 to 142, then widens to
            // 0.85 by tick 160. The dip is centred on the kick at INTRO_CLOSE + 4, which is tick
            // 140.
            case WARDEN_INTRO -> (t < INTRO_EYES || t >= INTRO_HOME) ? 1.0
                    : t < INTRO_RISE ? 0.75
                    : t < INTRO_WIDE ? Mth.m_14139_(smooth((t - INTRO_RISE) / (double) (INTRO_WIDE - INTRO_RISE)), 1.0, 0.95)
                    : t < INTRO_CLOSE ? 1.12
                    // Snap tighter at the roar, then ease back out.
                    : 0.82 - 0.12 * smooth((t - (INTRO_CLOSE + 4) + 1) / 3.0) + 0.15 * smooth((t - (INTRO_CLOSE + 4) - 2) / 18.0);
            case WARDEN_FALL -> (t < FALL_CLOSE || t >= FALL_HOME) ? 1.0
                    : t < FALL_RIM ? 0.80 : t < FALL_CRASH ? 0.95 : t < FALL_SMOULDER ? 1.1
                    : Mth.m_14139_(smooth((t - FALL_SMOULDER) / (double) (FALL_HOME - FALL_SMOULDER)), 0.95, 0.85);
            default -> 1.0;
        };
    }

    // ------------------------------------------------------------------
    // Geometry
    // ------------------------------------------------------------------

    /** A point at angle {@code phi} around the column axis, {@code r} horizontally out, at height {@code y}. */
    public static Vec3 polar(Vec3[] a, double phi, double r, double y) {
        // The angle runs from +X toward +Z, and y is an absolute height, not an offset.
        return new Vec3(a[0].f_82479_ + r * Math.cos(phi), y, a[0].f_82481_ + r * Math.sin(phi));
    }

    /** The spire's radius at height {@code y}: the cone narrows toward the crown. */
    public static double radiusAt(Vec3[] a, double y) {
        double r1 = a[1].f_82481_;
        // With a foot radius of 13, the radius is 13 at the floor and 10.5 at 96 above it. It
        // keeps narrowing linearly above that height.
        return r1 - (r1 - 10.5 * r1 / 13) * (y - a[0].f_82480_) / 96.0;
    }

    /** The spire's size relative to a foot radius of 13; 1 when the radius is unknown. */
    public static double scale(Vec3[] a) {
        // A radius that is zero, negative or NaN gives a scale of 1.
        return a[1].f_82481_ > 0 ? a[1].f_82481_ / 13.0 : 1;
    }

    // ------------------------------------------------------------------
    // Helpers
    // ------------------------------------------------------------------

    private static Pose body(Live live) {
        return new Pose(live.eye(), live.yaw(), live.pitch());
    }

    /** The serpent's head: the live one when known, otherwise the scripted position for the scene. */
    private static Vec3 head(Scene scene, Vec3[] a, double t, Live live) {
        if (live.head() != null) {
            return live.head();
        }
        return switch (scene) {
            case SPIRE_BREACH -> a[3];
            case WARDEN_INTRO -> SerpentCinema.introHead(SerpentCinema.introKeys(a[0].f_82479_, a[0].f_82481_, a[1].f_82479_ + 1, a[3].f_82479_, a[3].f_82480_, a[2]), t);
            case WARDEN_FALL -> SerpentCinema.fallHead(a[2], a[3], a[4], t);
            default -> polar(a, a[1].f_82480_, 13.5 * scale(a), a[1].f_82479_ + 3.8);
        };
    }

    /** The serpent's unit facing: the live one when known, otherwise toward the hole or the column axis. */
    private static Vec3 facing(Scene scene, Vec3[] a, Live live, Vec3 head) {
        // The live facing is used only together with a live head, and only when it is non-zero.
        if (live.head() != null && live.facing() != null && live.facing().m_82556_() > 1e-6) {
            return live.facing().m_82541_();
        }
        // In the breach the fallback faces the hole in 3D. In the other scenes it faces the column
        // axis horizontally.
        Vec3 f = scene == Scene.SPIRE_BREACH
                ? a[2].m_82546_(head)
                : new Vec3(a[0].f_82479_ - head.f_82479_, 0, a[0].f_82481_ - head.f_82481_);
        return f.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : f.m_82541_();
    }

    /** Unit horizontal vector from a point toward the column axis. */
    private static Vec3 inward(Vec3[] a, Vec3 from, double phi) {
        Vec3 v = new Vec3(a[0].f_82479_ - from.f_82479_, 0, a[0].f_82481_ - from.f_82481_);
        // The fallback is the inward direction for a point at angle phi on a circle around the
        // axis.
        return v.m_82556_() < 1e-4 ? new Vec3(-Math.cos(phi), 0, -Math.sin(phi)) : v.m_82541_();
    }

    /** The facing flattened to a unit horizontal vector, falling back to toward the column axis. */
    private static Vec3 flat(Vec3 dir, Vec3 head, Vec3[] a) {
        Vec3 flat = new Vec3(dir.f_82479_, 0, dir.f_82481_);
        if (flat.m_82556_() > 1e-4) {
            return flat.m_82541_();
        }
        Vec3 inward = new Vec3(a[0].f_82479_ - head.f_82479_, 0, a[0].f_82481_ - head.f_82481_);
        return inward.m_82556_() < 1e-6 ? new Vec3(1, 0, 0) : inward.m_82541_();
    }

    /** Which side of {@code wall} has more angular clearance from the door lines: 1 or -1. */
    private static double clearOf(double door, double wall) {
        // A tie goes to +1. Each side is probed 0.5 rad away from the wall.
        return clearance(door, wall + 0.5) >= clearance(door, wall - 0.5) ? 1 : -1;
    }

    /** The smallest angle, in degrees, from {@code bearing} to the door or one of the four diagonals off it. */
    private static double clearance(double door, double bearing) {
        double worst = Math.abs(Mth.m_14175_(Math.toDegrees(bearing - door)));
        for (int i = 0; i < 4; i++) {
            worst = Math.min(worst, Math.abs(Mth.m_14175_(Math.toDegrees(bearing - door - Math.PI / 4 - i * (Math.PI / 2)))));
        }
        return worst;
    }

    /** Keeps the eye at least two blocks above known ground. */
    private static Vec3 guard(World world, Vec3 key) {
        double ground = world.ground(key.f_82479_, key.f_82481_);
        // The eye is only ever raised, never lowered. When the ground is unknown the eye is kept
        // as asked.
        if (Double.isNaN(ground) || key.f_82480_ >= ground + 2.0) {
            return key;
        }
        return new Vec3(key.f_82479_, ground + 2.0, key.f_82481_);
    }

    /** Moves from {@code from} toward {@code to}, stopping a quarter block short of anything the ray hits. */
    private static Vec3 clipped(World world, Vec3 from, Vec3 to) {
        Vec3 wall = world.clip(from, to);
        if (wall == null) {
            return to;
        }
        Vec3 leg = to.m_82546_(from);
        double length = leg.m_82553_();
        // A zero-length leg returns the start, so the division below never sees zero.
        if (length < 1e-9) {
            return from;
        }
        // The eye stops 0.25 short of the hit, never behind the start and never past the target.
        // With a leg of 10 and a hit at 6, the eye lands 5.75 along the leg. A hit closer than
        // 0.25 leaves the eye at the start.
        double allowed = Math.max(0, wall.m_82554_(from) - 0.25);
        return from.m_82549_(leg.m_82490_(Math.min(allowed, length) / length));
    }

    /** The yaw/pitch that points an eye at a look; the live look when the two coincide. */
    private static Pose aim(Vec3 eye, Vec3 look, Live live) {
        Vec3 d = look.m_82546_(eye);
        if (d.m_82556_() < 1e-9) {
            return new Pose(eye, live.yaw(), live.pitch());
        }
        // Yaw follows the game's convention, with 0 facing +Z and -90 facing +X, so d = (1, 0, 0)
        // gives yaw -90. Pitch is positive when looking down. When eye and look coincide, the live
        // look is kept so atan2 never sees a zero vector.
        float yaw = (float) Math.toDegrees(Math.atan2(-d.f_82479_, d.f_82481_));
        float pitch = (float) -Math.toDegrees(Math.atan2(d.f_82480_, Math.hypot(d.f_82479_, d.f_82481_)));
        return new Pose(eye, yaw, pitch);
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double t) {
        return new Vec3(Mth.m_14139_(t, a.f_82479_, b.f_82479_), Mth.m_14139_(t, a.f_82480_, b.f_82480_), Mth.m_14139_(t, a.f_82481_, b.f_82481_));
    }

    public static double smooth(double x) {
        double t = Mth.m_14008_(x, 0, 1);
        // Inputs outside 0 to 1 saturate, which lets every schedule pass raw progress. The curve
        // has zero slope at both ends.
        return t * t * (3 - 2 * t);
    }
}
