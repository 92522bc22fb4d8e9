// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.ModelPart: only what Inkwright uses; not the real class.
package net.minecraft.client.model.geom;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

/** A real part tree (pose, scale, visibility, named children); rendering walks the tree and draws nothing. */
public final class ModelPart {
    /**
     * Posing, reset, copying, child lookup and the translate-rotate-scale transform match the
     * game. The colour, light and overlay given to m_104306_ only travel down to the children,
     * because no cubes are ever written to the buffer.
     */
    public float f_104200_;
    public float f_104201_;
    public float f_104202_;
    public float f_104203_;
    public float f_104204_;
    public float f_104205_;
    public float f_233553_ = 1.0F;
    public float f_233554_ = 1.0F;
    public float f_233555_ = 1.0F;
    public boolean f_104207_ = true;
    private final List<Cube> cubes;
    private final Map<String, ModelPart> children;
    private PartPose initialPose = PartPose.f_171404_;

    public ModelPart(List<Cube> cubes, Map<String, ModelPart> children) {
        this.cubes = cubes;
        this.children = children;
    }

    /** Host-internal: the pose m_233569_ returns to. */
    public void setInitialPose(PartPose pose) {
        this.initialPose = pose;
    }

    public void m_233569_() {
        loadPose(initialPose);
        f_233553_ = 1.0F;
        f_233554_ = 1.0F;
        f_233555_ = 1.0F;
    }

    /** Host-internal: takes the position and rotation of a pose. */
    public void loadPose(PartPose pose) {
        f_104200_ = pose.x;
        f_104201_ = pose.y;
        f_104202_ = pose.z;
        f_104203_ = pose.xRot;
        f_104204_ = pose.yRot;
        f_104205_ = pose.zRot;
    }

    /** Host-internal: takes the position, rotation and scale of another part. */
    public void copyFrom(ModelPart other) {
        f_233553_ = other.f_233553_;
        f_233554_ = other.f_233554_;
        f_233555_ = other.f_233555_;
        f_104203_ = other.f_104203_;
        f_104204_ = other.f_104204_;
        f_104205_ = other.f_104205_;
        f_104200_ = other.f_104200_;
        f_104201_ = other.f_104201_;
        f_104202_ = other.f_104202_;
    }

    public ModelPart m_171324_(String name) {
        ModelPart child = children.get(name);
        if (child == null) {
            throw new NoSuchElementException("Can't find part " + name);
        }
        return child;
    }

    public void m_104301_(PoseStack pose, VertexConsumer buffer, int light, int overlay) {
        m_104306_(pose, buffer, light, overlay, 1.0F, 1.0F, 1.0F, 1.0F);
    }

    public void m_104306_(PoseStack pose, VertexConsumer buffer, int light, int overlay, float r, float g, float b, float a) {
        if (!f_104207_ || cubes.isEmpty() && children.isEmpty()) {
            return;
        }
        pose.m_85836_();
        m_104299_(pose);
        for (ModelPart child : children.values()) {
            child.m_104306_(pose, buffer, light, overlay, r, g, b, a);
        }
        pose.m_85849_();
    }

    public void m_104299_(PoseStack pose) {
        pose.m_252880_(f_104200_ / 16.0F, f_104201_ / 16.0F, f_104202_ / 16.0F);
        if (f_104203_ != 0.0F || f_104204_ != 0.0F || f_104205_ != 0.0F) {
            pose.m_252781_(new org.joml.Quaternionf().rotationZYX(f_104205_, f_104204_, f_104203_));
        }
        if (f_233553_ != 1.0F || f_233554_ != 1.0F || f_233555_ != 1.0F) {
            pose.m_85841_(f_233553_, f_233554_, f_233555_);
        }
    }

    /** Host-internal: the children by name, in the order they were added. */
    public Map<String, ModelPart> children() {
        return new LinkedHashMap<>(children);
    }

    /** Host-internal: the baked cubes. */
    public List<Cube> cubes() {
        return cubes;
    }

    public static class Cube {
        public final float minX;
        public final float minY;
        public final float minZ;
        public final float maxX;
        public final float maxY;
        public final float maxZ;

        /**
         * Unlike the game, which keeps minX to maxZ as the box before deformation and builds
         * textured polygons from it, this stub stores the box grown by the deformation and ignores
         * texture offsets, mirroring and texture size.
         */
        public Cube(int texU, int texV, float minX, float minY, float minZ, float dimX, float dimY, float dimZ,
                float growX, float growY, float growZ, boolean mirror, float texWidth, float texHeight) {
            this.minX = minX - growX;
            this.minY = minY - growY;
            this.minZ = minZ - growZ;
            this.maxX = minX + dimX + growX;
            this.maxY = minY + dimY + growY;
            this.maxZ = minZ + dimZ + growZ;
        }
    }
}
