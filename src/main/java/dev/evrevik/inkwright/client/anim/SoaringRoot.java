/*
 * Computes root transforms for soaring. It composes yaw, then negated pitch, then negated bank
 * into one quaternion and scales it from identity by the weight. For position it shifts the root
 * so the rotation pivots 0.70 above it; for rotation it returns the same quaternion as ZYX Euler
 * angles.
 */
package dev.evrevik.inkwright.client.anim;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Rotates the player root by the flight orientation about a pivot 0.7 above the root. */
public final class SoaringRoot {
    private SoaringRoot(){}
    public static Vec3f transform(TransformType type,float weight,float relativeYaw,
                                  float pitch,float bank,Vec3f value){
        var rotation=new Quaternionf().rotationY((float)Math.toRadians(relativeYaw))
            .rotateX((float)Math.toRadians(-pitch)).rotateZ((float)Math.toRadians(-bank));
        rotation=new Quaternionf().slerp(rotation,weight); // Scale the rotation by weight.
        if(type==TransformType.POSITION){
            // The offset is R·(0,0.70,0) − (0,0.70,0), which keeps the pivot point fixed.
            Vector3f pivot=rotation.transform(new Vector3f(0,.70f,0));
            return new Vec3f((float)value.getX()+pivot.x,
                (float)value.getY()+pivot.y-.70f,(float)value.getZ()+pivot.z);
        }
        if(type!=TransformType.ROTATION)return value;
        Vector3f angles=angles(rotation);
        return new Vec3f(angles.x,angles.y,angles.z);
    }
    private static Vector3f angles(Quaternionf q){ // Euler angles (x, y, z) for a ZYX rotation order.
        double x=q.x,y=q.y,z=q.z,w=q.w;
        // The sine of the y angle is clamped so rounding cannot push `asin` outside [−1,1].
        double sy=Math.max(-1,Math.min(1,2*(w*y-z*x)));
        // Near ±90° the x and z angles become coupled, so x is set to 0 and z absorbs the
        // remaining rotation.
        if(Math.abs(sy)>.999999)return new Vector3f(0,(float)Math.copySign(Math.PI/2,sy),
            (float)Math.atan2(2*(w*z-x*y),1-2*(x*x+z*z)));
        return new Vector3f((float)Math.atan2(2*(w*x+y*z),1-2*(x*x+y*y)),
            (float)Math.asin(sy),(float)Math.atan2(2*(w*z+x*y),1-2*(y*y+z*z)));
    }
}
