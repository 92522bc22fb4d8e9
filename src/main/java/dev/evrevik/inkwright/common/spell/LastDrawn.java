package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;

import org.jetbrains.annotations.Nullable;

/**
 * The figure each Wright most recently cast, keyed by player UUID.
 */
public final class LastDrawn {
    /** What the Wright last drew, how well, and at which game tick. */
    public record Drawing(Spell figure, List<Stroke> strokes, float accuracy, long when) {}

    /**
     * One static map for every player, never saved; an entry lasts until forget or clear.
     */
    private static final Map<UUID, Drawing> DRAWN = new HashMap<>();

    private LastDrawn() {}

    public static void record(ServerPlayer caster, Spell figure, List<Stroke> strokes, float accuracy) {
        // The strokes are copied so later edits to the caller's list cannot alter the record; the
        // tick comes from the caster's current level.
        DRAWN.put(caster.m_20148_(), new Drawing(figure, List.copyOf(strokes), accuracy,
                caster.m_9236_().m_46467_()));
    }

    /** The Wright's last drawing, or null if none is held. */
    @Nullable
    public static Drawing of(Player wright) {
        return DRAWN.get(wright.m_20148_());
    }

    /** Drops the Wright's held drawing. */
    public static void forget(Player wright) {
        DRAWN.remove(wright.m_20148_());
    }

    public static void clear() {
        DRAWN.clear();
    }
}
