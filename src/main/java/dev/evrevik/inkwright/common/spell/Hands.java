package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;

import javax.annotation.Nullable;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Hands — where a word <em>seems</em> to leave from: in front of the body, at
 * the casting hand, or at a circle held in the hand.
 *
 * <p>Everything here is a pure function of the pose, so the same points can be
 * worked out on either side.
 */
public final class Hands {

    /** How far forward of the eye, and how far below it, the hand sits. */
    public static final double FORWARD = 0.8;
    public static final double DROP = 0.55;

    /** How far below the eye, and out to the main arm's side, the casting hand sits. */
    public static final double CAST_DROP = 0.4;
    public static final double CAST_SIDE = 0.38;

    /**
     * Where a held circle hangs: height above the feet, sideways offset, turn
     * towards the body's centre in degrees, and reach forward.
     */
    public static final float HAND_HEIGHT = 1.10f;
    public static final float HAND_SIDE = 0.46f;
    public static final float HAND_TURN = 25f;
    public static final float HAND_REACH = 0.62f;

    /** How far a held circle may be from its holder and still count as held. */
    public static final double STILL_THERE = 1.0;

    private Hands() {}

    /** The eye, reached forward by {@link #FORWARD} and dropped by {@link #DROP}. */
    public static Vec3 of(Entity body) {
        // Only yaw moves this point. Looking up or down keeps it at the same height below the eye.
        return body.m_146892_()
                .m_82549_(facing(body).m_82490_(FORWARD))
                .m_82492_(0, DROP, 0);
    }

    /**
     * Where the casting hand is: out to the main arm's side and below the eye.
     */
    public static Vec3 casting(Player wright) {
        Vec3 dir = facing(wright);
        // Facing is horizontal and unit length, so this perpendicular is too, and CAST_SIDE is a
        // distance in blocks.
        Vec3 right = new Vec3(-dir.f_82481_, 0, dir.f_82479_); // the wright's right, in the yaw plane
        double side = wright.m_5737_() == HumanoidArm.LEFT ? -CAST_SIDE : CAST_SIDE;

        return wright.m_146892_()
                .m_82549_(right.m_82490_(side))
                .m_82492_(0, CAST_DROP, 0);
    }

    /** The horizontal direction the body faces. */
    public static Vec3 facing(Entity body) {
        return Vec3.m_82498_(0, body.m_146908_());
    }

    /**
     * The circle's world position while a hand holds it.
     *
     * @param feet     the holder's feet
     * @param yaw      body yaw, degrees
     * @param pitch    head pitch, degrees (looking down swings the hand forward)
     * @param leftHand whether the left hand holds it
     */
    public static Vec3 heldCircle(Vec3 feet, float yaw, float pitch, boolean leftHand) {
        // Pitch 0 reaches straight ahead by 0.62. Pitch 30 gives 0.31 down and 0.54 forward,
        // before the turn.
        float p = pitch * ((float) Math.PI / 180F);
        Vec3 reach = new Vec3(0, -Math.sin(p), Math.cos(p))
                .m_82490_(HAND_REACH)
                .m_82524_((leftHand ? HAND_TURN : -HAND_TURN) * ((float) Math.PI / 180F));

        // The turn and the side both flip with the hand, so the two hands mirror each other.
        Vec3 local = reach.m_82520_(leftHand ? HAND_SIDE : -HAND_SIDE, 0, 0);

        // The offsets are built in the body's own frame, then turned by the yaw into the world and
        // raised HAND_HEIGHT above the feet.
        return feet.m_82549_(local.m_82524_(-yaw * ((float) Math.PI / 180F)))
                .m_82520_(0, HAND_HEIGHT, 0);
    }

    /**
     * Where this circle hangs in its holder's hand, or {@code null} when no hand
     * holds it.
     */
    @Nullable
    public static Vec3 heldCircle(MagicCircleEntity circle) {
        // A hand value of 2 means the left hand; any other non-zero value is the right.
        if (circle.hand() == 0) return null;
        return heldCircle(circle.m_20182_(), circle.m_146908_(), circle.m_146909_(),
                circle.hand() == 2);
    }

    /**
     * Where a word starts from when the wright holds a circle: the youngest live
     * circle held by the wright, if it is within {@link #STILL_THERE} of them.
     * {@code null} otherwise.
     */
    @Nullable
    public static Vec3 launch(Player wright) {
        MagicCircleEntity held = null;
        // Only live circles whose holder is this wright count. The youngest is the smallest age,
        // and on a tie the first one found is kept.
        for (MagicCircleEntity candidate : wright.m_9236_().m_6443_(MagicCircleEntity.class,
                wright.m_20191_().m_82400_(1.5), circle ->
                        circle.m_6084_() && wright.m_20148_().equals(circle.holder()))) {
            if (held == null || candidate.getAge() < held.getAge()) held = candidate;
        }
        // The distance is measured between the two entities' positions, not from the point where
        // the circle hangs.
        if (held == null || held.m_20182_().m_82554_(wright.m_20182_()) > STILL_THERE) return null;
        return heldCircle(held);
    }
}
