package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import javax.annotation.Nullable;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Pure geometry for the Stormherd's attacks: the shared body frame, the beam ray and contact tests.
 * <p>
 * Convention: {@code fwd} runs along the ground heading, {@code left} along its left, {@code up}
 * world Y.
 */
public final class StormherdMoves {
    private StormherdMoves() {}

    // The beam's reach and its pitch band.
    public static final double BEAM_REACH = 40.0;
    /**
     * Degrees below horizontal. In beamRay a positive pitch tips the beam down, so this band keeps
     * it between slightly and steeply downward and never aimed up.
     */
    public static final float BEAM_PITCH_MIN = 3.0F;
    public static final float BEAM_PITCH_MAX = 25.0F;

    /** Unit forward on the ground for a heading. */
    public static Vec3 forward(float yaw) {
        // Yaw 0 faces +Z and yaw 90 faces -X: forward(0) is (0,0,1) and forward(90) is (-1,0,0).
        double rad = Math.toRadians(yaw);
        return new Vec3(-StrictMath.sin(rad), 0.0, StrictMath.cos(rad));
    }

    /** Unit left on the ground for the same heading. */
    public static Vec3 left(float yaw) {
        // Left is forward turned a quarter turn: left(0) is (1,0,0) and left(90) is (0,0,1).
        double rad = Math.toRadians(yaw);
        return new Vec3(StrictMath.cos(rad), 0.0, StrictMath.sin(rad));
    }

    /** World point at a body-frame offset from a standing origin. */
    public static Vec3 frame(Vec3 origin, float yaw, double fwd, double left, double up) {
        // Adds fwd times forward(yaw) and left times left(yaw). local undoes this, so local(o,
        // yaw, frame(o, yaw, f, l, u)) gives back f, l, u.
        double rad = Math.toRadians(yaw);
        double sin = StrictMath.sin(rad);
        double cos = StrictMath.cos(rad);
        return new Vec3(
                origin.f_82479_ - fwd * sin + left * cos,
                origin.f_82480_ + up,
                origin.f_82481_ + fwd * cos + left * sin);
    }

    /** The body-frame coordinates of a world point (forward, left, up). */
    public static double[] local(Vec3 origin, float yaw, Vec3 at) {
        double rad = Math.toRadians(yaw);
        double sin = StrictMath.sin(rad);
        double cos = StrictMath.cos(rad);
        double dx = at.f_82479_ - origin.f_82479_;
        double dz = at.f_82481_ - origin.f_82481_;
        // Forward and left are unit length and at right angles, so projecting onto each needs no
        // division.
        return new double[] { -dx * sin + dz * cos, dx * cos + dz * sin, at.f_82480_ - origin.f_82480_ };
    }

    /** The yaw that points from one position toward another in the horizontal plane. */
    public static float yawToward(Vec3 from, Vec3 to) {
        // The inverse of forward: toward (0,0,1) gives 0 and toward (-1,0,0) gives 90. Equal x and
        // z give zero.
        return (float) Math.toDegrees(Math.atan2(-(to.f_82479_ - from.f_82479_), to.f_82481_ - from.f_82481_));
    }

    /** The beam ray from the mouth at its pitch, cut short if a block is in the way. */
    public record Ray(Vec3 origin, Vec3 direction, Vec3 end, double length, boolean blocked) {
        /** Shortest distance from a point to the ray segment. */
        public double distance(Vec3 p) {
            Vec3 d = end.m_82546_(origin);
            double l2 = d.m_82556_();
            // The fraction along the segment is clamped to 0..1. A zero-length ray, blocked right
            // at the mouth, skips the division and measures to the origin.
            double t = l2 < 1.0E-9 ? 0.0 : Mth.m_14008_(p.m_82546_(origin).m_82526_(d) / l2, 0.0, 1.0);
            return p.m_82554_(origin.m_82549_(d.m_82490_(t)));
        }
    }

    /** The beam ray for the dragon's pose at the given time. */
    public static Ray beamRay(StormherdEntity dragon, double seconds) {
        StormherdPose.Points pose = StormherdPose.of(dragon, seconds);
        return beamRay(dragon.m_9236_(), dragon, pose, dragon.beamPitch(), dragon.renderScale());
    }

