// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.vertex.PoseStack: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.vertex;

import java.util.ArrayDeque;
import java.util.Deque;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Quaternionf;

public class PoseStack {
    private final Deque<Pose> poses = new ArrayDeque<>();

    public PoseStack() {
        poses.addLast(new Pose(new Matrix4f(), new Matrix3f()));
    }

    public void m_85837_(double x, double y, double z) {
        m_252880_((float) x, (float) y, (float) z);
    }

    public void m_252880_(float x, float y, float z) {
        poses.getLast().pose.translate(x, y, z);
    }

    public void m_85841_(float x, float y, float z) {
        Pose p = poses.getLast();
        p.pose.scale(x, y, z);
        if (x == y && y == z) {
            if (x < 0.0F) {
                p.normal.scale(-1.0F);
            }
            return;
        }
        float ix = 1.0F / x, iy = 1.0F / y, iz = 1.0F / z;
        float cube = (float) Math.cbrt(ix * iy * iz);
        p.normal.scale(cube * ix, cube * iy, cube * iz);
    }

    public void m_252781_(Quaternionf rotation) {
        Pose p = poses.getLast();
        p.pose.rotate(rotation);
        p.normal.rotate(rotation);
    }

    public void m_85836_() {
        Pose p = poses.getLast();
        poses.addLast(new Pose(new Matrix4f(p.pose), new Matrix3f(p.normal)));
    }

    /**
     * Popping the only pose is ignored here; the real method removes it, leaving no pose for later
     * calls.
     */
    public void m_85849_() {
        if (poses.size() > 1) {
            poses.removeLast();
        }
    }

    public Pose m_85850_() {
        return poses.getLast();
    }

    public void m_166856_() {
        Pose p = poses.getLast();
        p.pose.identity();
        p.normal.identity();
    }

    public void m_252931_(Matrix4f matrix) {
        Pose p = poses.getLast();
        p.pose.mul(matrix);
        p.normal.mul(new Matrix3f(matrix));
    }

    public static final class Pose {
        final Matrix4f pose;
        final Matrix3f normal;

        Pose(Matrix4f pose, Matrix3f normal) {
            this.pose = pose;
            this.normal = normal;
        }

        public Matrix4f m_252922_() {
            return pose;
        }

        public Matrix3f m_252943_() {
            return normal;
        }
    }
}
