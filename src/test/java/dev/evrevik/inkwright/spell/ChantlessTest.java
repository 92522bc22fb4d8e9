/*
 * Presses the chantless key on the client and checks the server's reply against the player's Slice
 * mastery. One recorded practice earns the not_yet refusal with the weft untouched, while a huge
 * recorded amount lets the same key cut the touch target and charge the premium.
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.monster.Skeleton;

import org.junit.jupiter.api.Test;

/** The chantless key: the best-mastered figure cast with no drawing, at a premium, once mastered to three quarters. */
class ChantlessTest {

	private static final int CHANTLESS_KEY = 82; // R

	@Test
	void theChantlessKeyCastsTheMasteredFigureAndRefusesAnUnmasteredOne() {
		ServerPlayer wright = Casters.ready(360.5, 300.5);
		Mastery mastery = wright.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new);
		mastery.record(ModSpells.SLICE.id(), 1.0F);
		press();
		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.chantless.not_yet")), said.toString());
		assertEquals(100F, Casters.weft().current(), 0.1F, "nothing spent");

		mastery.record(ModSpells.SLICE.id(), 1.0F, 1.0e6F);
		Skeleton target = Casters.targetSouthOf(360.5, 300.5);
		float health = target.m_21223_();
		press();
		said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.chantless.cast")), said.toString());
		// Slice costs 20; chantless pays a 60 % premium.
		assertEquals(68F, Casters.weft().current(), 0.2F);
		assertTrue(target.m_21223_() < health, "the target was cut");
	}

	private static void press() {
		Play.game().client.pressKey(CHANTLESS_KEY, 0);
		Play.game().client.releaseKey(CHANTLESS_KEY, 0);
		// One tick after the release lets the key's cast be handled before messages are read.
		Play.game().tick(1);
	}
}
