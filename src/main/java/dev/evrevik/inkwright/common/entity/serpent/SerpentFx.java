package dev.evrevik.inkwright.common.entity.serpent;

import dev.evrevik.inkwright.common.spell.Effek;

import net.minecraft.world.entity.Entity;

/**
 * Effect ids and sizes for the magma serpent's visuals, plus a swappable query that tells
 * which slots are already drawn by something else.
 */
public final class SerpentFx {
    /**
     * drawn hands these ids to Effek.has unchanged, so each must match an id Effek knows.
     */
    public static final String WAKE = "magma_wake";
    public static final String BITE_IMPACT = "magma_bite_impact";
    public static final String HIT_SPARKS = "magma_hit_sparks";
    public static final String SLAM_IMPACT = "magma_slam_impact";
    public static final String SPIT_MUZZLE = "magma_spit_muzzle";
    public static final String SPLASH = "magma_splash";
    public static final String ERUPT_ROAR = "magma_erupt_roar";
    public static final String ERUPT_GROUND = "magma_erupt_ground";
    public static final String ENRAGE = "magma_enrage";
    public static final String ENRAGE_WAVE = "magma_enrage_wave";
    public static final String DEATH_SMOKE = "magma_death_smoke";
    public static final String DEATH_BURST = "magma_death_burst";
    public static final String DEATH_HEAD = "magma_death_head";
    public static final String SLEEP = "magma_sleep";
    public static final String BODY = "magma_body";
    public static final String CHARGE_BITE = "magma_charge_bite";
    public static final String AIM_FOLLOW = "magma_aim_follow";
    public static final String AIM_LOCKED = "magma_aim_locked";
    public static final String LUNGE = "magma_lunge";
    public static final String DOWN = "magma_down";
    public static final String CHARGE_SLAM = "magma_charge_slam";
    public static final String WAVE = "magma_wave";
    public static final String CHARGE_SPIT = "magma_charge_spit";
    public static final String GLOB = "magma_glob";
    public static final String GLOB_TARGET = "magma_glob_target";
    public static final String POOL = "magma_pool";
    public static final String CHARGE_BREATH = "magma_charge_breath";
    public static final String BREATH = "magma_breath";
    public static final String VENT_WARN = "magma_vent_warn";
    public static final String VENT_ERUPT = "magma_vent_erupt";
    public static final String ENRAGED = "magma_enraged";

    public static final double PIECE_R = 2.5;
    /**
     * Equals the arena radius Spire.standard gives at size 1 (16.5 × 1); it does not scale with
     * size.
     */
    public static final double ARENA_R = 16.5;
    public static final double AIM_R = 2.8;
    public static final double SPLASH_R = 2.5;
    public static final double BREATH_LEN = 26.4;
    public static final double WAVE_REACH = 17.5;
    public static final double VENT_R = 2.0;

    /** Which slots are already drawn; covers nothing until {@link #answerWith} installs one. */
    private static volatile Query query = (entityId, slot) -> false;

    private SerpentFx() {}

    public static void answerWith(Query answer) {
        // The field is volatile so an answer installed on one thread is seen by covers on others.
        // A null answer makes every covers call throw while effects are on.
        query = answer;
    }

    /** True when the installed query says this slot is already drawn for the entity. */
    public static boolean covers(Entity entity, String slot) {
        // OFF is tested first, so with effects off the query is never asked and the result is
        // always false.
        return !OFF && query.covers(entity.m_19879_(), slot);
    }

    /** Set with {@code -Dinkwright.serpentvfx.off=true} to turn the serpent's effects off. */
    public static final boolean OFF = Boolean.getBoolean("inkwright.serpentvfx.off");

    /** True when effects are on and Effek knows the effect id. */
    public static boolean drawn(String id) {
        // False both when effects are off and when Effek lacks the id.
        return !OFF && Effek.has(id);
    }

    @FunctionalInterface
    public interface Query {
        /** True when this (entity, slot) pair is already drawn elsewhere. */
        boolean covers(int entityId, String slot);
    }
}
