// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.culling.Frustum: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;
import org.joml.FrustumIntersection;
import org.joml.Matrix4f;

/** A view frustum from a model-view and projection matrix, tested with JOML. */
public class Frustum {
    private final FrustumIntersection intersection = new FrustumIntersection();
    private double camX;
    private double camY;
    private double camZ;

    public Frustum(Matrix4f modelView, Matrix4f projection) {
        intersection.set(new Matrix4f(projection).mul(modelView));
    }

    /** Host-internal: the camera position boxes are tested against. */
    public void prepare(double x, double y, double z) {
        this.camX = x;
        this.camY = y;
        this.camZ = z;
    }

    public boolean m_113029_(AABB box) {
        return intersection.testAab((float) (box.f_82288_ - camX), (float) (box.f_82289_ - camY),
                (float) (box.f_82290_ - camZ), (float) (box.f_82291_ - camX), (float) (box.f_82292_ - camY),
                (float) (box.f_82293_ - camZ));
    }
}
