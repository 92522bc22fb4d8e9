/*
 * A FigureLook whose draw returns false for every effect, so it never claims one; everything else
 * is inherited unchanged from FigureLook's defaults.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Draws nothing for any effect.
 */
public final class ForgeLook implements FigureLook {
    @Override
    public boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye) {
        return false;
    }
}
