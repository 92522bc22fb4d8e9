/*
 * Registers the making_whole spell, with its bearing, verb, two tempers and seven strokes, when
 * the class loads; install adds the values its reading text is formatted with.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.List;

/**
 * The mending rite: a zone-borne Mend tempered with Amplify and Extend.
 */
public final class RiteFigures {

    // ── Mending ────────────────────────────────────────────────────────────────
    /** Making whole — a zone Mend with Amplify + Extend. */
    public static final Spell MAKING_WHOLE = ModSpells.register("making_whole",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND,
            List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.6f, -0.9f, -0.6f, 0.9f),
                    Stroke.arc(-0.6f, -0.5f, 0.26f, -90f, 180f),
                    Stroke.polyline(-0.34f, -0.5f, 0.52f, -0.5f),
                    Stroke.polyline(0.02f, -0.7f, 0.02f, -0.3f),
                    Stroke.polyline(0.3f, -0.74f, 0.3f, -0.26f),
                    Stroke.circle(0.62f, -0.5f, 0.13f),
                    Stroke.polyline(-0.1f, 0.45f, 0.55f, 0.45f)));

    /**
     * Holds only static state, so it is never instantiated.
     */
    private RiteFigures() {}

    /** Registers the figure's reading. */
    public static void install() {
        // The supplier yields three values in order: the double 1.5, the long 8 from rounding 8.0,
        // and the int 8. What they mean is up to the reading's format.
        Reading.formatEffect("making_whole", () -> new Object[]{
                1.5,
                Math.round(8.0),
                8});
    }
}
