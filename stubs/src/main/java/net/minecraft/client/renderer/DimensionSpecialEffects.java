// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.DimensionSpecialEffects (with Forge 47's sky/cloud hooks): only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.phys.Vec3;
import org.joml.Matrix4f;

public abstract class DimensionSpecialEffects {
    private final float cloudLevel;
    private final boolean hasGround;
    private final SkyType skyType;
    private final boolean forceBrightLightmap;
    private final boolean constantAmbientLight;

    public DimensionSpecialEffects(float cloudLevel, boolean hasGround, SkyType skyType, boolean forceBrightLightmap,
            boolean constantAmbientLight) {
        this.cloudLevel = cloudLevel;
        this.hasGround = hasGround;
        this.skyType = skyType;
        this.forceBrightLightmap = forceBrightLightmap;
        this.constantAmbientLight = constantAmbientLight;
    }

    /**
     * Always null here; Minecraft's class returns a four-element sunrise or sunset colour around
     * dawn and dusk, and null only at other times.
     */
    public float[] m_7518_(float timeOfDay, float partialTick) {
        return null;
    }

    /** Host-internal. */
    public float cloudLevel() {
        return cloudLevel;
    }

    /** Host-internal. */
    public boolean hasGround() {
        return hasGround;
    }

    public abstract Vec3 m_5927_(Vec3 fogColor, float brightness);

    public abstract boolean m_5781_(int x, int z);

    /** Host-internal. */
    public SkyType skyType() {
        return skyType;
    }

    /** Host-internal. */
    public boolean forceBrightLightmap() {
        return forceBrightLightmap;
    }

    /** Host-internal. */
    public boolean constantAmbientLight() {
        return constantAmbientLight;
    }

    public boolean renderClouds(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, double camX,
            double camY, double camZ, Matrix4f projectionMatrix) {
        return false;
    }

    public boolean renderSky(ClientLevel level, int ticks, float partialTick, PoseStack poseStack, Camera camera,
            Matrix4f projectionMatrix, boolean isFoggy, Runnable setupFog) {
        return false;
    }

    public boolean renderSnowAndRain(ClientLevel level, int ticks, float partialTick, LightTexture lightTexture,
            double camX, double camY, double camZ) {
        return false;
    }

    public boolean tickRain(ClientLevel level, int ticks, Camera camera) {
        return false;
    }

    public enum SkyType {
        NONE,
        NORMAL,
        END
    }
}
