package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.GlyphMarks;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

/**
 * Conditions a spell can be written under. Each must hold when the spell is cast and carries a
 * discount factor; the factors of a set multiply.
 */
public enum Proviso {

    /** Holds while it is dark outside. */
    NIGHTBOUND("proviso_nightbound", 1.3f) {
        @Override
        public boolean holds(Level level, Player caster, BlockPos at) {
            return level.m_46462_();
        }
    },

    /** Holds while it rains at the place. */
    RAINFED("proviso_rainfed", 1.6f) {
        @Override
        public boolean holds(Level level, Player caster, BlockPos at) {
            return level.m_46758_(at);
        }
    },

    /** Holds where the sky can be seen. */
    OPENAIR("proviso_openair", 1.15f) {
        @Override
        public boolean holds(Level level, Player caster, BlockPos at) {
            return level.m_45527_(at);
        }
    },

    /** Holds while the caster is below half health. */
    LASTBREATH("proviso_lastbreath", 1.7f) {
        @Override
        public boolean holds(Level level, Player caster, BlockPos at) {
            // Strictly below half, so a caster at 10 of 20 health does not qualify.
            return caster.m_21223_() < caster.m_21233_() * 0.5f;
        }
    };

    private final String markPath;

    private final float discount;

    Proviso(String markPath, float discount) {
        this.markPath = markPath;
        this.discount = discount;
    }

    /** This proviso's discount factor. */
    public float discount() {
        return discount;
    }

    /** The translation key of this proviso's name. */
    public String translationKey() {
        return "proviso.inkwright." + markPath;
    }

    /** The translation key shown when this proviso does not hold. */
    public String unmetKey() {
        return "proviso.inkwright." + markPath + ".unmet";
    }

    /** The strokes of this proviso's mark. */
    public List<Stroke> mark() {
        return GlyphMarks.mark(markPath);
    }

    /** Whether this proviso holds for the caster at the given place. */
    public abstract boolean holds(Level level, Player caster, BlockPos at);

    /** The product of the discounts of the given provisos. */
    public static float discountOf(Iterable<Proviso> provisos) {
        float by = 1;
        // An empty set gives 1. Factors multiply, so NIGHTBOUND with RAINFED gives 1.3 * 1.6 =
        // 2.08, and a repeated proviso counts twice.
        for (Proviso proviso : provisos) by *= proviso.discount();
        return by;
    }

    /** The first of the given provisos that does not hold here, or null when all hold. */
    public static Proviso unmet(Iterable<Proviso> provisos, Level level, Player caster, BlockPos at) {
        // The first failing proviso in iteration order is the one reported.
        for (Proviso proviso : provisos) if (!proviso.holds(level, caster, at)) return proviso;
        return null;
    }

    /** Every proviso that has a mark, with its strokes, in declaration order. */
    public static Map<Proviso, List<Stroke>> vocabulary() {
        Map<Proviso, List<Stroke>> table = new LinkedHashMap<>();
        // Provisos with an empty mark are left out.
        for (Proviso proviso : values()) if (!proviso.mark().isEmpty()) table.put(proviso, proviso.mark());
        return table;
    }
}
