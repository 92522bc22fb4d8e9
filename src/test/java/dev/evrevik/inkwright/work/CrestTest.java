/*
 * Tests crests on the server side: carving one with the crest needle, casting and cycling it, the
 * max-health floor that refuses a carving, and handing a crest from one player to another. Client
 * input is driven by sending CarveStrokesPacket and CrestActionPacket through
 * InkwrightNetwork.sendToServer. Results are checked by translation keys read from Play.messages
 * or from a second player's messageTexts. Tests that create a second player log it out in a
 * finally block.
 */
package dev.evrevik.inkwright.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.crest.Crest;
import dev.evrevik.inkwright.common.crest.Crests;
import dev.evrevik.inkwright.common.network.CarveStrokesPacket;
import dev.evrevik.inkwright.common.network.CrestActionPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.ModSpells;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Crests: carved with the needle by drawing a known figure, cast and cycled by key, bequeathed to another player. */
class CrestTest {

	@AfterEach
	void tidy() {
		Wright.tidy();
	}

	@Test
	void carvingAFigureMakesACrestThatCastsFromWeft() {
		ServerPlayer player = Wright.ready(40, 0, ModSpells.SLICE);
		ItemStack needle = new ItemStack(ModItems.CREST_NEEDLE.get());
		player.m_21008_(InteractionHand.MAIN_HAND, needle);
		float maxBefore = player.m_21233_();

		// The needle is used before the strokes are sent, in the order a player takes: the needle
		// use opens the carving, the strokes packet finishes it.
		needle.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
		// The strokes list is empty; the test relies on SLICE's sigil alone producing a carve.
		InkwrightNetwork.sendToServer(new CarveStrokesPacket(ModSpells.SLICE.sigil(), List.of()));

		Crests crests = Wright.crests(player);
		assertEquals(1, crests.count(), "one crest carved: " + Play.messages());
		assertTrue(player.m_21233_() < maxBefore, "the crest is paid in max health");
		assertTrue(needle.m_41773_() > 0, "the needle wears");

		InkwrightNetwork.sendToServer(new CrestActionPacket(CrestActionPacket.Action.CAST));
		// Wright.ready leaves weft at 100, as the ultimate test also checks, so any spend from the
		// crest cast shows as a value below 100.
		assertTrue(Wright.weft(player).current() < 100f, "the crest cast spends weft: " + Play.messages());
		assertTrue(crests.litTicksRemaining(player.m_9236_().m_46467_()) > 0, "the spine glows after the cast");
	}

	@Test
	void cyclingWrapsFromTheNewestAndWaitsOutItsCooldown() {
		ServerPlayer player = Wright.ready(44, 0);
		Crests crests = Wright.crests(player);
		// Crests are added directly, each with a cost of 2, skipping the carving so the test
		// checks only the cycle order.
		Crest a = new Crest(ModSpells.SLICE.toDiagram(List.of()), 1f, 2);
		Crest b = new Crest(ModSpells.SURVEY.toDiagram(List.of()), 1f, 2);
		Crest c = new Crest(ModSpells.STEP.toDiagram(List.of()), 1f, 2);
		crests.add(a);
		crests.add(b);
		crests.add(c);
		assertSame(c, crests.active(), "the newest crest is active");

		// Order traced: a, b and c are added and c is active. One cycle wraps past c to a. A
		// second cycle inside the cooldown leaves a. After 20 ticks a third cycle moves on to b.
		InkwrightNetwork.sendToServer(new CrestActionPacket(CrestActionPacket.Action.CYCLE));
		assertSame(a, crests.active(), "cycling past the last wraps to the first");
		// The message key carries its arguments in brackets; only the leading 1 and 3 are checked
		// and the rest of the list is left open.
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.crest.active [1, 3,")),
				"the bearer is told which crest is active");
		InkwrightNetwork.sendToServer(new CrestActionPacket(CrestActionPacket.Action.CYCLE));
		assertSame(a, crests.active(), "a second press inside the cooldown is dropped");
		// Twenty ticks is the wait this test allows for the cycle cooldown to clear.
		Play.game().tick(20);
		InkwrightNetwork.sendToServer(new CrestActionPacket(CrestActionPacket.Action.CYCLE));
		assertSame(b, crests.active(), "after the cooldown it moves on in order");
	}

	@Test
	void aCarvingThatWouldLeaveUnderSixMaxHealthIsRefused() {
		ServerPlayer player = Wright.ready(46, 0, ModSpells.SLICE);
		Crests crests = Wright.crests(player);
		// Worked numbers: scarring 13 and then applying the cost brings the player to 7 max
		// health, per the assertion. A least crest of 2 would leave 5, which is under the floor of
		// 6 named in the test, so carving must be refused.
		crests.scar(13);
		// The cost is applied after the scar so the lowered max health is in place before the
		// needle is used.
		dev.evrevik.inkwright.common.crest.CrestEvents.applyHealthCost(player);
		assertEquals(7f, player.m_21233_(), "7 max health leaves no room for the least crest of 2");
		ItemStack needle = new ItemStack(ModItems.CREST_NEEDLE.get());
		player.m_21008_(InteractionHand.MAIN_HAND, needle);

		// The refusal is checked twice, at the needle use and again when the strokes arrive, so
		// the finishing step is tested on its own and not only the first one.
		needle.m_41720_().m_7203_(player.m_9236_(), player, InteractionHand.MAIN_HAND);
		assertTrue(Play.messages().contains("message.inkwright.carve.no_room"), "refused before the screen opens");
		InkwrightNetwork.sendToServer(new CarveStrokesPacket(ModSpells.SLICE.sigil(), List.of()));
		assertTrue(Play.messages().contains("message.inkwright.carve.no_room"), "and refused at the finish");
		assertEquals(0, crests.count());
		assertEquals(7f, player.m_21233_());

		// copyFrom with a fresh Crests empties the player's crests, and the cost is applied again
		// so max health matches having none.
		crests.copyFrom(new Crests());
		dev.evrevik.inkwright.common.crest.CrestEvents.applyHealthCost(player);
		Play.game().tick(12);
		InkwrightNetwork.sendToServer(new CrestActionPacket(CrestActionPacket.Action.CAST));
		assertTrue(Play.messages().contains("message.inkwright.crest.none"), "no crest, nothing to cast");
	}

