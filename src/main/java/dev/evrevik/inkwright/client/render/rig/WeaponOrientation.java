package dev.evrevik.inkwright.client.render.rig;

import static java.lang.Math.atan2;
import static java.lang.Math.cos;
import static java.lang.Math.max;
import static java.lang.Math.min;
import static java.lang.Math.sin;
import static java.lang.Math.toRadians;

import dev.evrevik.inkwright.common.forge.ForgedWeaponKind;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Procedural weapon orientation and position helpers for the animation rig. */
public final class WeaponOrientation {

    /**
     * Grip-to-tip distance in blocks, added to the block-scaled hand position in swordTipPosition.
     */
    public static final float SWORD_GRIP_TO_TIP = 1.04124f;

    private WeaponOrientation() {}

    /** Smoothstep response over the windup (at least 3 ticks), capped at the body weight. */
    public static float weight(double tick, double windup, float bodyWeight) {
        // The windup is floored at 3 ticks, so a zero or very short windup neither divides by zero
        // nor snaps. Example: tick 1.5 with windup 2 gives t = 1.5 / 3 = 0.5, and smoothstep gives
        // 0.5.
        float t = (float) Math.max(0, Math.min(1, tick / Math.max(3.0, windup)));
        // A bodyWeight of zero or less is returned unchanged, which leaves orient with the base
        // orientation.
        return Math.min(bodyWeight, t * t * (3.0f - 2.0f * t));
    }

    /** Weapon kinds held with both hands. */
    public static boolean twoHanded(ForgedWeaponKind kind) {
        return kind == ForgedWeaponKind.AXE || kind == ForgedWeaponKind.HAMMER
                || kind == ForgedWeaponKind.SPEAR || kind == ForgedWeaponKind.STAFF;
    }

    /**
     * Blends the base orientation toward an aimed (thrust weapons) or cocked and velocity-rolled
     * orientation by the given weight. Bows, orbs and tomes keep the base orientation.
     */
    public static Quaternionf orient(ForgedWeaponKind kind, Quaternionf base, Vector3f velocity, float weight,
                                     boolean firstPerson, float aimPitch, float handPitch) {
        // Returns a copy, so callers may mutate the result without touching base.
        if (weight <= 0 || kind == ForgedWeaponKind.BOW
                || kind == ForgedWeaponKind.ORB || kind == ForgedWeaponKind.TOME) return new Quaternionf(base);
        Quaternionf motion = new Quaternionf(base);

        boolean thrust = kind == ForgedWeaponKind.SPEAR || kind == ForgedWeaponKind.DAGGER
                || kind == ForgedWeaponKind.WAND;
        if (thrust) {
            Vector3f axis = motion.transform(new Vector3f(0, 1, 0));
            // First person aims straight down -Z. Third person tilts by aimPitch, and aimPitch 0
            // gives (0, 0, -1) too.
            Vector3f target = new Vector3f(0, firstPerson ? 0.0f : (float) sin(aimPitch),
                    firstPerson ? -1.0f : -(float) cos(aimPitch));
            // Premultiplying applies the aim as the shortest turn of the current long axis onto
            // the target, in the outer frame.
            motion = new Quaternionf().rotationTo(axis.normalize(), target).mul(motion);
        } else if (!firstPerson) {
            // Hand pitch is scaled by 0.8 and clamped to [-75, 30], giving 15..120 degrees (staff
            // -10..95). Example: handPitch -50 gives 90 - 40 = 50. swordPreRoll repeats this
            // formula, so the two must stay in sync.
            float cock = (kind == ForgedWeaponKind.STAFF ? 65.0f : 90.0f)
                    + max(-75.0f, min(30.0f, handPitch * 0.8f));
            motion.rotateX((float) toRadians(cock));
        }

        // Thrust weapons and staves get no velocity roll. The threshold ignores near-still hands.
        if (!thrust && kind != ForgedWeaponKind.STAFF && velocity.lengthSquared() > 1.0e-8f) {
            Vector3f long_ = motion.transform(new Vector3f(0, 1, 0)).normalize();
            Vector3f flat = motion.transform(new Vector3f(1, 0, 0)).normalize();
            float length = velocity.length();
            // Keeps only the velocity component perpendicular to the long axis.
            Vector3f cross = new Vector3f(velocity).sub(new Vector3f(long_).mul(velocity.dot(long_)));
            float crossLength = cross.length();
            // Motion almost entirely along the blade has no usable direction, so no roll is added.
            if (crossLength > 1.0e-5f) {
                cross.div(crossLength);
                float surface = flat.dot(cross);
                if (kind == ForgedWeaponKind.SWORD) {
                    // Ramps from 0 at 10% perpendicular motion to 1 at 80%, smoothstepped.
                    float speed = max(0, min(1, (crossLength / length - 0.10f) / 0.70f));
                    speed = speed * speed * (3.0f - 2.0f * speed);
                    // Ramps from 0 at surface -1 to 1 at surface -0.2.
                    float edge = max(0, min(1, (surface + 1.0f) / 0.80f));
                    edge = edge * edge * (3.0f - 2.0f * edge);
                    // At most a quarter turn (about pi/2). The sign follows which side of the flat
                    // axis the motion lies on.
                    float roll = 1.5708f * long_.dot(new Vector3f(flat).cross(cross))
                            * speed * edge;
                    motion = new Quaternionf().rotationAxis(roll, long_).mul(motion);
                } else {
                    // Flips the direction so the flat face leads, keeping surface non-negative.
                    if (surface < 0) { cross.negate(); surface = -surface; }
                    float yaw = (float) atan2(long_.dot(new Vector3f(flat).cross(cross)), surface);
                    // Clamped to about ±1.05 rad, then damped by surface and by speed: crossLength
                    // 0.08 halves it.
                    yaw = max(-1.05f, min(1.05f, yaw)) * surface * crossLength / (crossLength + 0.08f);
                    motion = new Quaternionf().rotationAxis(yaw, long_).mul(motion);
                }
            }
        }
        // Weight is clamped to [0, 1]. Normalizing removes slerp drift.
        return new Quaternionf(base).slerp(motion, max(0, min(1, weight))).normalize();
    }

