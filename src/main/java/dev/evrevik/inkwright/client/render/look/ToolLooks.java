/*
 * Four tool figures, each claiming one effect kind through ownDrawing and drawing only that kind.
 * Each draw plays the figure's Effekseer mark through EffekMarks.figure, then hands off to the
 * matching CraftProps drawing and returns that drawing's result. Any other kind returns false
 * before the mark is played. Standing progress comes from a plain linear ramp for BenchDog and
 * from CraftProps.oneShot for the other three.
 */
package dev.evrevik.inkwright.client.render.look;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.evrevik.inkwright.client.vfx.EffekMarks;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.phys.Vec3;

/**
 * The Tools' own figures — all {@link FigureLook}s over the shared
 * {@link CraftProps} drawings.
 */
public final class ToolLooks {

    private ToolLooks() {}

    /**
     * {@code bench_dog} — drawn on its shockwave; the prop drawing is told
     * whether the Effekseer mark played.
     */
    public static final class BenchDog implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        /**
         * Linear in stood: for example, stood 4 gives 0.25, and stood 8 or more gives the cap of
         * 0.5.
         */
        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // Grows over the first half of the window, capped there.
            return Math.min(0.5f, stood / 16f);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 eye) {
            // This guard matches ownDrawing, so a shockwave is the only kind that plays the mark
            // or reaches the prop drawing.
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            // The mark is started first so that its boolean result can be handed on to the prop
            // drawing.
            boolean played = EffekMarks.figure(fx, "fig_tool_bench_dog_shockwave");
            return CraftProps.benchDog(pose, buffers, fx, t, eye, played);
        }
    }

    /**
     * {@code stepping_rule} — drawn on its arc.
     */
    public static final class SteppingRule implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.ARC;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            // The same helper serves all three non-bench figures. Only the numbers differ: 30 and
            // 0.8 here, 60 and 0.8 for TetherRing, and 40 and 0.7 for GroundingStake.
            return CraftProps.oneShot(stood, 30, 0.8f);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.ARC) return false;
            // Unlike BenchDog, this figure does not pass the mark's result on; the prop drawing
            // runs the same way either way.
            EffekMarks.figure(fx, "fig_tool_stepping_rule_arc");
            return CraftProps.steppingRule(pose, buffers, fx, t, eye);
        }
    }

    /**
     * {@code tether_ring} — drawn on its shockwave.
     */
    public static final class TetherRing implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return CraftProps.oneShot(stood, 60, 0.8f);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            EffekMarks.figure(fx, "fig_tool_tether_ring_shockwave");
            return CraftProps.tetherRing(pose, buffers, fx, t, eye);
        }
    }

    /**
     * {@code grounding_stake} — drawn on its shockwave.
     */
    public static final class GroundingStake implements FigureLook {
        @Override
        public boolean ownDrawing(Sfx.Effect fx) {
            return fx.kind() == Sfx.Kind.SHOCKWAVE;
        }

        @Override
        public float standing(Sfx.Effect fx, float stood) {
            return CraftProps.oneShot(stood, 40, 0.7f);
        }

        @Override
        public boolean draw(Sfx.Effect fx, float t, PoseStack pose,
                            MultiBufferSource buffers, Vec3 eye) {
            if (fx.kind() != Sfx.Kind.SHOCKWAVE) return false;
            EffekMarks.figure(fx, "fig_tool_grounding_stake_shockwave");
            return CraftProps.groundingStake(pose, buffers, fx, t, eye);
        }
    }
}
