package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/** Riser: arc is a column, burst a hoop — pure flat RGB. */
public final class RiserLook implements FigureLook {

    /**
     * Arcs ramp standing over 8 ticks up to a third: at stood 4 it is about 0.167, and from 8 on
     * it stays at 0.333. Other kinds take FigureLook.heldAt.
     */
    @Override public float standing(Sfx.Effect fx, float stood) {
        // The column's standing ramps up over its first 8 ticks to a third.
        return fx.kind() == Sfx.Kind.ARC
                ? 0.33333334f * Math.min(1f, stood / 8f)
                : FigureLook.heldAt(fx.kind());
    }

    @Override public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                                  MultiBufferSource buffers, Vec3 camera) {
        // The alpha byte of the colour is ignored; opacity comes only from t.
        float r = (fx.colorARGB() >> 16 & 0xff) / 255f;
        float g = (fx.colorARGB() >> 8 & 0xff) / 255f;
        float b = (fx.colorARGB() & 0xff) / 255f;
        switch (fx.kind()) {
            case ARC -> {
                // A column rising from the feet: it grows quickly, holds, then fades out.
                double pitch = Math.toRadians(fx.pitch()), yaw = Math.toRadians(fx.yaw());
                double flat = Math.cos(pitch);
                Vec3 base = new Vec3(fx.x(), fx.y(), fx.z());
                // Column height follows the aim's upward part, never below a fifth of the radius.
                Vec3 aim = new Vec3(flat * Math.cos(yaw), Math.sin(pitch), flat * Math.sin(yaw));
                float len = fx.radius() * (float) Math.max(0.2, aim.f_82480_);
                // The column reaches full height at t = 1/3.
                float grow = Math.min(1f, t * 3f);
                // Holds 0.9 to halfway, then fades linearly: t = 0.75 gives 0.45, t = 1 gives 0.
                float a = t < 0.5f ? 0.9f : 0.9f * (1f - t) * 2f;
                Shapes.column(pose, buffers, base, camera, len, 0.28f,
                        grow, r, g, b, a);
            }
            case BURST -> {
                float a = (1f - t) * 0.8f;
                Shapes.hoop(pose, buffers, new Vec3(fx.x(), fx.y(), fx.z()),
                        fx.radius() * (1f + t * 0.6f), r, g, b, a);
            }
            // Kinds other than ARC and BURST draw nothing and report false.
            default -> {
                return false;
            }
        }
        return true;
    }
}
