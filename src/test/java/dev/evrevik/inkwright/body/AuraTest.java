/*
 * Drives the aura feature on the shared test player: coating a stick by use, then the self-coat,
 * the blade, the spear throw and the recall, each sent as a client packet, and the practice
 * command that sets the control each rung checks. Each test takes its player from Body.wright(),
 * which resets weft, inventory and aura state. The @AfterEach hands the player back through
 * Body.leave(), so no test may rely on state that another test left behind.
 */
package dev.evrevik.inkwright.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.entity.AuraSpearEntity;
import dev.evrevik.inkwright.common.network.AuraActionPacket;
import dev.evrevik.inkwright.common.network.AuraThrowPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.weft.Weft;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Aura: coating a stick, the gesture that coats the self and draws the blade, the spear, the rungs and /inkwright aura. */
class AuraTest {

	/**
	 * Runs after every test, pass or fail, so a failed assertion cannot leave the shared player
	 * coated, drained or holding items for the next test.
	 */
	@AfterEach
	void leave() {
		Body.leave();
	}

	/**
	 * Turns a target control into the practice amount AuraSelf.practiceFor gives for it, so the
	 * tests name controls rather than raw practice. Locale.ROOT keeps the decimal point a dot
	 * whatever the machine's locale, so a practice of 12.5 is always written as 12.500 for the
	 * command to parse.
	 */
	private static String practice(float control) {
		return String.format(Locale.ROOT, "/inkwright aura practice %.3f", AuraSelf.practiceFor(control));
	}

	@Test
	void coatAStickThenCoatTheSelfDrawTheBladeAndThrowAndCallTheSpear() {
		ServerPlayer p = Body.wright();
		ItemStack stick = new ItemStack(Items.f_42398_);
		// Body.use posts the Forge right-click event first and falls back to the item's own use
		// only when no handler cancels it, so SUCCESS is whichever of the two answered.
		assertEquals(InteractionResult.SUCCESS, Body.use(p, stick).result());
		// The stack is read back from the player rather than from the local stick, because the
		// assertion expects a different item in hand from the one the test created.
		ItemStack held = p.m_21205_();
		assertTrue(held.m_150930_(ModItems.REINFORCED_STICK.get()) && Aura.isCoated(held), "the stick is now a coated reinforced stick");
		assertEquals(0.0F, Body.weft(p).current(), 0.001F, "coating pours out the whole pool");
		assertTrue(Play.messages().contains("message.inkwright.aura.reinforced"));

		assertTrue(Play.run(practice(0.99F)).contains("command.inkwright.aura.set"));
		// Clears the inventory, which still holds the coated stick, and refills the pool the
		// coating left at zero, so the gesture starts with a full pool and empty hands.
		p.m_150109_().m_6211_();
		Body.weft(p).set(Weft.DEFAULT_MAX, Weft.DEFAULT_MAX);
		// The assertions right after the send show the handler has already run when the call
		// returns, with no tick in between.
		InkwrightNetwork.sendToServer(new AuraActionPacket());
		AuraSelf self = AuraSelf.of(p);
		assertTrue(self.isCoated() && self.hasBlade(), "the gesture coats the self and draws the blade");
		assertTrue(Play.messages().contains("message.inkwright.aura.blade.drawn"));

		InkwrightNetwork.sendToServer(new AuraThrowPacket());
		assertTrue(self.hasSpearOut(), "the blade is thrown as a spear");
		// Exactly one spear entity must lie within 16 blocks of the player's box, so a throw that
		// spawned none, or two, fails here.
		assertEquals(1, p.m_284548_().m_45976_(AuraSpearEntity.class, p.m_20191_().m_82400_(16.0)).size());

		// A second action packet while the spear is out calls it back rather than coating again,
		// and forty ticks give it time to return.
		InkwrightNetwork.sendToServer(new AuraActionPacket());
		assertTrue(Play.messages().contains("message.inkwright.aura.spear.called"));
		Play.game().tick(40);
		assertFalse(self.hasSpearOut(), "the spear comes home");

		String read = Play.run("/inkwright aura");
		assertTrue(read.contains("command.inkwright.aura.read"), read);
		assertFalse(read.contains("command.inkwright.aura.rung.shut"), "every rung is open at 0.99 control: " + read);
	}

	/** Each rung opens at its gate: no self-coat below 0.35, no blade below 0.55, no spear below 0.96. */
	@Test
	void auraRungsOpenOnlyAtTheirGates() {
		ServerPlayer p = Body.wright();
		AuraSelf self = AuraSelf.of(p);
		// 0.30 is below the self-coat gate, so the gesture is refused, and the pool Body.wright
		// filled must still read DEFAULT_MAX.
		Play.run(practice(0.30F));
		InkwrightNetwork.sendToServer(new AuraActionPacket());
		assertFalse(self.isCoated());
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.aura.not_practised")));
		assertEquals(Weft.DEFAULT_MAX, Body.weft(p).current(), 0.001F, "a refused gesture costs nothing");

		// 0.45 clears the 0.35 gate but not the 0.55 gate, so the same gesture coats the self and
		// stops short of the blade.
		Play.run(practice(0.45F));
		InkwrightNetwork.sendToServer(new AuraActionPacket());
		assertTrue(self.isCoated() && !self.hasBlade(), "self-coated but no blade below 0.55");
		assertTrue(Play.messages().contains("message.inkwright.aura.self_coated"));

		// 0.90 clears the blade gate but not the spear's; the blade is drawn directly so that the
		// throw is the only step left to refuse.
		Play.run(practice(0.90F));
		self.drawBlade();
		InkwrightNetwork.sendToServer(new AuraThrowPacket());
		assertFalse(self.hasSpearOut(), "no spear below 0.96");
		String read = Play.run("/inkwright aura");
		assertTrue(read.contains("aura.inkwright.rung.flight") && read.contains("command.inkwright.aura.rung.shut"), read);
	}

	@Test
	void auraPracticeRejectsBadArguments() {
		ServerPlayer p = Body.wright();
		// A valid 12 is set first and checked at the end, so each refused form below must leave
		// exactly 12 behind; refused output starts with "! ".
		Play.run("/inkwright aura practice 12");
		assertTrue(Play.run("/inkwright aura practice -1").startsWith("! "), "negative practice is refused");
		assertTrue(Play.run("/inkwright aura practice lots").startsWith("! "), "a word is no amount");
		assertTrue(Play.run("/inkwright aura practice 5 Nobody").startsWith("! "), "an unknown player is refused");
		assertEquals(12.0F, AuraSelf.of(p).practice(), 0.001F, "nothing changed");
	}
}
