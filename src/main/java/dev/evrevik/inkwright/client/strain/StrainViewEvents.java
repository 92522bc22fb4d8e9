package dev.evrevik.inkwright.client.strain;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.world.level.material.FogType;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The camera and fog effects of strain.
 *
 * <p>Advances the smoothed strain each client tick, resets it on entering or leaving a
 * world, wobbles the camera, greys and darkens the fog colour and pulls the terrain fog in.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class StrainViewEvents {

    // Peak camera wobble in degrees at full shake, and the two frequencies mixed for each axis.
    private static final float YAW_DEGREES = 0.65F;
    private static final float PITCH_DEGREES = 0.65F;
    private static final float ROLL_DEGREES = 0.35F;
    /**
     * The two weights in wobble sum to 1, so each axis stays within ±its degrees. At full shake
     * yaw moves up to ±0.65°.
     */
    private static final double[] YAW_HZ = {1.7D, 2.6D};
    private static final double[] PITCH_HZ = {2.1D, 3.1D};
    private static final double[] ROLL_HZ = {1.4D, 2.2D};

    // Terrain fog planes at full strain, as fractions of the normal far plane.
    private static final float FOG_FAR = 0.60F;
    /**
     * Keep FOG_NEAR below FOG_FAR so the near plane stays in front of the far one.
     */
    private static final float FOG_NEAR = 0.18F;

    private StrainViewEvents() {
    }

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Only advanced while a world is loaded, once per tick. The smoothing rate is counted in
        // ticks, not frames.
        if (event.phase == TickEvent.Phase.END
                && Minecraft.m_91087_().f_91073_ != null) {
            StrainVision.advance();
        }
    }

    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Without a reset, a veil from the last world would fade out slowly in the next.
        StrainVision.forget();
    }

    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        StrainVision.forget();
    }

    @SubscribeEvent
    public static void onCameraAngles(ViewportEvent.ComputeCameraAngles event) {
        float strain = StrainVision.shake();
        if (strain <= 0.0F) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (minecraft.f_91073_ == null || minecraft.f_91074_ == null || minecraft.f_91074_.m_5833_()) return;
        // A player option turns the wobble off.
        if (!minecraft.f_91066_.m_231830_().m_231551_()) return;

        // Tick count plus partial tick, divided by 20, gives seconds, so the wobble moves smoothly
        // between ticks.
        double time = (minecraft.f_91073_.m_46467_() + event.getPartialTick()) / 20.0D;
        event.setYaw(event.getYaw() + (YAW_DEGREES * strain) * wobble(time, YAW_HZ, 0.0D));
        event.setPitch(event.getPitch() + (PITCH_DEGREES * strain) * wobble(time, PITCH_HZ, 2.4D));
        // Each axis has its own phase, so the three axes do not swing in step.
        event.setRoll(event.getRoll() + (ROLL_DEGREES * strain) * wobble(time, ROLL_HZ, 4.1D));
    }

    @SubscribeEvent
    public static void onFogColor(ViewportEvent.ComputeFogColor event) {
        float vision = StrainVision.vision();
        if (vision <= 0.0F) return;
        // Fog colour is only changed when the camera is in no fluid or powder snow.
        if (event.getCamera().m_167685_() != FogType.NONE) return;

        // Pull the colour toward its grey and darken it.
        float r = event.getRed();
        float g = event.getGreen();
        float b = event.getBlue();
        // At full vision, pure red (1,0,0) has a luma of 0.299 and becomes about (0.41, 0.15,
        // 0.15).
        float luma = 0.299F * r + 0.587F * g + 0.114F * b;
        float toGrey = vision * 0.65F;
        float dim = 1.0F - (vision * 0.25F);
        event.setRed((r + ((luma - r) * toGrey)) * dim);
        event.setGreen((g + ((luma - g) * toGrey)) * dim);
        event.setBlue((b + ((luma - b) * toGrey)) * dim);
    }

    @SubscribeEvent
    public static void onRenderFog(ViewportEvent.RenderFog event) {
        float vision = StrainVision.vision();
        if (vision <= 0.0F) return;
        if (event.getMode() != FogRenderer.FogMode.FOG_TERRAIN) return;
        if (event.getCamera().m_167685_() != FogType.NONE) return;

        // Both planes are measured against the original far plane.
        float farPlane = event.getFarPlaneDistance();
        float nearPlane = event.getNearPlaneDistance();
        event.setFarPlaneDistance(lerp(vision, farPlane, farPlane * FOG_FAR));
        event.setNearPlaneDistance(lerp(vision, nearPlane, farPlane * FOG_NEAR));
    }

    private static float wobble(double time, double[] hz, double phase) {
        double first = Math.sin((Math.PI * 2D) * hz[0] * time + phase);
        // The second sine uses 1.7 times the phase, so the two terms of one axis do not start
        // together.
        double second = Math.sin((Math.PI * 2D) * hz[1] * time + phase * 1.7D);
        return (float) ((first * 0.65D) + (second * 0.35D));
    }

    private static float lerp(float amount, float from, float to) {
        return from + ((to - from) * amount);
    }
}
