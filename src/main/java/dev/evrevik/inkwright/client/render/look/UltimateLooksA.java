package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.Map;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * Ultimates, part one: {@code great_removal}, {@code folded_room},
 * {@code elsewhere_gate}, {@code far_eye} and {@code chainstep}. None of them
 * draws a look of its own.
 */
public final class UltimateLooksA {

    private UltimateLooksA() {}

    /**
     * A look that draws nothing, registered so these figures have an entry of
     * their own.
     */
    static final class OwnEffects implements FigureLook {
        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 cameraPos) {
            // Always false: nothing is drawn for these figures.
            return false;
        }
    }

    /** Register this part's looks. */
    static void into(Map<String, FigureLook> looks) {
        // Keys must match the figure names exactly. Each figure gets its own instance of the same
        // empty look.
        looks.put("great_removal", new OwnEffects());
        looks.put("folded_room", new OwnEffects());
        looks.put("elsewhere_gate", new OwnEffects());
        looks.put("far_eye", new OwnEffects());
        looks.put("chainstep", new OwnEffects());
    }
}
