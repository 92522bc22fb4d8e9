package dev.evrevik.inkwright.client.anim;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.evrevik.inkwright.client.render.rig.WeaponAnimationRig;
import dev.evrevik.inkwright.client.render.rig.WeaponMotion;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Blends the incoming limb transforms toward a weapon animation rig frame. */
public final class WeaponPoseSolver {
    private WeaponPoseSolver() {}

    /**
     * Same as the full overload with twoHanded false and no supportOffset.
     */
    public static Vec3f solve(String part, TransformType type, Vec3f value, WeaponAnimationRig.Frame frame,
                              float weight, boolean actingRight, boolean freeSupport, float aimPitch,
                              boolean aimed, float movement) {
        return solve(part, type, value, frame, weight, actingRight, freeSupport, aimPitch,
                aimed, movement, false);
    }

    /**
     * Same as the full overload with no supportOffset.
     */
    public static Vec3f solve(String part, TransformType type, Vec3f value, WeaponAnimationRig.Frame frame,
                              float weight, boolean actingRight, boolean freeSupport, float aimPitch,
                              boolean aimed, float movement, boolean twoHanded) {
        return solve(part, type, value, frame, weight, actingRight, freeSupport, aimPitch,
                aimed, movement, twoHanded, null);
    }

    /**
     * With a two-handed weapon, a free support arm is bent toward a grip point on the main arm's
     * weapon (moved by supportOffset when given). The grip eases in only while that point lies
     * close to the arm's own length.
     */
    public static Vec3f solve(String part, TransformType type, Vec3f value, WeaponAnimationRig.Frame frame,
                              float weight, boolean actingRight, boolean freeSupport, float aimPitch,
                              boolean aimed, float movement, boolean twoHanded,
                              Vector3f supportOffset) {
        boolean right = part.equals("rightArm") || part.equals("rightLeg");
        boolean arm = part.endsWith("Arm");
        boolean leg = part.endsWith("Leg");
        boolean torso = part.equals("torso");
        // && binds tighter than ||, so a weight of zero or below returns the input for every part.
        if (!arm && !leg && !torso || weight <= 0f) return value;
        float side = actingRight ? 1f : -1f;
        // root is the rig torso rotation with yaw and roll mirrored by side. JOML mul changes root
        // in place, so each branch below may use it only once.
        Quaternionf root = rotation(frame.torso(), side);

        if (type == TransformType.POSITION) {
            // Torso position is left alone. Arm and leg offsets are turned by the torso rotation
            // and blended by weight.
            if (!arm && !leg) return value;
            Vector3f rotated = root.transform(new Vector3f((float) value.getX(),
                    (float) value.getY(), (float) value.getZ()));
            return new Vec3f(
                    (float) value.getX() + (rotated.x - (float) value.getX()) * weight,
                    (float) value.getY() + (rotated.y - (float) value.getY()) * weight,
                    (float) value.getZ() + (rotated.z - (float) value.getZ()) * weight);
        }
        if (type != TransformType.ROTATION) return value;

        // Incoming angles rebuilt in Z-Y-X order, the same order eulerZYX splits back out.
        Quaternionf native_ = new Quaternionf().rotationZYX(
                (float) value.getZ(), (float) value.getY(), (float) value.getX());
        Quaternionf target;
        // The torso drops its incoming Y angle and keeps its X and Z angles under the rig's torso
        // rotation.
        if (torso) target = root.mul(new Quaternionf().rotationZYX((float) value.getZ(), 0f, (float) value.getX()));
        else if (leg) {
            // Aim the leg from the hip, turned with the rig's torso, down to the foot's plant
            // point, then apply the rig's leg offset. While moving, the incoming leg rotation
            // is dropped.
            Vector3f hip = rotation(frame.torso(), side).transform(new Vector3f(right ? -1.9f : 1.9f, 12f, 0f));
            // The foot point stays at (±1.9, 24, 0) while the hip turns with the torso. With no
            // torso turn, plant is (0, 12, 0) normalised, so ground is the identity.
            Vector3f plant = new Vector3f((right ? -1.9f : 1.9f) - hip.x, 24f - hip.y, -hip.z).normalize();
            Quaternionf ground = new Quaternionf().rotationTo(new Vector3f(0f, 1f, 0f), plant);
            WeaponMotion.Pose planted = right == actingRight ? frame.mainLeg() : frame.supportLeg();
            target = ground.mul(movement > 1e-4f ? new Quaternionf() : native_).mul(rotation(planted, side));
        } else if (right != actingRight && !freeSupport) target = root.mul(native_);
        else {
            // The acting arm takes mainArm and the other takes supportArm. Both are mirrored by
            // side.
            Quaternionf local = rotation(right == actingRight ? frame.mainArm() : frame.supportArm(), side);
            if (twoHanded && right != actingRight && freeSupport) {
                // The grip point on the main arm's weapon, relative to the support shoulder
                Vector3f targetHand = rotation(frame.mainArm(), side).transform(
                        new Vector3f(-side, supportOffset == null ? 7f : 10f, -2f))
                        .add(-10f * side, 0f, 0f);
                if (supportOffset != null) targetHand.add(supportOffset);
                // The arm vector (1, 10, -2) is sqrt(105) long; ease in within four units of it
                float slack = (float) Math.sqrt(105.0);
                float reach = targetHand.length();
                // take is 1 within 2 units of sqrt(105) ≈ 10.25 and reaches 0 at 4 units. For
                // example, reach 13.75 gives (4 − 3.5) / 2 = 0.25.
                float take = Math.max(0f, Math.min(1f, (4f - Math.abs(reach - slack)) / 2f));
                // Smoothstep 3t² − 2t³ gives the ease zero slope at both ends. For example, 0.25
                // becomes 0.156.
                take = take * take * (3f - 2f * take);
                Vector3f toShaft = local.transform(new Vector3f(side, 10f, -2f)).normalize();
                // Turns the arm's current shaft direction onto the grip point, applied after
                // local.
                Quaternionf gripped = new Quaternionf().rotationTo(toShaft, targetHand.normalize()).mul(local);
                // slerp changes local in place, so target below picks up the grip.
                local.slerp(gripped, take);
            }
            target = root.mul(local);
            // Aim pitch is applied outermost, after the torso rotation.
            if (aimed) target = new Quaternionf().rotationX(aimPitch).mul(target);
        }
        // Blend in quaternion space, then hand back ZYX euler angles
        Vector3f euler = eulerZYX(new Quaternionf().rotationZYX(
                (float) value.getZ(), (float) value.getY(), (float) value.getX()).slerp(target, weight));
        return new Vec3f(euler.x, euler.y, euler.z);
    }

    /** Splits a quaternion into X, Y and Z angles for a Z-Y-X rotation order. */
    public static Vector3f eulerZYX(Quaternionf input) {
        // Normalising a copy leaves input untouched and keeps the angles valid for non-unit
        // quaternions.
        Quaternionf q = new Quaternionf(input).normalize();
        // The asin argument is clamped so that rounding near ±90 degrees cannot give NaN.
        return new Vector3f(
                (float) Math.atan2(2f * (q.w * q.x + q.y * q.z), 1f - 2f * (q.x * q.x + q.y * q.y)),
                (float) Math.asin(Math.max(-1f, Math.min(1f, 2f * (q.w * q.y - q.z * q.x)))),
                (float) Math.atan2(2f * (q.w * q.z + q.x * q.y), 1f - 2f * (q.y * q.y + q.z * q.z)));
    }

    /**
     * Pitch is never mirrored. Yaw and roll flip with side (±1). Pose angles are in degrees.
     */
    public static Quaternionf rotation(WeaponMotion.Pose p, float side) {
        return new Quaternionf().rotationZYX(
                (float) Math.toRadians(p.roll() * side),
                (float) Math.toRadians(p.yaw() * side),
                (float) Math.toRadians(p.pitch()));
    }
}
