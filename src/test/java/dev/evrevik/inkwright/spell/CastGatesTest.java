/*
 * Checks the server-side gates a drawn figure must pass before it is cast, and the order in which
 * its cost is met, by sending CastStrokesPacket straight from the test instead of drawing on the
 * panel. Every send first waits 11 ticks so that the throttle on back-to-back figures does not
 * refuse it. assertRefused snapshots weft and ink, clears messages and sends, then requires the
 * given refusal key, no cast message, and unchanged weft and ink. Both tests start from
 * Casters.ready, so weft is 100 and ink is 4 pots until changed.
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.item.SealedFormItem;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.CastStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.Test;

/** The drawn cast's gates and their refusals, and the order in which a cast is paid. */
class CastGatesTest {

	@Test
	void eachGateRefusesWithItsMessageAndSpendsNothing() {
		ServerPlayer wright = Casters.ready(400.5, 300.5);
		Initiation.of(wright).revoke();
		assertRefused(ModSpells.SLICE.sigil(), "message.inkwright.initiation.refused");
		Initiation.of(wright).initiate();

		assertRefused(ModSpells.THRUST.sigil(), "message.inkwright.figure.unlearned");
		List<Stroke> scrambled = new ArrayList<>(ModSpells.SLICE.sigil());
		// Moving the first stroke to the end keeps every stroke but changes their order, and that
		// alone must count as botched.
		scrambled.add(scrambled.remove(0));
		assertRefused(scrambled, "message.inkwright.figure.botched");

		// Slot 8 holds the only ink that ready gives, so emptying it leaves none.
		wright.m_150109_().m_6836_(8, ItemStack.f_41583_);
		assertRefused(ModSpells.SLICE.sigil(), "message.inkwright.no_ink");
		wright.m_150109_().m_6836_(8, new ItemStack(ModItems.CHALK_INK.get(), 4));

		// Two figures inside half a second: the second is dropped unsaid.
		send(ModSpells.SLICE.sigil());
		float after = Casters.weft().current();
		// Sent straight after send's cast, without its 11-tick wait, so it lands inside the
		// throttle window.
		InkwrightNetwork.sendToServer(new CastStrokesPacket(ModSpells.SLICE.sigil(), List.of(), List.of()));
		assertEquals(after, Casters.weft().current(), 0.001F, "the throttled cast spent nothing");
		// Ready gives 4 pots, and only the first Slice took one.
		assertEquals(3, Casters.ink());
	}

	@Test
	void aSealedFormPaysFirstThenTheWeftThenTheGroundAndInkOnlyAfterPayment() {
		ServerPlayer wright = Casters.ready(410.5, 300.5);
		wright.m_21008_(InteractionHand.OFF_HAND, SealedFormItem.of(50));
		send(ModSpells.SLICE.sigil());
		// The drop in the seal's storage is the price: 50 minus what remains.
		float paid = 50 - SealedFormItem.stored(wright.m_21206_());
		assertEquals(18F, paid, 0.2F, "the seal paid the whole cost, 20 weft at a clean drawing's waste of 0.9");
		assertEquals(100F, Casters.weft().current(), 0.001F, "the wright's weft untouched");
		assertEquals(3, Casters.ink());

		// A seal holding less than the bill is passed over; the weft pays.
		wright.m_21008_(InteractionHand.OFF_HAND, SealedFormItem.of(5));
		send(ModSpells.SLICE.sigil());
		assertEquals(5F, SealedFormItem.stored(wright.m_21206_()), 0.001F);
		assertTrue(Casters.weft().current() < 83F, "the weft paid: " + Casters.weft().current());
		assertEquals(2, Casters.ink());

		// What the own weft lacks comes from the ground, within reach; ground that holds too little refuses the cast.
		wright.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new).record(ModSpells.THRUST.id(), 1.0F, 300F);
		wright.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);
		Casters.weft().set(14, 100);
		ChunkWeft ground = ChunkWeftCapability.at(Casters.overworld(), wright.m_20183_());
		// Drawing the chunk's whole current density empties the ground, so the 4 weft that 14
		// lacks against 18 cannot come from it.
		ground.draw(ground.density(Casters.overworld().m_46467_()), Casters.overworld().m_46467_());
		Play.messages();
		send(ModSpells.SLICE.sigil());
		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.not_enough_weft")), said.toString());
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.toll.taken")), "the toll is exacted: " + said);
		assertEquals(14F, Casters.weft().current(), 0.2F, "the own weft kept");
		assertEquals(2, Casters.ink(), "the ink kept");
		// The drained ground and the limb the toll took are reset for later tests.
		ground.load(new CompoundTag());
		wright.getCapability(Limbs.LIMBS).ifPresent(l -> l.load(new CompoundTag()));
	}

	private static void send(List<Stroke> figure) {
		Play.game().tick(11);
		InkwrightNetwork.sendToServer(new CastStrokesPacket(figure, List.of(), List.of()));
	}

	/**
	 * On a refusal the weft may drift by up to 0.5 and still count as unspent, while the ink must
	 * match exactly.
	 */
	private static void assertRefused(List<Stroke> figure, String key) {
		float weft = Casters.weft().current();
		int ink = Casters.ink();
		Play.messages();
		send(figure);
		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith(key)), key + " in " + said);
		assertTrue(said.stream().noneMatch(m -> m.startsWith("message.inkwright.figure.cast")), said.toString());
		assertEquals(weft, Casters.weft().current(), 0.5F, "no weft spent for " + key);
		assertEquals(ink, Casters.ink(), "no ink spent for " + key);
	}
}
