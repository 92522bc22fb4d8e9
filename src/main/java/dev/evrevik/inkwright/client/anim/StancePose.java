package dev.evrevik.inkwright.client.anim;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.evrevik.inkwright.client.ClientStances;
import dev.evrevik.inkwright.common.entity.AuraBladeEntity;
import dev.evrevik.inkwright.common.entity.TracedFigureEntity;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;

/**
 * The stance pose, solved rather than keyed: each arm is aimed with {@link ArmAim} at a point
 * picked by the stance kind, and riding an {@link AuraBladeEntity} hands the pose over to the
 * soaring pose.
 */
final class StancePose implements IAnimation {
    // Casting aim: the look direction scaled out, lifted, and spread per arm.
    private static final float MEASURE_REACH = 2f;
    private static final float MEASURE_LIFT = 0.3f;
    private static final float MEASURE_SPREAD = 0.16f;

    // The default braced stance.
    private static final float BRACE_OUT = 0.55f;
    private static final float BRACE_DOWN = -0.55f;
    private static final float BRACE_FORWARD = 0.15f;

    // Kind 3: the blade hand, out at belt height and leading forward.
    private static final float BLADE_OUT = 0.34f;
    private static final float BLADE_DOWN = -0.2f;
    private static final float BLADE_FORWARD = 0.62f;
    // Kind 3: the other hand, held low and back.
    private static final float OFFHAND_OUT = 0.52f;
    private static final float OFFHAND_DOWN = -0.42f;
    private static final float OFFHAND_BACK = -0.3f;

    // Blend weight gained and lost per tick.
    private static final float RISE = 0.2f;
    /**
     * RISE and FALL set the blend speed. Full weight is reached in 5 ticks (5 × 0.2). From 1 it
     * fades to 0 in 7 ticks, because 6.25 steps of 0.16 are needed and the last one is clamped at
     * 0.
     */
    private static final float FALL = 0.16f;

    private final AbstractClientPlayer player;
    private float weight, lastWeight;
    private int kind = 0;
    private float yaw, pitch;
    /** The flight pose used while riding a blade. */
    private final SoaringPose soaring = new SoaringPose();

    /**
     * Output array passed to ArmAim.aim and read back right after. It is reused on every call, so
     * it only holds the values for the arm currently being posed.
     */
    private final float[] solved = new float[3];

    StancePose(AbstractClientPlayer player) {
        this.player = player;
    }

    @Override public boolean isActive() {
        // lastWeight is tested as well as weight, so the last interpolated frame (from a small
        // weight down to 0) is still drawn before the animation goes inactive.
        return weight > 0.001f || lastWeight > 0.001f
                || ClientStances.of(player.m_19879_()) != null
                || player.m_20202_() instanceof AuraBladeEntity;
    }

    @Override public void tick() {
        ClientStances.Stance pose = ClientStances.of(player.m_19879_());
        if (player.m_20202_() instanceof AuraBladeEntity blade) {
            // Riding a blade always counts as the soaring stance (kind 4)
            pose = new ClientStances.Stance(4, 0, 0, System.nanoTime());
            soaring.tick(blade.flightSpeed(1f), blade.flightAcceleration(1f), blade.bank(1f),
                    blade.m_146909_(), blade.m_20164_());
        }
        // Save the previous tick's weight first, so get3DTransform can interpolate between the two
        // ticks by tickDelta.
        lastWeight = weight;
        if (pose == null) {
            // With no stance only the weight decays. kind, yaw and pitch keep their last values,
            // so the fading pose is the one that was showing.
            weight = Math.max(0f, weight - FALL);
        } else {
            weight = Math.min(1f, weight + RISE);
            kind = pose.kind();
            yaw = pose.yaw();
            pitch = pose.pitch();
        }
    }

    @Override public void setupAnim(float tickDelta) {}

