package dev.evrevik.inkwright.common.entity.serpent;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * The head's path and pose through the intro and fall cinematics, as pure maths:
 * no world, no entities, no randomness.
 */
public final class SerpentCinema {

    private SerpentCinema() {}

    /* ---------- the intro: 10 seconds, in ticks, from the summon ---------- */

    public static final int INTRO_TICKS  = 200;
    /**
     * These times are repeated as numbers in INTRO_T. Change both together.
     */
    public static final int INTRO_LIFT   = 34;
    public static final int INTRO_RISEN  = 80;
    public static final int INTRO_REARED = 114;
    /**
     * The wiggle window closes at the roar: both are 140.
     */
    public static final int INTRO_COIL_FROM = 96;   // the wiggle window opens
    public static final int INTRO_COIL_TO   = 140;  // and closes
    public static final int INTRO_ROAR   = 140;
    public static final int INTRO_THRUST = 166;
    public static final double INTRO_REACH = 64;
    public static final double INTRO_WIGGLE = 0.07;  // peak wiggle amplitude

    // The fall cinematic's timeline, in ticks.
    public static final int FALL_LAND  = 70;
    public static final int FALL_THUD  = 72;
    /**
     * fallHead returns rest from here on. By then fallMouth has closed (at 76) and fallPitch has
     * reached 6 (at 80), which is LIE_PITCH.
     */
    public static final int FALL_SETTLED = 80;  // the head is at rest
    public static final int FALL_COOLED  = 130; // the heat is out
    // From here on the body breaks apart.
    public static final int FALL_BREAK       = 130;
    public static final int FALL_BREAK_EVERY = 3;   // ticks per burst
    public static final int FALL_HEAD        = 176;
    public static final int FALL_TICKS = FALL_HEAD + 4;  // 180
    public static final double FALL_REACH     = 96;

    /** The intro's key head positions, one per entry of the key times. */
    public static Vec3[] introKeys(double axisX, double axisZ, double floor,
                                   double arenaR, double side, Vec3 rest) {
        Vec3 rear = rest.m_82520_(0, 0.6, 0);
        // Seven keys, one per entry of INTRO_T, in the same order.
        Vec3[] keys = {
                rest,                                                           // 0
                rear,                                                           // INTRO_LIFT
                at(axisX, axisZ, side, arenaR - 5, floor + 13),                 // INTRO_RISEN
                at(axisX, axisZ, side, arenaR - 1, floor + 21),                 // INTRO_REARED
                at(axisX, axisZ, side, arenaR + 1.5, floor + 18),               // INTRO_ROAR
                at(axisX, axisZ, side, arenaR - 3, floor + 15),                 // INTRO_THRUST
                at(axisX, axisZ, side, arenaR + 2, floor + 9),                  // INTRO_TICKS
        };
        return keys;
    }

    public static final double HEAP_PITCH = 7.3999999999999995;   // height gained per turn of a heaped coil

    // Key times of the intro, in ticks.
    private static final double[] INTRO_T = {0, 34, 80, 114, 140, 166, 200};

    /** The head position at tick {@code t}, clamped to the intro; a Hermite spline through the keys. */
    public static Vec3 introHead(Vec3[] keys, double t) {
        t = Mth.m_14008_(t, 0, INTRO_TICKS);
        int i = 0;
        while (i < INTRO_T.length - 2 && t > INTRO_T[i + 1]) i++;
        double t0 = INTRO_T[i], t1 = INTRO_T[i + 1];
        Vec3 m0 = tangent(keys, i);
        Vec3 m1 = tangent(keys, i + 1);
        // Tangents are per tick, so they are scaled by the segment length h. At t = 57 the segment
        // runs from 34 to 80, u = 0.5, and the weights are 0.5, 0.125, 0.5 and -0.125.
        double h = t1 - t0;
        double u = (t - t0) / h, u2 = u * u, u3 = u2 * u;
        double h00 = 2 * u3 - 3 * u2 + 1, h10 = u3 - 2 * u2 + u;
        double h01 = -2 * u3 + 3 * u2, h11 = u3 - u2;
        return keys[i].m_82490_(h00).m_82549_(m0.m_82490_(h10 * h))
                .m_82549_(keys[i + 1].m_82490_(h01)).m_82549_(m1.m_82490_(h11 * h));
    }

    /** Central-difference tangents, zero at the first two keys and at the last. */
    private static Vec3 tangent(Vec3[] keys, int i) {
        // Zero at keys 0 and 1 makes the rest-to-rear segment ease in and out. Zero at the last
        // key brings the head to a stop at INTRO_TICKS.
        if (i <= 1 || i >= keys.length - 1) return Vec3.f_82478_;
        return keys[i + 1].m_82546_(keys[i - 1]).m_82490_(1.0 / (INTRO_T[i + 1] - INTRO_T[i - 1]));
    }

