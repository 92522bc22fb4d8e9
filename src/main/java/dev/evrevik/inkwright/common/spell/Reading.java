package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.glyph.Bearing;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.registry.ModGlyphs;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.minecraft.network.chat.Component;

/**
 * What a figure <i>does</i>, written out: its reach, effect, duration and cost.
 *
 * <p>Every number here is computed from the same forms the cast uses
 * ({@link Casting#reachOf}, {@link CostFormula}, {@link Ceremony#lengthOf},
 * {@link Casting#shapeOf}), so none of them is a constant.</p>
 */
public final class Reading {

    private Reading() {}

    /**
     * One line of the readout: what it is <i>called</i> and what it
     * <i>is</i>, kept apart so each can be drawn on its own.
     */
    public record Line(Component label, Component value) {}

    /**
     * A figure's readout: reach, effect, duration where the verb has one,
     * and cost, in that order. Empty for {@code null} or for a figure whose
     * diagram is not valid.
     */
    public static List<Line> of(Spell spell) {
        // At most four lines are added (reach, effect, an optional lasts, cost). The list is
        // returned mutable, also when empty.
        List<Line> lines = new ArrayList<>(6);

        if (spell == null) return lines;

        // Describe with nothing drawn: the strength the tempers give on
        // their own.
        Diagram diagram = spell.toDiagram(List.of());
        // This is the same validity test as price, so a figure with no readout also prices at 0.
        if (!diagram.isValid()) return lines;

        // Every number below scales with this shape: radius for reach, magnitude for effect,
        // duration for lasts.
        Casting.Shape shape = Casting.shapeOf(diagram.tempers());

        lines.add(new Line(label("reach"),  reach(diagram.bearing(), shape)));
        lines.add(new Line(label("effect"), effect(diagram.verb(), shape)));

        Component lasts = lasts(diagram.verb(), shape);
        if (lasts != null) lines.add(new Line(label("lasts"), lasts));

        lines.add(new Line(label("cost"), cost(diagram)));

        return lines;
    }

    /**
     * What this figure <i>is</i>, as one sentence, and empty for
     * {@code null}.
     *
     * <p>Arguments come from whatever was registered for the spell's path
     * through {@link #formatEffect}; without them the text is used as is.</p>
     */
    public static Component body(Spell spell) {
        if (spell == null) return Component.m_237119_();

        String power = spell.id().m_135815_();

        // Keyed by path alone, so spells with the same path in different namespaces share one
        // entry. The supplier runs on every call, so the arguments are read fresh each time.
        Supplier<Object[]> figures = EFFECT_ARGS.get(power);

        return figures == null
                ? Component.m_237115_("effect.inkwright." + power)
                : Component.m_237110_("effect.inkwright." + power, figures.get());
    }

    /**
     * Registered arguments for {@link #body}, keyed by the spell's path
     * rather than its full id.
     */
    private static final Map<String, Supplier<Object[]>> EFFECT_ARGS = new HashMap<>();

    /**
     * Register the arguments for a figure's effect text, by the spell's path.
     * A later registration for the same path replaces the earlier one.
     */
    public static void formatEffect(String power, Supplier<Object[]> figures) {
        EFFECT_ARGS.put(power, figures);
    }

    // -------------------------------------------------------------------------
    // Reach
    // -------------------------------------------------------------------------

    private static Component reach(Bearing bearing, Casting.Shape shape) {
        // Computed up front, though self and bolt never show it. For example, a reachOf of 3 and a
        // radius of 1.5 read as 4.5.
        double full = Casting.reachOf(bearing) * shape.radius();

        if (bearing == ModGlyphs.BEARING_SELF.get())  return value("reach.self");
        if (bearing == ModGlyphs.BEARING_TOUCH.get()) return value("reach.touch", number(full));
        if (bearing == ModGlyphs.BEARING_BOLT.get())  return value("reach.bolt");

        // A ray's reach and its width are two different numbers:
        // Casting.reachOf is the length, Casting.rayWidth() the beam.
        if (bearing == ModGlyphs.BEARING_RAY.get()) return value("reach.ray",
                number(full), number(Casting.rayWidth() * shape.radius()));

        if (bearing == ModGlyphs.BEARING_SIGIL.get()) return value("reach.sigil", number(full));

        // Zone, and any other bearing.
        return value("reach.zone", number(full));
    }

