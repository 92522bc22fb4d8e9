/*
 * Turns the live OUTLINE effects into marks once per rebuild, each carrying a strength, a progress
 * phase and an entry pulse. rebuild clears both stores and refills them, so onEntity and onBlocks
 * only reflect the last rebuild until forgetAll empties them. A target id of 0 files a mark under
 * blocks; any other id files it under that entity.
 */
package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

public final class ClientOutlines {

    private ClientOutlines() {}

    /** One live contour carrier, read-only this frame. {@code pulse} is the entry surge, rising and falling over the first {@link #PULSE} ticks. */
    public record Mark(Sfx.Effect fx, Outline.Style style, Outline.Shape shape,
                       float strength, float phase, float pulse) {
        public int colorARGB() {
            return fx.colorARGB();
        }
    }

    /** Length in ticks of the entry pulse. */
    public static final float PULSE = 16f;

    private static final Map<Integer, List<Mark>> ON_ENTITY = new HashMap<>();
    private static final List<Mark> ON_BLOCKS = new ArrayList<>();

    public static void rebuild(List<ClientEffects.Live> live, long gameTime, float partialTick) {
        ON_ENTITY.clear();
        ON_BLOCKS.clear();
        for (ClientEffects.Live one : live) {
            var fx = one.effect();
            if (fx.kind() != Sfx.Kind.OUTLINE) continue;
            Mark mark = markOf(one, gameTime, partialTick);
            // Fully faded or zero-alpha marks are dropped here, so renderers never see them.
            if (mark.strength() <= 0f) continue;
            int target = Outline.targetOf(fx);
            if (target == 0) {
                ON_BLOCKS.add(mark);
            } else {
                ON_ENTITY.computeIfAbsent(target, k -> new ArrayList<>(2)).add(mark);
            }
        }
    }

    public static List<Mark> onEntity(int entityId) {
        var list = ON_ENTITY.get(entityId);
        // One shared immutable empty list answers every miss; callers must not add to it.
        return list == null ? NONE : list;
    }

    public static List<Mark> onBlocks() {
        // The live list itself is returned, so the next rebuild clears and refills what the caller
        // holds.
        return ON_BLOCKS;
    }

    private static final List<Mark> NONE = List.of();

    public static BlockPos seatOf(Mark mark) {
        return Outline.seatOf(mark.fx());
    }

    public static Mark markOf(ClientEffects.Live one, long gameTime, float partialTick) {
        var fx = one.effect();
        var style = Outline.styleOf(fx);
        // Floored at one tick so the phase division below never divides by zero.
        float life = Math.max(1f, fx.ticks());
        float stood = one.stood(gameTime, partialTick);
        // Fades over the interval since the producer's last word.
        float fade = 1f - Sfx.standingT(
                one.sinceLast(gameTime, partialTick), fx.ticks(), 0f);
        // Alpha byte of the sent colour scales the strength.
        float sent = (fx.colorARGB() >>> 24 & 0xFF) / 255f;
        float pulse = 0f;
        // Only SOFT and LINE pulse: the sine rises from 0 to 1 at tick 8 and falls back to 0 at
        // tick 16.
        if (style == Outline.Style.SOFT
                || style == Outline.Style.LINE) {
            pulse = stood < PULSE
                    ? (float) Math.sin(Math.PI * stood / PULSE) : 0f;
        }
        // With sent 1 and fade 1, stood 8 gives pulse 1 and strength 1.0; after 16 ticks strength
        // settles at 0.8.
        float strength = sent * fade * (0.8f + 0.2f * pulse);
        // Phase grows linearly to 1 over the effect's ticks, so 10 of 40 gives 0.25.
        float phase = Math.min(1f, stood / life);
        return new Mark(fx, style,
                Outline.shapeOf(fx), strength, phase, pulse);
    }

    public static void forgetAll() {
        ON_ENTITY.clear();
        ON_BLOCKS.clear();
    }
}