    /** Body wiggle during the coil window ({@link #INTRO_COIL_FROM} to {@link #INTRO_COIL_TO}), zero outside it. */
    public static double introWiggle(double t) {
        if (t <= INTRO_COIL_FROM || t >= INTRO_COIL_TO) return 0;
        double k = (t - INTRO_COIL_FROM) / (INTRO_COIL_TO - INTRO_COIL_FROM);
        // sin(4πk) makes two full waves. The sin(πk) envelope is zero at both ends, so the wiggle
        // starts and stops without a jump. At k = 0.125 it is about 0.07 × 0.383 ≈ 0.027.
        return INTRO_WIGGLE * Math.sin(k * 4 * Math.PI) * Math.sin(k * Math.PI);
    }

    public static final double SLACK = 2.5;   // extra coil gap, per foot scale, as the spire dies

    /**
     * The side to act from: {@code turn} off the spire's angle, pushed clear of the
     * door straight ahead and of the four diagonals.
     */
    public static double side(SerpentSpine.Spire sp, double turn) {
        double a = sp.angle() + turn;
        double off = Mth.m_14175_(Math.toDegrees(a - sp.angle()));
        double rad = Math.toRadians(off);

        // A turn of exactly 0 goes to +DOOR_CLEAR. A turn of 0.1 returns angle + 0.35.
        if (Math.abs(rad) < DOOR_CLEAR) return sp.angle() + (rad < 0 ? -DOOR_CLEAR : DOOR_CLEAR);
        for (int i = 0; i < 4; i++) {
            // Only the first zone hit is corrected. Because π/4 exceeds DOOR_CLEAR +
            // OBELISK_CLEAR, a push off a diagonal cannot land in another zone. A turn of 0.9
            // returns angle + 1.085.
            double der = Math.PI / 4 + i * Math.PI / 2;
            double rel = Math.toRadians(Mth.m_14175_(Math.toDegrees(rad - der)));
            if (Math.abs(rel) < OBELISK_CLEAR) return sp.angle() + der + (rel < 0 ? -OBELISK_CLEAR : OBELISK_CLEAR);
        }
        return a;
    }

    /* ---------- the rear ---------- */

    // Landing radius for a spire of foot radius 13; scaled with the spire.
    public static final double LAND_R = 30;

    public static final int FALL_REAR = 25;   // end of the rear

    /**
     * Where the head rears to from {@code start}: from deep below the floor, four
     * blocks out from the axis and four up; otherwise just outside the arena on the
     * given side.
     */
    public static Vec3 rear(SerpentSpine.Spire sp, double side, Vec3 start) {
        if (start.f_82480_ < sp.floor() - 8) {
            Vec3 out = new Vec3(start.f_82479_ - sp.axisX(), 0, start.f_82481_ - sp.axisZ());
            // Straight under the axis the outward direction has no length, so the side's direction
            // is used instead.
            out = out.m_82556_() < 1.0E-6 ? new Vec3(Math.cos(side), 0, Math.sin(side)) : out.m_82541_();
            return start.m_82549_(out.m_82490_(4)).m_82520_(0, 4, 0);
        }
        return at(sp.axisX(), sp.axisZ(), side, sp.arenaRadius() + 1.5, sp.floor() + 16);
    }

    /** Where it comes down: on the given side, at the spire's foot height. */
    public static Vec3 landing(SerpentSpine.Spire sp, double side) {
        // Scaled with the foot radius: 13 gives 30 blocks out, 26 gives 60.
        return at(sp.axisX(), sp.axisZ(), side, LAND_R * sp.footRadius() / 13.0, sp.footY());
    }

    /**
     * The ground to rest on: the measured height if it lies in a band around the
     * spire's foot and well below the arena floor, otherwise {@code footY}.
     */
    public static double ground(SerpentSpine.Spire sp, double found) {
        double s = sp.footRadius() / 13.0;
        // With foot radius 13, footY 40 and floor 70, values from 26 to 46 are kept. NaN and
        // anything else give 40.
        if (Double.isNaN(found)
                || found < sp.footY() - 14 * s
                || found > sp.footY() + 6 * s
                || found > sp.floor() - 6) {
            return sp.footY();
        }
        return found;
    }

    public static Vec3 rest(Vec3 landing, double ground) {
        return new Vec3(landing.f_82479_, ground + LIE, landing.f_82481_);
    }

