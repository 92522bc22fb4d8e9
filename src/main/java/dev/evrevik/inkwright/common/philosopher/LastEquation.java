package dev.evrevik.inkwright.common.philosopher;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.List;

/**
 * The Last Equation, the village-scale spell worked with the Equation stylus.
 */
public final class LastEquation {

    public static final Spell SPELL;

    static {
        // Dots at the six rim points, the six rim lines, the three chords, and a small mark at
        // the centre.
        List<Stroke> marks = new ArrayList<>();
        // Six hexagon points about 0.86 from the centre, since 0.74² + 0.43² ≈ 0.73. Index order
        // matches the vertex indices in EquationState.LINKS.
        float[][] p = {{0, -0.86f}, {0.74f, -0.43f}, {0.74f, 0.43f},
                        {0, 0.86f}, {-0.74f, 0.43f}, {-0.74f, -0.43f}};
        for (var v : p) marks.add(Stroke.circle(v[0], v[1], 0.065f));
        for (int i = 0; i < 6; i++) {
            // The % 6 closes the rim from point 5 back to point 0.
            marks.add(Stroke.polyline(p[i][0], p[i][1], p[(i + 1) % 6][0], p[(i + 1) % 6][1]));
        }
        for (int i = 0; i < 3; i++) {
            // Point i joins point i + 3, its opposite. These are the same pairs as the last three
            // entries of LINKS.
            marks.add(Stroke.polyline(p[i][0], p[i][1], p[i + 3][0], p[i + 3][1]));
        }
        marks.add(Stroke.polyline(-0.1f, -0.1f, 0f, -0.2f, 0.1f, -0.1f));   // the small mark at centre

        SPELL = ModSpells.register("the_last_equation",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(), marks);

        // The Equation's stylus handles this spell itself.
        SpellEffects.register(SPELL, new SpellEffects.Effect() {
            @Override
            public boolean ownsItsVerb() {
                return true;
            }
        });
    }

    private LastEquation() {
    }

    /**
     * This method is deliberately empty. Calling it loads the class, which runs the static
     * registration above.
     */
    public static void install() {
    }
}
