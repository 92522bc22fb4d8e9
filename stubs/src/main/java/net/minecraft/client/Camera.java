// Stand-in for Minecraft 1.20.1's net.minecraft.client.Camera: only what Inkwright uses; not the real class. Holds a position and rotation the host sets from the viewed entity.
package net.minecraft.client;

import javax.annotation.Nullable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Camera {
    private Vec3 position = new Vec3(0.0, 0.0, 0.0);
    private float xRot;
    private float yRot;
    private final Quaternionf rotation = new Quaternionf();
    private final Vector3f forwards = new Vector3f(0.0F, 0.0F, 1.0F);
    private final Vector3f up = new Vector3f(0.0F, 1.0F, 0.0F);
    private final Vector3f left = new Vector3f(1.0F, 0.0F, 0.0F);
    @Nullable
    private Entity entity;

    public Camera() {
    }

    public Vec3 m_90583_() {
        return position;
    }

    public float m_90589_() {
        return xRot;
    }

    public float m_90590_() {
        return yRot;
    }

    @Nullable
    public Entity m_90592_() {
        return entity;
    }

    public Quaternionf m_253121_() {
        return rotation;
    }

    public Vector3f m_253058_() {
        return forwards;
    }

    public Vector3f m_253028_() {
        return up;
    }

    public Vector3f m_252775_() {
        return left;
    }

    public FogType m_167685_() {
        return FogType.NONE;
    }

    // ---- host-internal ----

    /** Host-internal: places the camera at the entity's eyes, looking where it looks. */
    public void setup(Entity viewed, boolean detached, float partialTick) {
        this.entity = viewed;
        setRotation(viewed.m_146908_(), viewed.m_146909_());
        setPosition(viewed.m_20299_(partialTick));
    }

    /** Host-internal: sets the camera position. */
    public void setPosition(Vec3 position) {
        this.position = position;
    }

    /** Host-internal: sets yaw and pitch in degrees and updates the direction vectors. */
    public void setRotation(float yRot, float xRot) {
        this.yRot = yRot;
        this.xRot = xRot;
        rotation.rotationYXZ((float) Math.toRadians(-yRot), (float) Math.toRadians(xRot), 0.0F);
        forwards.set(0.0F, 0.0F, 1.0F).rotate(rotation);
        up.set(0.0F, 1.0F, 0.0F).rotate(rotation);
        left.set(1.0F, 0.0F, 0.0F).rotate(rotation);
    }
}