    /**
     * The head at tick {@code t} of the fall: eased up to the rear, an arc with a hop
     * down to the landing, then settling onto {@code rest} as jaw and pitch settle.
     */
    public static Vec3 fallHead(Vec3 start, Vec3 rear, Vec3 rest, double t) {
        if (t <= FALL_REAR) return lerp(start, rear, smooth(t / FALL_REAR));

        double ground = rest.f_82480_ - LIE;
        if (t <= FALL_LAND) {
            // The impact height uses the pose at FALL_LAND, where the settle phase starts, so arc
            // and settle meet without a jump.
            Vec3 impact = new Vec3(rest.f_82479_, ground + skullOver(fallMouth(FALL_LAND), fallPitch(FALL_LAND)), rest.f_82481_);
            double u = (t - FALL_REAR) / (FALL_LAND - FALL_REAR);   // 0 at the rear . 1 at the landing
            // Horizontally it arrives fast and eases in; vertically it hops, then drops.
            double k = 1 - (1 - u) * (1 - u) * (1 - u);
            double hop = 6;
            // y equals rear.y at u = 0 and impact.y at u = 1, rising first with slope hop. With
            // rear at 80 and impact at 64 it peaks near u = 0.14, at about 80.4.
            double y = rear.f_82480_ + hop * u - (rear.f_82480_ + hop - impact.f_82480_) * u * u;
            return new Vec3(rear.f_82479_ + (impact.f_82479_ - rear.f_82479_) * k, y, rear.f_82481_ + (impact.f_82481_ - rear.f_82481_) * k);
        }

        if (t >= FALL_SETTLED) return rest;

        return new Vec3(rest.f_82479_, ground + skullOver(fallMouth(t), fallPitch(t)), rest.f_82481_);
    }

    /** How far the head sits above its lowest point, for a jaw gape and a pitch in degrees. */
    private static double skullOver(float gape, float pitch) {
        // Also called during class loading to set LIE.
        return -MagmaSerpent.lowestOfHead(gape, Math.toRadians(pitch));
    }

    /** Pitch after touchdown: 65 at the landing, easing to 6 over ten ticks. */
    private static float fallPitch(double t) {
        float k = (float) smooth((t - FALL_LAND) / 10.0);
        return Mth.m_14179_(k, 65f, 6f);
    }

    public static float yawOf(double dx, double dz) {
        return (float) (Mth.m_14136_(-dx, dz) * 57.2957763671875);
    }

    /**
     * Yaw and pitch through the fall: turning inward during the rear, swinging
     * round through the drop, then holding the yaw while the pitch settles.
     */
    public static float[] fallLook(double side, float yaw0, float pitch0, double t) {
        // in is the yaw of the direction from the side toward the axis.
        float in = yawOf(-Math.cos(side), -Math.sin(side));
        if (t <= FALL_REAR) {
            float k = (float) smooth(t / FALL_REAR);
            // The wrapped difference turns the short way round. Both branches give yaw in and
            // pitch -50 at FALL_REAR, and the drop ends at pitch 65, where fallPitch starts.
            return new float[] { yaw0 + Mth.m_14177_(in - yaw0) * k, Mth.m_14179_(k, pitch0, -50f) };
        }
        if (t <= FALL_LAND) {
            float k = (float) smooth((t - FALL_REAR) / (FALL_LAND - FALL_REAR));
            return new float[] { Mth.m_14177_(in + 200f * k), -50f + 115f * k };
        }
        return new float[] { Mth.m_14177_(in + 200f), fallPitch(t) };
    }

    /**
     * The jaw through the fall: it opens during the rear, gasps through the drop,
     * and closes over six ticks after landing.
     */
    public static float fallMouth(double t) {
        if (t <= FALL_REAR) return (float) (Mth.m_14008_(t / 6.0, 0, 1) * (0.90 + 0.10 * Math.sin(t * 1.3)));
        if (t <= FALL_LAND) return (float) gasp(t);
        if (t <= FALL_LAND + 6) return (float) Mth.m_14139_((t - FALL_LAND) / 6.0, gasp(FALL_LAND), 0);
        return 0;
    }

    private static double gasp(double t) { return 0.55 + 0.15 * Math.sin(t * 0.9); }

    /**
     * The heat of it.
     */
    public static float fallHeat(double t) {
        // Two slow incommensurate terms: some flicker without ever throwing a zero.
        double flicker = 0.5 + 0.5 * Math.sin(t * 1.9) * Math.sin(t * 0.7 + 0.4);
        // flicker lies in 0..1, so heat stays within 0.7125..0.95 in the rear and 0.525..0.7 in
        // the drop. It falls from 0.6 to 0 by tick 130, FALL_COOLED.
        if (t <= FALL_REAR) return (float) (0.95 * (0.75 + 0.25 * flicker));
        if (t <= FALL_LAND) return (float) (0.7 * (0.75 + 0.25 * flicker));
        if (t <= FALL_SETTLED) return (float) Mth.m_14139_((t - FALL_LAND) / (FALL_SETTLED - FALL_LAND), 0.95, 0.6);
        return (float) (0.6 * (1.0 - smooth((t - FALL_SETTLED) / 50.0)));
    }

