/*
 * Supplies the client dimension effects that TruthPresentationRegistrars registers for
 * inkwright:truth. The sky is drawn entirely by TruthSkyRenderer after fog setup, and clouds are
 * suppressed. The remaining overrides return fixed values: the input colour unchanged, false, and
 * null.
 */
package dev.evrevik.inkwright.client.truth;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Camera;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.DimensionSpecialEffects;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;

public final class TruthDimensionEffects extends DimensionSpecialEffects {
    public TruthDimensionEffects() {
        super(Float.NaN, true, SkyType.NONE, true, false);
    }

    @Override
    public Vec3 m_5927_(final Vec3 color, final float daylight) {
        return color;
    }

    @Override
    public boolean m_5781_(final int x, final int z) {
        return false;
    }

    @Override
    public float[] m_7518_(final float time, final float partialTick) {
        return null;
    }

    @Override
    public boolean renderSky(final ClientLevel level, final int ticks, final float partialTick, final PoseStack poses,
                             final Camera camera, final Matrix4f projection, final boolean foggy,
                             final Runnable setupFog) {
        // Fog setup runs before the sky so the sky sees the current fog state. Returning true
        // tells Forge the sky has been handled.
        setupFog.run();
        TruthSkyRenderer.drawSky(poses, camera, partialTick);
        return true;
    }

    @Override
    public boolean renderClouds(final ClientLevel level, final int ticks, final float partialTick,
                                final PoseStack poses, final double cameraX, final double cameraY,
                                final double cameraZ, final Matrix4f projection) {
        // Returning true without drawing anything leaves the dimension with no clouds.
        return true;
    }
}
