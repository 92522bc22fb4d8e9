// Stand-in for Minecraft 1.20.1's net.minecraft.client.model.geom.builders.CubeDeformation: only what Inkwright uses; not the real class.
package net.minecraft.client.model.geom.builders;

public class CubeDeformation {
    /** Host-internal: no inflation. */
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    final float growX;
    final float growY;
    final float growZ;

    public CubeDeformation(float x, float y, float z) {
        this.growX = x;
        this.growY = y;
        this.growZ = z;
    }

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }

    /** Host-internal: this inflation plus {@code grow} on every axis. */
    public CubeDeformation extend(float grow) {
        return new CubeDeformation(growX + grow, growY + grow, growZ + grow);
    }
}
