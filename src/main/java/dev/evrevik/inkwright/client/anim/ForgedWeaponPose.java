/*
 * Body-pose layer for Player Animator that, while a forged weapon is in use and no draft or stance
 * is open, rewrites head, arm, leg and torso transforms from the weapon's current animation frame.
 * The layer keeps no state beyond its player: `isActive` gates it and is checked again inside
 * `get3DTransform`. That method resolves the acting hand and side flags, then solves the head
 * itself with a quaternion slerp. Every other part goes to `WeaponPoseSolver.solve`, with an extra
 * support-arm offset for two-handed kinds.
 */
package dev.evrevik.inkwright.client.anim;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.evrevik.inkwright.client.ClientDrafts;
import dev.evrevik.inkwright.client.ClientStances;
import dev.evrevik.inkwright.client.render.rig.WeaponAnimationRig;
import dev.evrevik.inkwright.client.render.rig.WeaponMotion;
import dev.evrevik.inkwright.client.render.rig.WeaponOrientation;
import dev.evrevik.inkwright.common.forge.ForgedWeaponItem;
import dev.evrevik.inkwright.common.forge.ForgedWeaponKind;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.HumanoidArm;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Body pose for a player using a forged weapon, driven by the weapon's animation frame.
 */
final class ForgedWeaponPose implements IAnimation {
    private final AbstractClientPlayer player;
    /**
     * Nothing is cached between calls, so `tick` stays empty and every part is recomputed from
     * `WeaponMotion` at the given partial tick.
     */
    ForgedWeaponPose(AbstractClientPlayer player){this.player=player;}
    @Override
    public void setupAnim(float tickDelta) {
        // Player Animator requires the callback, but pose data is supplied per part below.
    }
    @Override
    public void tick(){}
    @Override
    public boolean isActive(){
        // The draft and stance checks let this layer yield whenever the higher-priority drawing or
        // stance layers have something to show.
        return !player.m_21255_()
            && !player.m_6069_()
            && ClientDrafts.of(player.m_19879_())==null
            && ClientStances.of(player.m_19879_())==null
            && WeaponMotion.activeHand(player,0)!=null;
    }
    @Override
    public Vec3f get3DTransform(String part,TransformType type,float partial,Vec3f value){
        // Only rotation and position are changed; every other transform type passes through
        // untouched.
        if(!isActive()||(type!=TransformType.ROTATION&&type!=TransformType.POSITION))return value;
        // Leave the legs to the riding pose while mounted.
        if(player.m_20159_()&&part.endsWith("Leg"))return value;
        InteractionHand hand=WeaponMotion.activeHand(player,partial);
        if(hand==null||!(player.m_21120_(hand).m_41720_() instanceof ForgedWeaponItem w))return value;
        // `actingRight` is true when the acting hand sits on the right arm: `MAIN_HAND` with the
        // arm value `RIGHT` gives true, and `OFF_HAND` with `RIGHT` gives false.
        boolean actingRight=(hand==InteractionHand.MAIN_HAND)==(player.m_5737_()==HumanoidArm.RIGHT);
        boolean rightPart=part.equals("rightArm");
        // For non-arm parts `rightPart` is false, so `thisHand` then names the hand on the left
        // side.
        InteractionHand thisHand=rightPart==(player.m_5737_()==HumanoidArm.RIGHT)
            ?InteractionHand.MAIN_HAND:InteractionHand.OFF_HAND;
        // A bow always counts as leaving the supporting hand free, whatever that hand holds.
        boolean freeSupport=player.m_21120_(thisHand).m_41619_()
            ||w.kind==ForgedWeaponKind.BOW;
        boolean aimed=w.kind==ForgedWeaponKind.BOW||w.kind==ForgedWeaponKind.WAND
            ||w.kind==ForgedWeaponKind.SPEAR||w.kind==ForgedWeaponKind.STAFF;
        WeaponAnimationRig.Frame frame=WeaponMotion.frame(player,hand,w.kind,partial);
        // The same weight sets the head slerp below, and `solve` receives a fresh call with
        // identical arguments.
        float weight=WeaponMotion.blendWeight(player,hand,w.kind,partial);
        if(part.equals("head")&&type==TransformType.ROTATION){
            // Blend the frame's head offset onto the native head rotation; yaw and roll mirror for the left hand.
            WeaponMotion.Pose gazePose=frame.head();
            float side=actingRight?1f:-1f;
            float pitch=(float)Math.toRadians(gazePose.pitch());
            float yaw=(float)Math.toRadians(gazePose.yaw()*side);
            float roll=(float)Math.toRadians(gazePose.roll()*side);
            // The native Euler angles are rebuilt in ZYX order and the gaze offset is applied in
            // local YXZ order. The slerp runs from native (weight 0) to full gaze (weight 1) and
            // is then converted back to angles.
            Quaternionf current=new Quaternionf().rotationZYX((float)value.getZ(),(float)value.getY(),(float)value.getX());
            Quaternionf look=new Quaternionf(current).rotateYXZ(yaw,pitch,roll);
            Vector3f blended=WeaponPoseSolver.eulerZYX(current.slerp(look,weight));
            return new Vec3f(blended.x,blended.y,blended.z);
        }
        float aimX=(float)Math.toRadians(player.m_5686_(partial));
        boolean twoHanded=WeaponOrientation.twoHanded(w.kind);
        // An offset exists only for the non-acting arm of a two-handed weapon with a free support
        // hand; in every other case it is null.
        Vector3f offset=twoHanded
            &&part.endsWith("Arm")
            &&rightPart!=actingRight
            &&freeSupport
            ?WeaponOrientation.supportOffset(
                w.kind,frame,WeaponMotion.swingVelocity(player,hand,w.kind,partial,false),
                actingRight?1f:-1f,aimed?aimX:0f,
                WeaponMotion.orientationWeight(player,hand,w.kind,partial))
            :null;
        return WeaponPoseSolver.solve(part,type,value,frame,
            WeaponMotion.blendWeight(player,hand,w.kind,partial),actingRight,freeSupport,
            aimX,aimed,(float)player.m_20184_().m_165924_(),twoHanded,offset);
    }
}
