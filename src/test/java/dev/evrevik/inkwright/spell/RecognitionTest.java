package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.glyph.Recognition;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import org.junit.jupiter.api.Test;

/** Stroke recognition: a figure's own sigil is read, a scrambled one refused; the floors, relief and margin. */
class RecognitionTest {

	@Test
	void ownSigilsAreReadAndScrambledOnesRefused() {
		Play.game();
		Map<Spell, List<Stroke>> book = ModSpells.vocabulary();
		for (Spell spell : List.of(ModSpells.SLICE, ModSpells.THRUST, ModSpells.CLEAVE, ModSpells.SURVEY)) {
			Recognition.Match<Spell> read = Recognition.identify(spell.sigil(), book);
			assertEquals(spell, read.subject(), "read " + spell.id());
			assertTrue(read.confident() && read.score().accuracy() > 0.9F, spell.id() + ": " + read.score());

			// The same strokes drawn in another order are not the figure: stroke i is compared with stroke i.
			List<Stroke> scrambled = new ArrayList<>(spell.sigil());
			scrambled.add(scrambled.remove(0));
			Recognition.Match<Spell> wrong = Recognition.identify(scrambled, Map.of(spell, spell.sigil()));
			assertFalse(wrong.recognised(), spell.id() + " scrambled read at " + wrong.score());
		}
	}

	@Test
	void floorsReliefAndMarginDecideTheReading() {
		Play.game();
		List<Stroke> line = List.of(Stroke.polyline(-0.8F, 0F, 0.8F, 0F));
		// A bent line whose accuracy against the straight one lies just under the one-stroke floor of 0.50.
		List<Stroke> bent = null;
		float accuracy = 1F;
		for (float h = 0F; h < 2F && accuracy >= 0.45F; h += 0.005F) {
			bent = List.of(Stroke.polyline(-0.8F, 0F, 0F, h, 0.8F, 0F));
			accuracy = Recognition.scoreAgainst(bent, line).accuracy();
		}
		assertTrue(accuracy > 0.43F && accuracy < 0.45F, "a drawing just under the floor: " + accuracy);
		Map<String, List<Stroke>> one = Map.of("line", line);
		assertFalse(Recognition.identify(bent, one).recognised(), "under 0.50 for one stroke");
		assertTrue(Recognition.identify(bent, one, s -> 0.08F).recognised(), "the most relief lowers the floor by 0.08");

		// Worse than the relieved floor: relief is capped at 0.08, however much is asked.
		List<Stroke> worse = null;
		for (float h = 0F; h < 2F && accuracy >= 0.38F; h += 0.005F) {
			worse = List.of(Stroke.polyline(-0.8F, 0F, 0F, h, 0.8F, 0F));
			accuracy = Recognition.scoreAgainst(worse, line).accuracy();
		}
		assertTrue(accuracy < 0.42F, "under the relieved floor: " + accuracy);
		assertFalse(Recognition.identify(worse, one, s -> 1.0F).recognised(), "relief is capped");

		// Two candidates drawn alike: read, but not confidently (the winner must lead by 0.06).
		Map<String, List<Stroke>> twins = new LinkedHashMap<>();
		twins.put("a", line);
		twins.put("b", List.of(Stroke.polyline(-0.8F, 0.01F, 0.8F, 0.01F)));
		Recognition.Match<String> close = Recognition.identify(line, twins);
		assertTrue(close.recognised());
		assertFalse(close.confident(), "an ambiguous reading");

		// Only candidates with as many strokes as the drawing are read.
		List<Stroke> two = List.of(line.get(0), Stroke.polyline(0F, -0.8F, 0F, 0.8F));
		assertFalse(Recognition.identify(two, one).recognised(), "a two-stroke drawing never reads as one stroke");
	}
}
