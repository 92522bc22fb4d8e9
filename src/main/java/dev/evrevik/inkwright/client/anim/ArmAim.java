package dev.evrevik.inkwright.client.anim;

import net.minecraft.util.Mth;

/** Closed-form aim of a humanoid arm towards a point relative to its shoulder. */
final class ArmAim {
    private ArmAim() {}

    /** {@code out} receives pitch, yaw and roll for a unit arm axis to reach {@code right/up/forward}. */
    static void aim(float right, float up, float forward, float[] out) {
        // The arm hangs along the negated direction, so the target is flipped before solving.
        float pose_x = -right, pose_y = -up, pose_forward = -forward;
        float length = Mth.m_14116_(pose_x * pose_x + pose_y * pose_y + pose_forward * pose_forward);
        // A target at the shoulder has no direction, so a zero pose is written instead of dividing
        // by a near-zero length.
        if (length < 1.0e-5F) { out[0] = out[1] = out[2] = 0; return; }
        pose_x /= length; pose_y /= length; pose_forward /= length;
        out[0] = -(float) Math.acos(Mth.m_14036_(pose_y, -1, 1));
        out[1] = (float) Math.atan2(-pose_x, -pose_forward);
        // Roll is always zero because a single arm axis fixes only pitch and yaw.
        out[2] = 0;
    }
}
