package dev.evrevik.inkwright.common.spell;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * Which spells are traced, and the radius in blocks each one declared.
 */
public final class Traced {
    private Traced() {}

    /** Marks {@code spell} as traced with the given radius. */
    public static void declare(final Spell spell, final float radiusBlocks) {
        // Declaring again replaces the radius. Entries are keyed by spell id.
        RADIUS.put(spell.id(), radiusBlocks);
    }

    /** Whether {@code spell} was declared traced; {@code false} for {@code null}. */
    public static boolean isTraced(final Spell spell) {
        return spell != null && RADIUS.containsKey(spell.id());
    }

    /** The radius a traced spell declared, or {@code 0} for a spell that is not traced or {@code null}. */
    public static float radiusOf(final Spell spell) {
        if (spell == null) {return 0f;}
        final Float radius = RADIUS.get(spell.id());
        // A spell declared with radius 0 looks the same here as an untraced one; use isTraced to
        // tell them apart.
        return radius == null ? 0f : radius;
    }

    private static final Map<ResourceLocation, Float> RADIUS = new HashMap<>();

}
