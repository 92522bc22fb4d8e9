package dev.evrevik.inkwright.common.work;

import net.minecraft.server.level.ServerPlayer;

import org.jetbrains.annotations.Nullable;

/**
 * The ninefold law's teaching edge: a caster inside a standing ninefold frame gets a practice factor of 1.5.
 */
public final class NinefoldFrameLaw {

    /** The practice factor inside a standing frame. */
    public static final float PRACTICE_MULTIPLIER = 1.5f;

    private NinefoldFrameLaw() {
    }

    /**
     * 1.5 while a standing ninefold frame holds {@code caster}; 1.0 otherwise, or with no caster.
     */
    public static float practiceFactor(@Nullable ServerPlayer caster) {
        if (caster == null) {
            return 1f;
        }
        // Read from the caster's position on each call. Overlapping frames still give 1.5, because
        // holds only answers yes or no.
        boolean inside = StandingWorks.holds(caster.m_284548_(), Law.NINEFOLD_FRAME,
                caster.m_20185_(), caster.m_20186_(), caster.m_20189_());
        return inside ? PRACTICE_MULTIPLIER : 1f;
    }
}
