package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * A look that draws a spell's effects itself; {@link #draw} returns whether it handled
 * the given effect.
 */
public interface FigureLook {

    /**
     * Returning false means this look did not handle the effect.
     */
    boolean draw(Sfx.Effect fx, float t, PoseStack pose, MultiBufferSource buffers, Vec3 eye);

    /** How much of the effect the figure holds; by default the held amount for its kind. */
    default float standing(Sfx.Effect fx, float stood) {
        // The default ignores stood and looks only at the effect's kind.
        return heldAt(fx.kind());
    }

    /** Fade ticks; ten by default. */
    default int fade(Sfx.Effect fx) {
        return 10;
    }

    /** True when this look does its own drawing. */
    default boolean ownDrawing(Sfx.Effect fx) {
        return false;
    }

    /** Full until {@code formed}, then falling linearly to zero at {@code t = 1}. */
    static float held(float t, float formed) {
        // With formed = 0.6 and t = 0.8, this gives 0.2 / 0.4 = 0.5.
        if (t <= formed) {
            return 1f;
        }
        return (1f - t) / (1f - formed);
    }

    /** How much of an effect kind the figure holds for it. */
    static float heldAt(Sfx.Kind performed) {
        // Only HAZE and FROST hold any amount; every other kind holds none.
        return switch (performed) {
            case HAZE -> 0.15f;
            case FROST -> 0.06f;
            default -> 0f;
        };
    }
}