	@Test
	void bequeathingMovesTheCrestAndLeavesAScar() {
		ServerPlayer giver = Wright.ready(48, 0);
		ServerPlayer heir = Wright.another("Heir", 49, 0);
		try {
			// The added crest costs 4 and its cost is applied at once, so giverMax already
			// includes that 4.
			Wright.crests(giver).add(new Crest(ModSpells.SLICE.toDiagram(List.of()), 1f, 4));
			dev.evrevik.inkwright.common.crest.CrestEvents.applyHealthCost(giver);
			float giverMax = giver.m_21233_();
			float heirMax = heir.m_21233_();
			ItemStack needle = new ItemStack(ModItems.CREST_NEEDLE.get());
			giver.m_21008_(InteractionHand.MAIN_HAND, needle);
			heir.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CREST_NEEDLE.get()));

			giver.m_20260_(true);
			needle.m_41720_().m_6880_(needle, giver, heir, InteractionHand.MAIN_HAND);
			giver.m_20260_(false);
			assertTrue(heir.messageTexts().stream().anyMatch(m -> m.startsWith("message.inkwright.bequeath.offer")),
					"the heir is offered the crest: " + heir.messageTexts());

			// The heir uses its own needle on the giver, and this second use is what accepts the
			// pending offer.
			ItemStack heirNeedle = heir.m_21205_();
			heirNeedle.m_41720_().m_6880_(heirNeedle, heir, giver, InteractionHand.MAIN_HAND);
			assertEquals(0, Wright.crests(giver).count(), "the giver no longer bears it");
			assertEquals(1, Wright.crests(heir).count(), "the heir bears it: " + heir.messageTexts());
			// Worked numbers: with a cost of 4 the giver stays at giverMax, so the 4 remains as a
			// scar, while the heir drops from heirMax to heirMax - 4.
			assertEquals(giverMax, giver.m_21233_(), "the giver keeps the cost as a scar");
			assertEquals(heirMax - 4f, heir.m_21233_(), "the heir pays the crest's cost");
		} finally {
			// The second player is logged out in finally so it is removed even when an assertion
			// above fails.
			Wright.logOut(heir);
		}
	}

	@Test
	void aGallCrestIsNeverOfferedAndAnOfferLapsesOutOfReach() {
		ServerPlayer giver = Wright.ready(52, 0);
		ServerPlayer heir = Wright.another("Heir", 53, 0);
		try {
			ItemStack needle = new ItemStack(ModItems.CREST_NEEDLE.get());
			giver.m_21008_(InteractionHand.MAIN_HAND, needle);
			heir.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CREST_NEEDLE.get()));
			giver.m_20260_(true);
			// The fourth argument, true, marks this crest as gall, the case the first offer must
			// refuse.
			Wright.crests(giver).add(new Crest(ModSpells.SLICE.toDiagram(List.of()), 1f, 2, true));
			needle.m_41720_().m_6880_(needle, giver, heir, InteractionHand.MAIN_HAND);
			assertTrue(Play.messages().contains("message.inkwright.bequeath.gall"), "a gall crest stays with its bearer");
			assertTrue(heir.messageTexts().isEmpty(), "no offer is made");

			// A second, ordinary crest is added so the next offer is actually made; moving the
			// heir afterwards is what lets that offer lapse.
			Wright.crests(giver).add(new Crest(ModSpells.SURVEY.toDiagram(List.of()), 1f, 2));
			needle.m_41720_().m_6880_(needle, giver, heir, InteractionHand.MAIN_HAND);
			giver.m_20260_(false);
			// The heir moves to x 63.5 while the giver was readied at 52, the distance the
			// assertion below calls ten blocks off.
			heir.m_7678_(63.5, 64.0, 0.5, 0f, 0f);
			ItemStack heirNeedle = heir.m_21205_();
			heirNeedle.m_41720_().m_6880_(heirNeedle, heir, giver, InteractionHand.MAIN_HAND);
			assertTrue(heir.messageTexts().contains("message.inkwright.bequeath.lapsed"), "ten blocks off the offer lapses");
			assertEquals(2, Wright.crests(giver).count());
			assertEquals(0, Wright.crests(heir).count());
			// Accepting again after the lapse finds no offer at all, so a lapsed offer is removed
			// rather than kept.
			heirNeedle.m_41720_().m_6880_(heirNeedle, heir, giver, InteractionHand.MAIN_HAND);
			assertTrue(heir.messageTexts().contains("message.inkwright.bequeath.nothing"), "a lapsed offer is gone");
		} finally {
			Wright.logOut(heir);
		}
	}
}