    @Override public Vec3f get3DTransform(String part, TransformType type, float tickDelta, Vec3f value) {
        // Checked before any weight test, so the soaring pose is returned for every part and type,
        // even at weight 0. kind stays 4 after the blade is gone, until another stance arrives.
        if (kind == 4) {
            if (player.m_20202_() instanceof AuraBladeEntity blade) {
                float deflect = Mth.m_14177_(Mth.m_14189_(tickDelta, player.f_20884_, player.f_20883_)
                        - Mth.m_14189_(tickDelta, blade.f_19859_, blade.m_146908_()));
                if (part.equals("body")) {
                    return SoaringRoot.transform(type, Mth.m_14179_(tickDelta, lastWeight, weight),
                            deflect, Mth.m_14189_(tickDelta, blade.f_19860_, blade.m_146909_()),
                            blade.bank(tickDelta), value);
                }
                // Turn the head by the body's yaw offset from the blade, scaled by the blend
                if (part.equals("head") && type == TransformType.ROTATION) {
                    value = new Vec3f((float) value.getX(),
                            (float) value.getY() + (float) Math.toRadians(deflect)
                                    * Mth.m_14179_(tickDelta, lastWeight, weight),
                            (float) value.getZ());
                }
            }
            return soaring.transform(part, type, tickDelta,
                    Mth.m_14179_(tickDelta, lastWeight, weight), value);
        }
        // Stances other than soaring only change rotations.
        if (type != TransformType.ROTATION) return value;
        // Shadows the field: from here on weight is the interpolated blend and this.weight is the
        // current tick's value.
        float weight = Mth.m_14179_(tickDelta, lastWeight, this.weight);
        if (weight <= 0.001f) return value;

        boolean right = part.equals("rightArm");
        boolean rightLeg = part.equals("rightLeg");
        boolean leg = rightLeg || part.equals("leftLeg");
        if (!right && !part.equals("leftArm") && !leg) return value;
        // +1 for right-side limbs, -1 for left-side ones
        float side = (right || rightLeg) ? 1f : -1f;

        if (leg) {
            // Legs keep their incoming pose
            return value;
        }

        if (kind == 1) {
            // Casting: express the look direction in the body's frame and reach along it
            float[] look = TracedFigureEntity.lookDirection(yaw, pitch);
            double bodyYaw = Math.toRadians(Mth.m_14189_(tickDelta, player.f_20884_, player.f_20883_));
            // The body's forward is (-sin yaw, cos yaw) in X/Z, and right is forward turned a
            // quarter. For example, yaw 0 gives forward (0, 1) and right (-1, 0). ahead and aside
            // are the look's dot products with these.
            double forwardX = -Math.sin(bodyYaw);
            double forwardZ = Math.cos(bodyYaw);
            double rightX = -forwardZ;
            double rightZ = forwardX;
            float ahead = (float) (look[0] * forwardX + look[2] * forwardZ);
            float aside = (float) (look[0] * rightX + look[2] * rightZ);
            float spread = side * MEASURE_SPREAD;
            // Forward reach is floored at 0.3, so looking behind still aims the hands slightly
            // ahead. For example, ahead 1, aside 0 and look[1] 0 put the right arm at (0.16, 0.3,
            // 2) and the left at (-0.16, 0.3, 2).
            ArmAim.aim(aside * MEASURE_REACH + spread,
                    look[1] * MEASURE_REACH + MEASURE_LIFT, Math.max(0.3f, ahead * MEASURE_REACH), solved);
        } else if (kind == 3) {
            boolean mainRight = player.m_5737_() == HumanoidArm.RIGHT;
            // The arm on the m_5737_() side takes the blade pose and the other takes the offhand
            // pose.
            boolean mainHand = mainRight == right;
            if (mainHand) ArmAim.aim(side * BLADE_OUT, BLADE_DOWN, BLADE_FORWARD, solved);
            else ArmAim.aim(side * OFFHAND_OUT, OFFHAND_DOWN, OFFHAND_BACK, solved);
        } else {
            ArmAim.aim(side * BRACE_OUT, BRACE_DOWN, BRACE_FORWARD, solved);
        }
        // Per-axis linear blend from the incoming angles toward the solved ones, by the
        // interpolated weight.
        return new Vec3f(Mth.m_14179_(weight, (float) value.getX(), solved[0]),
                Mth.m_14179_(weight, (float) value.getY(), solved[1]),
                Mth.m_14179_(weight, (float) value.getZ(), solved[2]));
    }
}