    /** Euler pose in degrees as a ZYX quaternion; roll and yaw are mirrored by the sign. */
    public static Quaternionf arm(WeaponMotion.Pose p, float sign) {
        // Pitch is never mirrored, so a sign of -1 mirrors only roll and yaw.
        return new Quaternionf().rotationZYX(
                (float) toRadians(p.roll() * sign), (float) toRadians(p.yaw() * sign),
                (float) toRadians(p.pitch()));
    }

    /** Third-person sword orientation from torso and arm, before any swing roll. */
    public static Quaternionf swordPreRoll(WeaponAnimationRig.Frame frame, float sign) {
        // Matches the pose built in supportOffset, including the half turn about Y.
        Quaternionf q = arm(frame.torso(), sign).mul(arm(frame.mainArm(), sign)).rotateY((float) Math.PI);
        float cock = 90.0f + max(-75.0f, min(30.0f, frame.hand().pitch() * 0.8f));
        return q.rotateX((float) toRadians(cock));
    }

    /** Sword tip: hand position plus the grip-to-tip distance along the blade axis. */
    public static Vector3f swordTipPosition(WeaponAnimationRig.Frame frame, float sign) {
        Vector3f axis = swordPreRoll(frame, sign).transform(new Vector3f(0, 1, 0)).normalize();
        return handPosition(frame, sign).add(axis.mul(SWORD_GRIP_TO_TIP));
    }

    /** First-person sword orientation from the hand pose, before any swing roll. */
    public static Quaternionf swordFirstPersonPreRoll(WeaponMotion.Pose hand, float sign) {
        return new Quaternionf().rotationXYZ(
                (float) toRadians(-16.0f + hand.pitch()), (float) toRadians(sign * (-14.0f + hand.yaw())),
                (float) toRadians(sign * (-9.0f + hand.roll())));
    }

    /** First-person sword tip: mirrored hand position plus the blade axis offset. */
    public static Vector3f swordFirstPersonTipPosition(WeaponAnimationRig.Frame frame, float sign) {
        WeaponMotion.Pose hand = frame.hand();
        Vector3f axis = swordFirstPersonPreRoll(hand, sign).transform(new Vector3f(0, 1, 0)).normalize();
        // Uses 0.9162912 rather than SWORD_GRIP_TO_TIP. Only x is mirrored by sign.
        return new Vector3f(sign * hand.x(), hand.y(), hand.z()).add(axis.mul(0.9162912f));
    }

    /** Body-local hand position, converted from model pixels to blocks. */
    public static Vector3f handPosition(WeaponAnimationRig.Frame frame, float sign) {
        // The hand point and shoulder offset are in model pixels, and 0.0625 = 1/16 converts them
        // to blocks.
        return arm(frame.torso(), sign).transform(arm(frame.mainArm(), sign)
                .transform(new Vector3f(-sign, 10.0f, -2.0f)).add(-5.0f * sign, 2.0f, 0.0f)).mul(0.0625f);
    }

    /** Point three units down the oriented weapon, expressed in chest-local space. */
    public static Vector3f supportOffset(ForgedWeaponKind kind, WeaponAnimationRig.Frame frame,
                                         Vector3f velocity, float sign, float aim, float weight) {
        // The aim pitch is applied outside the torso, so it also tilts the arm.
        Quaternionf bodyYaw = new Quaternionf().rotationX(aim).mul(arm(frame.torso(), sign));
        Quaternionf pose = new Quaternionf(bodyYaw).mul(arm(frame.mainArm(), sign)).rotateY((float) Math.PI);
        // Always the third-person branch, with aim doubling as the aim pitch.
        Quaternionf head = orient(kind, pose, velocity, weight, false, aim, frame.hand().pitch());
        Vector3f local = head.transform(new Vector3f(0, -3, 0));
        // The inverse of bodyYaw moves the world-rotated point back into chest-local space.
        return new Quaternionf(bodyYaw).invert().transform(local);
    }
}
