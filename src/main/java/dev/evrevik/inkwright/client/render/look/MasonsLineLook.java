package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the Mason's Line: a string between two points with posts at the ends, and a small post for a
 * burst. Stateless.
 */
public final class MasonsLineLook implements FigureLook {

    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 cam) {
        // The alpha byte of the colour is ignored. Alpha comes only from the fade.
        float r = ((fx.colorARGB() >> 16) & 0xFF) / 255f;
        float g = ((fx.colorARGB() >> 8) & 0xFF) / 255f;
        float b = (fx.colorARGB() & 0xFF) / 255f;
        // Full strength until t = 0.8, then linear to zero at t = 1. Example: t = 0.9 gives 0.5.
        float fade = t < 0.8f ? 1f : 1f - (t - 0.8f) / 0.2f;
        float alpha = 0.85f * fade;
        switch (fx.kind()) {
            case ARC -> {
                double yaw = Math.toRadians(fx.yaw());
                double pitch = Math.toRadians(fx.pitch());
                // Scaling x and z by cos(pitch) keeps the direction unit length, so the far end
                // lies exactly radius away.
                double across = Math.cos(pitch);
                Vec3 from = new Vec3(fx.x(), fx.y(), fx.z());
                Vec3 to   = from.m_82549_(new Vec3(Math.cos(yaw) * across, Math.sin(pitch), Math.sin(yaw) * across)
                        .m_82490_(fx.radius()));
                Shapes.string(pose, buffers, from, to, cam, 0.05f, r, g, b, alpha);
                // Posts at the two ends so it reads as a line built between two points, not a free curve.
                Shapes.post(pose, buffers, from.m_82520_(0, -0.35, 0), cam, 0.9f, 0.06f, r, g, b, alpha);
                Shapes.post(pose, buffers, to.m_82520_(0, -0.35, 0), cam, 0.9f, 0.06f, r, g, b, alpha);
                return true;
            }
            case BURST -> {
                Shapes.post(pose, buffers, new Vec3(fx.x(), fx.y(), fx.z()), cam, 0.30f, 0.04f, r, g, b, alpha);
                return true;
            }
            case SHOCKWAVE -> {
                // Handled but draws nothing. Only kinds not listed return false.
                return true;
            }
            default -> {
                return false;
            }
        }
    }
}