    // -------------------------------------------------------------------------
    // Effect, how much a cast does
    // -------------------------------------------------------------------------

    private static Component effect(Verb verb, Casting.Shape shape) {
        // The amounts are health points, shown as hearts at half the number. A magnitude of 1.5
        // under sever gives 6 points, shown as 3.
        if (verb == ModGlyphs.VERB_SEVER.get()) return value("effect.sever",
                hearts(4.0f * shape.magnitude()));
        if (verb == ModGlyphs.VERB_UNMAKE.get()) return value("effect.unmake",
                hearts(7.0f * shape.magnitude()));
        if (verb == ModGlyphs.VERB_MEND.get()) return value("effect.mend",
                hearts(4.0f * shape.magnitude()));
        if (verb == ModGlyphs.VERB_KINDLE.get()) return value("effect.kindle");
        if (verb == ModGlyphs.VERB_MOVE.get()) return value("effect.move");
        // Shown one above Casting.potencyOf, so a potency of 0 reads as 1.
        if (verb == ModGlyphs.VERB_BIND.get()) return value("effect.bind",
                Casting.potencyOf(shape.magnitude()) + 1);
        if (verb == ModGlyphs.VERB_REVEAL.get()) return value("effect.reveal");
        if (verb == ModGlyphs.VERB_WARD.get()) return value("effect.ward",
                Casting.potencyOf(shape.magnitude()) + 1);

        // An unlisted verb still gets an effect line, with an empty value.
        return Component.m_237119_();
    }

    // -------------------------------------------------------------------------
    // Duration, how long a cast lasts, or null for verbs without one
    // -------------------------------------------------------------------------

    private static Component lasts(Verb verb, Casting.Shape shape) {
        // Kindle counts seconds directly, 4 per unit of duration; the verbs below count in ticks.
        if (verb == ModGlyphs.VERB_KINDLE.get()) return value("lasts.seconds",
                number(4.0f * shape.duration()));

        int base;
        // For example, reveal at a duration of 1.5 gives 200 × 1.5 / 20 = 15 seconds.
        if      (verb == ModGlyphs.VERB_BIND.get())   base = 100;
        else if (verb == ModGlyphs.VERB_REVEAL.get()) base = 200;
        else if (verb == ModGlyphs.VERB_WARD.get())   base = 100;
        else return null;

        // Base duration in ticks, shown in seconds.
        return value("lasts.seconds", number(base * shape.duration() / 20.0f));
    }

    // -------------------------------------------------------------------------
    // Cost, what it charges, and how long a ceremony takes
    // -------------------------------------------------------------------------

    private static Component cost(Diagram diagram) {
        float weft = priceOf(diagram);

        // The threshold uses the unrounded price, so 59.6 shows as a plain 60 weft, not as
        // ceremonial. Ceremony.lengthOf is divided by 20, as the durations are.
        if (weft >= 60f) {
            return value("cost.ceremonial",
                    Math.round(weft), number(Ceremony.lengthOf(weft) / 20.0f));
        }

        return value("cost.weft", Math.round(weft));
    }

    /**
     * The price of a figure, or {@code 0} for {@code null} or for a figure
     * whose diagram is not valid, by the same test as {@link #of}.
     */
    public static float price(Spell spell) {
        if (spell == null) return 0.0f;

        Diagram diagram = spell.toDiagram(List.of());
        return diagram.isValid() ? priceOf(diagram) : 0.0f;
    }

    /** The figure's cost from {@link CostFormula}, with a factor of 1. */
    private static float priceOf(Diagram diagram) {
        return CostFormula.finalCost(diagram, 1.0f);
    }

    // -------------------------------------------------------------------------
    // Plumbing
    // -------------------------------------------------------------------------

    private static Component label(String key) {
        return Component.m_237115_("reading.inkwright." + key);
    }

    private static Component value(String key, Object... args) {
        return Component.m_237110_("reading.inkwright." + key, args);
    }

    private static String hearts(float h) {
        return number(h / 2.0f);
    }

    /**
     * Whole numbers print without a decimal, anything else to one decimal
     * place.
     */
    private static String number(double n) {
        // Anything within 0.05 of a whole number counts as whole: 2.96 prints 3 and 2.94 prints
        // 2.9. String.format uses the default locale, so the decimal mark may be a comma.
        if (Math.abs(n - Math.rint(n)) < 0.05) return String.valueOf(Math.round(n));
        return String.format("%.1f", n);
    }
}
