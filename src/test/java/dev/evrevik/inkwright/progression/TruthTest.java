/*
 * Plays the Truth's progression through the running game and reads the results from the server
 * player. A meditation visit leads to the gate, whose riddle is answered by typing into the client
 * screen and which gives one spell book bound to the player. A toll visit ends by paying the
 * channel, which costs initiation and the whole current weft, and a book bound to someone else
 * teaches nothing. The tests share one player, so they end by putting back what they changed, such
 * as the inventory, initiation, weft or the held item.
 */
package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.truth.TruthGateScreen;
import dev.evrevik.inkwright.common.entity.TruthEntity;
import dev.evrevik.inkwright.common.entity.TruthGateEntity;
import dev.evrevik.inkwright.common.item.SpellBookItem;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.TruthChoicePacket;
import dev.evrevik.inkwright.common.philosopher.LastEquation;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.toll.TruthBargain;
import dev.evrevik.inkwright.common.toll.TruthGate;
import dev.evrevik.inkwright.common.toll.TruthSpace;
import dev.evrevik.inkwright.common.toll.TruthTeaching;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.client.Minecraft;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.lwjgl.glfw.GLFW;

/** The Truth: its gate riddle answered and the bound teaching it gives; the bargain paid to leave a toll visit. */
class TruthTest {
	/**
	 * Answers keyed by the riddle key that TruthGate.riddleKey gives, typed exactly as written
	 * here, capitals and full stop included; a key missing from this map makes get return null,
	 * and answer then fails on toCharArray.
	 */
	private static final Map<String, String> ANSWERS = Map.of("gate_balance", "Balance", "gate_self", "myself", "gate_knowledge", "knowledge.");

	/**
	 * Finds this player's own Truth or gate among entities of the given type in a box around the
	 * player. Any type other than those two ends in a ClassCastException inside the filter, and
	 * get(0) throws when nothing matches and takes the first when several do.
	 */
	private static <T extends net.minecraft.world.entity.Entity> T own(Class<T> type, ServerPlayer wright) {
		return wright.m_9236_().m_6443_(type, new AABB(wright.m_20183_()).m_82400_(40),
				e -> e instanceof TruthEntity t ? t.isFor(wright.m_20148_()) : ((TruthGateEntity) e).isFor(wright.m_20148_())).get(0);
	}

	/** The answer typed into the open gate screen as the player does: the old text erased, the answer, then Enter. */
	private static void answer(String answer) {
		Minecraft mc = Play.game().client;
		assertInstanceOf(TruthGateScreen.class, mc.f_91080_, "the gate's riddle is open");
		// Sixty-four backspaces clear the wrong answer left from the previous try so it does not
		// run into the new one; older text longer than that would survive.
		for (int i = 0; i < 64; i++) mc.tapKey(GLFW.GLFW_KEY_BACKSPACE);
		for (char c : answer.toCharArray()) mc.typeChar(c, 0);
		mc.tapKey(GLFW.GLFW_KEY_ENTER);
	}

	@Test
	void theGatesRiddleAnsweredTeachesABoundLastEquation() {
		ServerPlayer wright = Wrights.home(80.5, 70, 40.5);
		Wrights.initiated(true);
		// Emptied so that afterwards the taught book is the first non-empty stack found and the
		// only one counted.
		wright.m_150109_().m_6211_();
		assertTrue(TruthSpace.visitFromMeditation(Wrights.overworld(), wright));
		Vec3 gateAt = TruthSpace.gatePosition(TruthSpace.origin(wright.m_20148_()));
		// Standing three blocks short of the gate along z keeps the gate inside own's search box.
		wright.m_6021_(gateAt.f_82479_, gateAt.f_82480_, gateAt.f_82481_ - 3);
		TruthGateEntity gate = own(TruthGateEntity.class, wright);

		gate.m_6096_(wright, InteractionHand.MAIN_HAND);
		answer("a wrong answer");
		assertFalse(TruthGate.solved(wright));
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.truth_gate.wrong")));

		Play.game().tick(20);
		// The right answer is looked up from whichever riddle the gate gave this player.
		answer(ANSWERS.get(TruthGate.riddleKey(wright)));
		assertTrue(TruthGate.solved(wright));
		// One tick lets the client close the screen after the server accepts the answer.
		Play.game().tick(1);
		assertNull(Play.game().client.f_91080_, "the solved riddle's screen closes");
		ItemStack book = wright.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).findFirst().orElseThrow();
		assertEquals(wright.m_20148_(), TruthTeaching.boundTo(book));
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.truth.taught")));

		// Asking the solved gate again gives no second book in the same visit.
		gate.m_6096_(wright, InteractionHand.MAIN_HAND);
		assertEquals(1, wright.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).count());

		// A meditation visit is not bargained away; once the reveal has run, using the Truth leaves.
		InkwrightNetwork.sendToServer(new TruthChoicePacket(TruthBargain.Price.CHANNEL));
		assertTrue(Initiation.of(wright).isInitiated());
		assertTrue(TruthSpace.isTruth(wright.m_9236_()));
		Play.game().tick(161);
		own(TruthEntity.class, wright).m_6071_(wright, InteractionHand.MAIN_HAND);
		assertEquals(Wrights.overworld(), wright.m_9236_());
		wright.m_150109_().m_6211_();
	}

	@Test
	void payingTheChannelReleasesFromATollVisit() {
		ServerPlayer wright = Wrights.home(84.5, 70, 40.5);
		Wrights.initiated(true);
		Weft weft = wright.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new);
		weft.set(50f, 100f);
		// take starts a toll visit directly, without the gate, so here the channel choice is a
		// price that is paid, not ignored as it is in the meditation test.
		TruthSpace.take(Wrights.overworld(), wright);
		assertTrue(TruthSpace.isTruth(wright.m_9236_()));

		InkwrightNetwork.sendToServer(new TruthChoicePacket(TruthBargain.Price.CHANNEL));
		assertEquals(Wrights.overworld(), wright.m_9236_(), "released home");
		assertFalse(Initiation.of(wright).isInitiated(), "the channel was the price");
		// Of the 50 current weft, 0 is left while the maximum stays at 100.
		assertEquals(0f, weft.current());
		assertEquals(100f, weft.max());
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.truth.paid.channel")));
		// Initiation and a full 100 of 100 weft are put back for the tests that follow.
		Wrights.initiated(true);
		weft.set(100f, 100f);
	}

	@Test
	void aBookTheTruthBoundToAnotherCannotBeRead() {
		ServerPlayer wright = Wrights.home(88.5, 70, 40.5);
		ItemStack book = new ItemStack(ModItems.SPELL_BOOKS.stream().map(r -> r.get())
				.filter(i -> i instanceof SpellBookItem b && b.spell() == LastEquation.SPELL).findFirst().orElseThrow());
		// A fresh random UUID goes under BoundTo, so the book names a player other than this one.
		book.m_41784_().m_128362_("BoundTo", java.util.UUID.randomUUID());
		// Forgotten first, so the closing knows check can only pass if reading this book taught
		// nothing.
		KnownSpells.forget(wright, LastEquation.SPELL);
		wright.m_21008_(InteractionHand.MAIN_HAND, book);
		book.m_41720_().m_7203_(wright.m_9236_(), wright, InteractionHand.MAIN_HAND);
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.book.bound_other")));
		assertFalse(wright.getCapability(KnownSpells.KNOWN).orElseThrow(IllegalStateException::new).knows(LastEquation.SPELL),
				"nothing learned from another's book");
		wright.m_21008_(InteractionHand.MAIN_HAND, ItemStack.f_41583_);
	}
}
