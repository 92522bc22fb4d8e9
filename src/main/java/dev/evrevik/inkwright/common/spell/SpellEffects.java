package dev.evrevik.inkwright.common.spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * Extra behaviour attached to spells, keyed by spell.
 */
public final class SpellEffects {

    /**
     * A handler attached to a spell; every method is optional.
     */
    public interface Effect {
        default void onTargets(ServerLevel level, Player caster, List<Entity> targets) { }

        default void onPlace(ServerLevel level, Player caster, Vec3 at) { }

        default boolean ownsItsVerb() {
            return false;
        }

        default boolean bodyIsItsFigure() {
            return false;
        }

        default double boltReach() {
            return 0.0;
        }
    }

    /**
     * Spell defines no equals or hashCode, so effects are found only through the same Spell
     * instance they were registered with.
     */
    private static final Map<Spell, List<Effect>> EFFECTS = new HashMap<>();

    /** Whether any effect of the spell claims its verb. */
    public static boolean ownsItsVerb(Spell spell) {
        // A spell with no effects never claims its verb.
        for (Effect e : EFFECTS.getOrDefault(spell, List.of())) {
            if (e.ownsItsVerb()) return true;
        }
        return false;
    }

    /** Whether any effect of the spell makes its body its figure. */
    public static boolean bodyIsItsFigure(Spell spell) {
        for (Effect e : EFFECTS.getOrDefault(spell, List.of())) {
            if (e.bodyIsItsFigure()) return true;
        }
        return false;
    }

    /**
     * The smallest positive bolt reach among the spell's effects, or 0 if none sets one.
     */
    public static double boltReach(Spell spell) {
        double reach = 0;
        for (Effect e : EFFECTS.getOrDefault(spell, List.of())) {
            double cap = e.boltReach();
            // Zero and negative reaches are ignored. Reaches of 0, 12 and 5 give 5.
            if (cap > 0 && (reach <= 0 || cap < reach)) reach = cap;
        }
        return reach;
    }

    private SpellEffects() { }

    /**
     * Adds one handler for one spell. May be called more than once for the same spell; the
     * effects run in the order they were added.
     *
     * <p>A null spell throws: it usually means this was called while the class holding the
     * spell was still initialising. A null effect is ignored.
     */
    public static void register(Spell spell, Effect effect) {
        // The spell is checked first, so a null spell throws even when the effect is also null.
        if (spell == null) {
            throw new IllegalStateException("SpellEffects.register was given a null spell for "
                    + (effect == null ? "a null effect"
                                      : effect.getClass().getName())
                    + ". See the class initialisation cycle described on this method.");
        }
        if (effect == null) return;
        // A null effect never creates an entry, so every key holds at least one effect.
        EFFECTS.computeIfAbsent(spell, s -> new ArrayList<>()).add(effect);
    }

    static void onTargets(ServerLevel level, Player caster, Spell spell, List<Entity> targets) {
        for (Effect e : EFFECTS.getOrDefault(spell, List.of())) e.onTargets(level, caster, targets);
    }

    static void onPlace(ServerLevel level, Player caster, Spell spell, Vec3 at) {
        for (Effect e : EFFECTS.getOrDefault(spell, List.of())) e.onPlace(level, caster, at);
    }

    public static int count() {
        // This counts spells with effects, not effects; two handlers on one spell count once.
        return EFFECTS.size();
    }

}