    /* ---------- the death ---------- */

    public static final float LIE_PITCH = 6f;
    // Height of the resting head above the ground, jaw shut at the resting pitch.
    public static final double LIE = skullOver(0f, LIE_PITCH);

    public static final double DOOR_CLEAR = 0.35;   // radians kept clear of straight ahead in side()
    public static final double OBELISK_CLEAR = 0.30;   // radians kept clear of each diagonal in side()

    /**
     * The spire as it dies: the coil loosens off the tower, tightens, and its top
     * slides down onto a heap, with the turns recounted to keep the body's length.
     */
    public static SerpentSpine.Spire dying(SerpentSpine.Spire sp, double t) {
        // Also catches NaN.
        if (!(t > 0)) return sp;
        double s = sp.footRadius() / 13.0;
        // Loosening eases in over ticks 18 to 58. The slide runs from 20 to 72 and is squared, so
        // the top starts down slowly.
        double loose = smooth((t - 18) / 40);                         // it opens off the tower
        double slide = Mth.m_14008_((t - 20) / 52, 0, 1);             // the top slides down
        slide *= slide;
        double gap  = sp.gap()  + SLACK * s * loose;
        double tight = sp.tight() + (1 - sp.tight()) * slide;
        SerpentSpine.Spire at = with(sp, sp.coilTop(), sp.turns(), tight, gap);
        // Turns × mean ring radius is held at its starting value: a mean radius going from 10 to
        // 12.5 takes 8 turns down to 6.4.
        double turns = sp.turns() * meanRadius(sp) / meanRadius(at);
        // The heap never rises above the current top. The top slides toward it and the turns are
        // counted again for the new top.
        double heap = Math.min(sp.coilTop(), sp.coilFoot() + turns * HEAP_PITCH);
        double top = sp.coilTop() + (heap - sp.coilTop()) * slide;
        at = with(sp, top, sp.turns(), tight, gap);
        turns = sp.turns() * meanRadius(sp) / meanRadius(at);         // recount the turns
        return with(sp, top, turns, tight, gap);
    }

    /** The mean ring radius of a spire, sampled. */
    private static double meanRadius(SerpentSpine.Spire sp) {
        double sum = 0;
        int n = 24;
        for (int k = 0; k < n; k++) {
            // Midpoints of 24 equal steps, never the ends.
            double s = (k + 0.5) / n;
            double y = sp.coilFoot() + (sp.coilTop() - sp.coilFoot()) * SerpentSpine.rise(sp, s);
            sum += sp.radiusAt(y) + SerpentSpine.bodyRadius(s) + sp.gap();
        }
        return sum / n;
    }

    private static SerpentSpine.Spire with(SerpentSpine.Spire sp, double coilTop, double turns,
                                           double tight, double gap) {
        return new SerpentSpine.Spire(sp.axisX(), sp.axisZ(), sp.footY(), sp.footRadius(),
                sp.crownY(), sp.crownRadius(), sp.arenaRadius(), sp.coilFoot(), coilTop, turns,
                tight, sp.angle(), gap);
    }

    /**
     * How much of the body is gone at tick {@code t} of the fall: from
     * {@link #FALL_BREAK}, one burst of nine pieces every three ticks.
     */
    public static double gone(double t, int pieces) {
        // Rounds up: 40 pieces make 5 bursts and 15 ticks, so all is gone by tick 145. The 3.0 is
        // FALL_BREAK_EVERY's value written out.
        int bursts = (pieces + 8) / 9;
        double span = 3.0 * bursts;
        return Mth.m_14008_((t - FALL_BREAK) / span, 0, 1);
    }

    public static Vec3 at(double axisX, double axisZ, double side, double r, double y) {
        // side is in radians from +x toward +z. Side 0 puts the point r blocks along +x.
        return new Vec3(axisX + r * Math.cos(side), y, axisZ + r * Math.sin(side));
    }

    private static Vec3 lerp(Vec3 a, Vec3 b, double k) { return a.m_82549_(b.m_82546_(a).m_82490_(k)); }

    public static double smooth(double k) {
        double c = Mth.m_14008_(k, 0, 1);
        // The input is clamped, so values outside 0..1 give 0 or 1. smooth(0.25) = 0.15625.
        return c * c * (3 - 2 * c);
    }
}
