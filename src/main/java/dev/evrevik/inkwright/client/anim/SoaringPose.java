/*
 * Smoothed flight pose for a soaring player, driven in two steps. `tick` is called once per game
 * tick with raw speed, acceleration, bank, pitch and landing; it normalises them and eases each
 * one toward its target. `transform` interpolates previous and current values by partial tick,
 * builds one torso flight quaternion and applies it to every part. The torso turns about a hip
 * pivot, arms and head are carried along with it, legs get a fixed curl, and every result is
 * blended with the caller's weight.
 */
package dev.evrevik.inkwright.client.anim;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

import net.minecraft.util.Mth;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Smoothed flight pose for the torso, arms, head and legs while soaring. */
public final class SoaringPose {
    private final float[] current=new float[5], previous=new float[5]; // speed, acceleration, bank, pitch, landing
    public void tick(float speed,float acceleration,float bank,float pitch,boolean landing){
        // `previous` is copied before the update so that `transform` can interpolate across the
        // tick.
        System.arraycopy(current,0,previous,0,5);
        // Targets are scaled into fixed ranges: speed 0.55 gives 0.5, bank 11 gives 0.5, and pitch
        // 110 is clamped to 1.
        float target[]={Mth.m_14036_(speed/1.1f,0,1),Mth.m_14036_(acceleration,-1,1),
            Mth.m_14036_(bank/22f,-1,1),Mth.m_14036_(pitch/55f,-1,1),landing?1:0};
        // Each channel covers 10% of the remaining gap per tick, so a step from 0 toward 1 reads
        // 0.1, 0.19, 0.271.
        for(int i=0;i<current.length;i++)current[i]=Mth.m_14179_(.10f,current[i],target[i]);
    }
    public Vec3f transform(String part,TransformType type,float tick,float weight,Vec3f pose){
        if(weight<=.001f)return pose;
        float speed=Mth.m_14179_(tick,previous[0],current[0]),acceleration=Mth.m_14179_(tick,previous[1],current[1]),
            bank=Mth.m_14179_(tick,previous[2],current[2]),pitch=Mth.m_14179_(tick,previous[3],current[3]),
            land=Mth.m_14179_(tick,previous[4],current[4]);
        // Thrust fades out as landing rises, and braking comes only from negative acceleration
        // (-0.4 gives a brake of 0.4).
        float thrust=speed*(1-land),brake=Math.max(0,-acceleration);
        boolean right=part.startsWith("right");
        float arm=right?1:-1,x=0,y=0,z=0;
        // The torso's flight tilt, pivoted about the hip; arms and head are carried with it.
        Quaternionf flight=new Quaternionf().rotationZYX(
            -bank*.12f,-.12f,
            .08f+.35f*thrust+.18f*acceleration-.12f*land);
        // `delta` moves the rotated frame so that the point 12 units up maps back onto itself,
        // making it the pivot.
        Vector3f pivot=flight.transform(new Vector3f(0,12,0));
        Vector3f delta=new Vector3f(-pivot.x,12-pivot.y,-pivot.z);
        if(type==TransformType.POSITION){
            if(part.equals("torso"))return new Vec3f(
                (float)pose.getX()+delta.x*weight,(float)pose.getY()+delta.y*weight,
                (float)pose.getZ()+delta.z*weight);
            if(part.endsWith("Arm")||part.equals("head")){
                Vector3f moved=flight.transform(new Vector3f((float)pose.getX(),(float)pose.getY(),(float)pose.getZ()))
                    .add(delta);
                return new Vec3f(
                    Mth.m_14179_(weight,(float)pose.getX(),moved.x),
                    Mth.m_14179_(weight,(float)pose.getY(),moved.y),
                    Mth.m_14179_(weight,(float)pose.getZ(),moved.z));
            }
            if(part.endsWith("Leg")){
                // Offset the legs to match their swung rotation.
                float curl=right?-.25f:.18f;
                y=12*(1-(float)Math.cos(curl));
                z=right?-1.8f:1.8f;
                return new Vec3f((float)pose.getX(),(float)pose.getY()+y*weight,
                    (float)pose.getZ()+z*weight);
            }
            return pose;
        }
        // Transform types other than position and rotation pass through unchanged.
        if(type!=TransformType.ROTATION)return pose;
        switch(part){
            case "torso"-> {
                x=.08f+.35f*thrust+.18f*acceleration-.12f*land; y=-.12f; z=-bank*.12f;
            }
            case "head"->{
                // Small nod and tilt on top of the native head pose.
                return new Vec3f((float)pose.getX()+weight*(-thrust*.08f+brake*.07f),
                    (float)pose.getY(),(float)pose.getZ()+weight*bank*.09f);
            }
            case "rightArm","leftArm"->{
                // Arm pose from thrust, braking, landing and pitch, then expressed in the torso's frame.
                x=(right?-.45f:.5f)+thrust*(right?.7f:.35f)-brake*.55f-land*.28f+pitch*.18f;
                y=arm*(.12f+thrust*.12f);
                z=arm*(.5f+(1-thrust)*.25f+brake*.3f+land*.16f)+bank*.45f;
            }
            case "rightLeg"->{x=-.25f; y=-.1f;}
            case "leftLeg"->{
                x=.18f; y=.1f;
            }
            default->{return pose;}
        }
        // Arm angles are treated as local to the torso: composing them with the flight quaternion
        // and converting back to ZYX Euler keeps the arms attached to the tilted torso.
        if(part.endsWith("Arm")){
            Vector3f angles=WeaponPoseSolver.eulerZYX(flight.mul(new Quaternionf().rotationZYX(z,y,x)));
            x=angles.x;y=angles.y;z=angles.z;
        }
        // Weight 0 returns the native pose and weight 1 the full flight angles.
        return new Vec3f(Mth.m_14179_(weight,(float)pose.getX(),x),
            Mth.m_14179_(weight,(float)pose.getY(),y),Mth.m_14179_(weight,(float)pose.getZ(),z));
    }
}
