// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.CubeDefinition: only what Inkwright uses; not the real class.
package net.minecraft.client.model.geom.builders;

import net.minecraft.client.model.geom.ModelPart;

public final class CubeDefinition {
    final float minX, minY, minZ, dimX, dimY, dimZ;
    final CubeDeformation grow;
    final boolean mirror;
    final float texU, texV;

    CubeDefinition(float texU, float texV, float minX, float minY, float minZ, float dimX, float dimY,
            float dimZ, CubeDeformation grow, boolean mirror) {
        this.texU = texU;
        this.texV = texV;
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.dimX = dimX;
        this.dimY = dimY;
        this.dimZ = dimZ;
        this.grow = grow;
        this.mirror = mirror;
    }

    /**
     * Unlike the game, no per-cube texture scale is applied to texWidth and texHeight.
     */
    ModelPart.Cube bake(int texWidth, int texHeight) {
        return new ModelPart.Cube((int) texU, (int) texV, minX, minY, minZ, dimX, dimY, dimZ, grow.growX, grow.growY,
                grow.growZ, mirror, texWidth, texHeight);
    }
}