    /** The beam ray for a given pose, pitch and scale, clipped against blocks. */
    public static Ray beamRay(Level level, @Nullable Entity dragon, StormherdPose.Points pose, float pitch, float scale) {
        Vec3 mouth = pose.get(StormherdPose.Point.MOUTH);
        Vec3 skull = pose.get(StormherdPose.Point.SKULL);
        Vec3 flat = new Vec3(mouth.f_82479_ - skull.f_82479_, 0.0, mouth.f_82481_ - skull.f_82481_);
        // A mouth straight above or below the skull has no usable heading, so the pose facing is
        // used instead.
        if (flat.m_82556_() < 1.0E-8) {
            flat = forward(pose.facing());
        }
        flat = flat.m_82541_();
        double pitchRad = Math.toRadians(pitch);
        // A positive pitch lowers the beam. Pitch 10 drops it by about 0.17 per block travelled.
        Vec3 dir = new Vec3(flat.f_82479_ * Math.cos(pitchRad), -Math.sin(pitchRad),
                flat.f_82481_ * Math.cos(pitchRad));
        // Reach grows with render scale, with 11 as the base: scale 11 reaches 40 blocks and scale
        // 5.5 reaches 20.
        double reach = BEAM_REACH * scale / 11.0;
        Vec3 far = mouth.m_82549_(dir.m_82490_(reach));
        // Only block colliders stop the beam. Fluids are passed through.
        BlockHitResult hit = level.m_45547_(new ClipContext(mouth, far,
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, dragon));
        if (hit.m_6662_() == HitResult.Type.BLOCK) {
            Vec3 end = hit.m_82450_();
            return new Ray(mouth, dir, end, mouth.m_82554_(end), true);
        }
        return new Ray(mouth, dir, far, reach, false);
    }

    /** The beam pitch that aims the mouth at the chest point, clamped to the pitch band. */
    public static float beamPitch(Vec3 mouth, Vec3 chest) {
        double flat = Math.hypot(chest.f_82479_ - mouth.f_82479_, chest.f_82481_ - mouth.f_82481_);
        double drop = mouth.f_82480_ - chest.f_82480_;
        // The flat distance is floored at 0.5 so a target right under the mouth gives a steep but
        // finite angle. Example: a drop of 4 over 10 flat is about 21.8°, inside the band. A
        // target above the mouth gives a negative angle and clamps to 3.
        float pitch = (float) Math.toDegrees(Math.atan2(drop, Math.max(0.5, flat)));
        return Mth.m_14036_(pitch, BEAM_PITCH_MIN, BEAM_PITCH_MAX);
    }

    /** True inside an oriented box in the body frame. */
    public static boolean inBox(Vec3 origin, float yaw, Vec3 p,
            double fwd0, double fwd1, double left0, double left1, double up0, double up1) {
        double[] coords = local(origin, yaw, p);
        return coords[0] >= fwd0 && coords[0] <= fwd1
                && coords[1] >= left0 && coords[1] <= left1
                && coords[2] >= up0 && coords[2] <= up1;
    }

    /** Closest distance between two finite segments. */
    public static double segmentDistance(Vec3 p1, Vec3 q1, Vec3 p2, Vec3 q2) {
        Vec3 d1 = q1.m_82546_(p1);
        Vec3 d2 = q2.m_82546_(p2);
        Vec3 r = p1.m_82546_(p2);
        double len1Sq = d1.m_82526_(d1);
        double len2Sq = d2.m_82526_(d2);
        double d2Dotr = d2.m_82526_(r);
        double s = 0.0;
        double t = 0.0;
        // Degenerate cases come first: both segments points, then either one a point, each a
        // clamped projection. StormherdPart.distance depends on the point case by passing p twice.
        if (len1Sq <= 1.0E-9 && len2Sq <= 1.0E-9) {
            return p1.m_82554_(p2);
        }
        if (len1Sq <= 1.0E-9) {
            t = Mth.m_14008_(d2Dotr / len2Sq, 0.0, 1.0);
        } else {
            double d1Dotr = d1.m_82526_(r);
            if (len2Sq <= 1.0E-9) {
                s = Mth.m_14008_(-d1Dotr / len1Sq, 0.0, 1.0);
            } else {
                double d1Dotd2 = d1.m_82526_(d2);
                double denom = len1Sq * len2Sq - d1Dotd2 * d1Dotd2;
                // Near-parallel segments (denominator under 1e-12) take s = 0 and let t settle the
                // pair.
                s = denom > 1.0E-12
                        ? Mth.m_14008_((d1Dotd2 * d2Dotr - d1Dotr * len2Sq) / denom, 0.0, 1.0)
                        : 0.0;
                t = (d1Dotd2 * s + d2Dotr) / len2Sq;
                // A t that falls outside the second segment is clamped to its nearer end, and s is
                // solved again against that end point.
                if (t < 0.0) {
                    t = 0.0;
                    s = Mth.m_14008_(-d1Dotr / len1Sq, 0.0, 1.0);
                } else if (t > 1.0) {
                    t = 1.0;
                    s = Mth.m_14008_((d1Dotd2 - d1Dotr) / len1Sq, 0.0, 1.0);
                }
            }
        }
        return p1.m_82549_(d1.m_82490_(s)).m_82554_(p2.m_82549_(d2.m_82490_(t)));
    }
}
