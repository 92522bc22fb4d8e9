package dev.evrevik.inkwright.common.aura;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/**
 * Pure kinematics for sword-mode flight.
 *
 * <p>Inputs feed an intent (the look vector plus strafe), and the velocity
 * is eased toward it by {@link #accelerate}.
 */
public final class SwordFlightMath {

    /** The largest vertical component of the heading. */
    public static final double CLIMB_LIMIT = 0.80d;

    /** Share of the speed kept with no forward or backward input. */
    public static final double GLIDE_SHARE = 0.55d;

    /** Share of the speed kept while holding back. */
    public static final double BRAKE_SHARE = 0.20d;

    /** Share of the speed applied sideways when strafing. */
    public static final double DRIFT_SHARE = 0.35d;

    private SwordFlightMath() {}

    /** Accelerate toward {@code desired} by at most 0.075 per tick. */
    public static Vec3 accelerate(Vec3 current, Vec3 desired) {
        Vec3 d = desired.m_82546_(current);
        double limit = 0.075d;
        // Each tick moves at most 0.075. Going from rest to a speed of 1.0 takes 14 ticks.
        return current.m_82549_(d.m_82553_() > limit ? d.m_82541_().m_82490_(limit) : d);
    }

    /**
     * One tick of flight: the desired velocity.
     *
     * @param look            look direction
     * @param forward         W/S axis, clamped to {@code [-1,1]}
     * @param strafe          A/D axis, clamped to {@code [-1,1]}
     * @param speed           cruise speed, block/tick
     * @param previousHeading the prior heading, used only as a fallback when looking straight up or down
     */
    public static Vec3 fly(Vec3 look, float forward, float strafe, double speed, Vec3 previousHeading) {
        double verticalLimit = CLIMB_LIMIT;
        // The climb is capped at ±0.8, so the heading never points straight up or down.
        double vertical = Mth.m_14008_(look.f_82480_, -verticalLimit, verticalLimit);

        // Horizontal heading, falling back to the previous one, then to +Z.
        Vec3 flatHeading = new Vec3(look.f_82479_, 0.0d, look.f_82481_);
        // A squared length under 1e-6 means looking almost straight up or down, leaving no usable
        // horizontal direction.
        if (flatHeading.m_82556_() < 1.0e-6d) {
            flatHeading = new Vec3(previousHeading.f_82479_, 0.0d, previousHeading.f_82481_);
        }
        if (flatHeading.m_82556_() < 1.0e-6d) {
            flatHeading = new Vec3(0.0d, 0.0d, 1.0d);
        }
        // Scaling the horizontal part to √(1 − v²) gives force unit length. At v = 0.8 the
        // horizontal part is 0.6.
        flatHeading = flatHeading.m_82541_().m_82490_(Math.sqrt(1.0d - vertical * vertical));

        forward = Mth.m_14036_(forward, -1.0f, 1.0f);
        strafe = Mth.m_14036_(strafe, -1.0f, 1.0f);

        Vec3 force = new Vec3(flatHeading.f_82479_, vertical, flatHeading.f_82481_);
        // Forward keeps the full speed, back falls to the brake share,
        // no input glides.
        double share;
        // Inputs within ±0.05 count as no input.
        if (forward > 0.05f) share = 1.0d;
        else if (forward < -0.05f) share = BRAKE_SHARE;
        else share = GLIDE_SHARE;
        Vec3 next = force.m_82490_(speed * share);
        if (Math.abs(strafe) > 0.05f && flatHeading.m_82556_() > 1.0e-6d) {
            // A horizontal unit vector perpendicular to the heading. Strafe is negated when
            // applied.
            Vec3 side = new Vec3(-flatHeading.f_82481_, 0.0d, flatHeading.f_82479_).m_82541_();
            // The drift adds to the forward velocity, so full forward with full strafe moves at
            // about 1.06 × speed.
            next = next.m_82549_(side.m_82490_(-strafe * speed * DRIFT_SHARE));
        }
        return next;
    }
}
