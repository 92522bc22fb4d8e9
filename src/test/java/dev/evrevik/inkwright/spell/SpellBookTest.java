/*
 * Teaches Thrust to a prepared caster by using its spell book twice. The first use records the
 * figure in the KnownSpells capability and in the drawable vocabulary. The second only reports
 * that the figure is known and leaves the same stack in hand.
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.registries.RegistryObject;

import org.junit.jupiter.api.Test;

/** Learning a figure from its book. */
class SpellBookTest {

	@Test
	void readingABookTeachesItsFigureOnce() {
		ServerPlayer wright = Casters.ready(340.5, 300.5);
		KnownSpells known = wright.getCapability(KnownSpells.KNOWN).orElseThrow(IllegalStateException::new);
		assertFalse(known.knows(ModSpells.THRUST));
		// The book is found by scanning the registered spell books for the one whose spell is
		// Thrust; orElseThrow fails the test if no such book is registered.
		ItemStack book = new ItemStack(ModItems.SPELL_BOOKS.stream().map(RegistryObject::get)
				.filter(i -> i instanceof SpellBookItem b && b.spell() == ModSpells.THRUST).findFirst().orElseThrow());
		wright.m_21008_(InteractionHand.MAIN_HAND, book);

		book.m_41720_().m_7203_(Casters.overworld(), wright, InteractionHand.MAIN_HAND);
		assertTrue(known.knows(ModSpells.THRUST), "Thrust learned");
		assertTrue(KnownSpells.vocabularyOf(wright).containsKey(ModSpells.THRUST), "and drawable");
		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.book.learned")), said.toString());

		book.m_41720_().m_7203_(Casters.overworld(), wright, InteractionHand.MAIN_HAND);
		said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.book.known")), said.toString());
		// assertSame checks identity, so the second use must not swap a new stack into the hand.
		assertSame(book, wright.m_21205_(), "the book is kept");
	}
}
