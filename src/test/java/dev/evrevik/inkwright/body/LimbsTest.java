/*
 * Covers losing and regaining limbs on the shared player. severByBlows repeats hard hits at low
 * health until the Limbs capability reports a loss. The tests then pick up the fallen limb and
 * reattach it by use, fit a wrought leg into a socket, and see a lost right arm empty the main
 * hand. They also regrow a limb through the Making Whole rite and check each refusal of
 * reattachment. Where the path to a loss is not under test, the loss is forced by loading a tag
 * whose Lost list names the limb. Messages are matched by key, and tests take them at set points
 * so that later checks look only at newer ones.
 */
package dev.evrevik.inkwright.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.entity.SeveredLimbEntity;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.item.SeveredLimbItem;
import dev.evrevik.inkwright.common.registry.LimbwrightRegistry;
import dev.evrevik.inkwright.common.registry.ModEffects;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.CastAttempt;
import dev.evrevik.inkwright.common.spell.CastByDrawing;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.book.RiteFigures;

import java.util.List;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Limbs: a hard hit at low health severs one, its owner picks it up and reattaches it, a wrought limb fills a socket. */
class LimbsTest {

	@AfterEach
	void leave() {
		Body.leave();
	}

	/** Hits the wright, at low health, until a limb comes off (each hard hit has a one-in-four chance). */
	static Limb severByBlows(ServerPlayer p) {
		// Each round sets health to 8, resets f_19802_ to 0 and deals a 6-point blow from a source
		// built with the player as argument. limbs.any() ends the loop at the first loss. At one
		// in four per hit, all 80 rounds fail with a chance of 0.75 to the 80th power, about one
		// in ten billion.
		Limbs limbs = p.getCapability(Limbs.LIMBS).orElseThrow(IllegalStateException::new);
		DamageSource blow = p.m_269291_().m_269374_(p);
		for (int i = 0; i < 80 && !limbs.any(); i++) {
			p.m_21153_(8.0F);
			p.f_19802_ = 0;
			p.m_6469_(blow, 6.0F);
		}
		// Health is restored before returning, and the first lost limb in Limb.values() order is
		// named, so if several were lost only the earliest is returned.
		p.m_21153_(p.m_21233_());
		for (Limb limb : Limb.values()) if (limbs.has(limb)) return limb;
		throw new AssertionError("no limb severed after 80 hard hits at low health");
	}

	@Test
	void aSeveredLimbIsPickedUpAndReattachedByItsOwner() {
		ServerPlayer p = Body.wright();
		Limb lost = severByBlows(p);
		assertTrue(Play.messages().stream().anyMatch(m -> m.contains("message.inkwright.injury.severed")));

		// Exactly one limb entity must lie within 6 blocks. Interacting with it answers CONSUME
		// and puts a severed-limb stack in the inventory. The test keeps its own reference to that
		// stack and clears the inventory.
		List<SeveredLimbEntity> fallen = p.m_284548_().m_45976_(SeveredLimbEntity.class, p.m_20191_().m_82400_(6.0));
		assertEquals(1, fallen.size(), "the limb lies on the ground");
		assertEquals(InteractionResult.CONSUME, fallen.get(0).m_6096_(p, InteractionHand.MAIN_HAND));
		ItemStack taken = p.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(ModItems.SEVERED_LIMB.get()))
				.findFirst().orElse(null);
		assertNotNull(taken, "the picked-up limb is in the inventory");
		p.m_150109_().m_6211_();
		assertEquals(lost, SeveredLimbItem.limbOf(taken));

		// A lost main arm cannot hold anything, so the limb is held in the other hand.
		Body.use(p, taken, lost == Limb.RIGHT_ARM ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND);
		// One tick past MEND_TICKS lets the mend finish. Weft must then read max minus MEND_COST
		// within 0.5; for example, 100 minus a cost of 20 is 80.
		Play.game().tick(SeveredLimbItem.MEND_TICKS + 1);
		Limbs limbs = p.getCapability(Limbs.LIMBS).orElseThrow(IllegalStateException::new);
		List<String> said = Play.messages();
		assertFalse(limbs.has(lost), "the limb is back: " + said);
		assertEquals(Body.weft(p).max() - SeveredLimbItem.MEND_COST, Body.weft(p).current(), 0.5F);
		assertTrue(said.stream().anyMatch(m -> m.contains("message.inkwright.injury.reattached")));
	}

	@Test
	void aWroughtLimbFillsAnEmptySocket() {
		ServerPlayer p = Body.wright();
		Limbs limbs = p.getCapability(Limbs.LIMBS).orElseThrow(IllegalStateException::new);
		// Loading a Lost list naming RIGHT_LEG empties the socket without blows. Using the wrought
		// leg and waiting 61 ticks must leave the leg wrought and no longer lost.
		CompoundTag lost = new CompoundTag();
		net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
		list.add(net.minecraft.nbt.StringTag.m_129297_("RIGHT_LEG"));
		lost.m_128365_("Lost", list);
		limbs.load(lost);
		assertTrue(limbs.has(Limb.RIGHT_LEG));

		ItemStack wrought = new ItemStack(LimbwrightRegistry.WROUGHT_LEG.get());
		Body.use(p, wrought);
		Play.game().tick(61);
		assertTrue(limbs.isWrought(Limb.RIGHT_LEG), "the socket holds a wrought leg");
		assertFalse(limbs.has(Limb.RIGHT_LEG));
		assertTrue(Play.messages().stream().anyMatch(m -> m.contains("message.inkwright.wrought.fitted")));
	}

	/** A lost main arm lets go of what it held: into another free slot, or onto the ground when none is free. */
	@Test
	void aLostMainArmPutsAwayWhatItHeld() {
		ServerPlayer p = Body.wright();
		CompoundTag lost = new CompoundTag();
		net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
		list.add(net.minecraft.nbt.StringTag.m_129297_("RIGHT_ARM"));
		lost.m_128365_("Lost", list);
		p.getCapability(Limbs.LIMBS).orElseThrow(IllegalStateException::new).load(lost);
		// Five ink in the main hand, with the right arm lost, must within 40 ticks leave the hand
		// whole in the inventory, with exactly one dead_hand message.
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_INK.get(), 5));
		Play.game().tick(40);
		assertTrue(p.m_21205_().m_41619_(), "the dead hand holds nothing");
		assertEquals(5, p.m_150109_().f_35974_.stream().filter(st -> st.m_150930_(ModItems.CHALK_INK.get())).mapToInt(ItemStack::m_41613_).sum(),
				"the ink is put away");
		assertEquals(1, Play.messages().stream().filter(m -> m.startsWith("message.inkwright.injury.dead_hand")).count());

		// Every slot of the list is filled with a stylus, so no slot is free. The same five ink
		// must then show up as a single item entity within 3 blocks.
		for (int slot = 0; slot < p.m_150109_().f_35974_.size(); slot++) p.m_150109_().m_6836_(slot, new ItemStack(ModItems.CHALK_STYLUS.get()));
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_INK.get(), 5));
		Play.game().tick(40);
		assertTrue(p.m_21205_().m_41619_(), "the dead hand lets go with no free slot");
		List<ItemEntity> dropped = p.m_284548_().m_45976_(ItemEntity.class, p.m_20191_().m_82400_(3.0)).stream()
				.filter(e -> e.m_32055_().m_150930_(ModItems.CHALK_INK.get())).toList();
		assertEquals(1, dropped.size(), "and the ink is dropped");
		dropped.get(0).m_146870_();
	}

	/** Making Whole: the rite drawn over a severed limb regrows it on its owner at the rite's climax. */
	@Test
	void makingWholeRegrowsALimbOfferedAtTheRite() {
		ServerPlayer p = Body.wright();
		// This test works at 8000 so the rite and its offering stand apart from the other tests'
		// ground.
		p.m_7678_(8000.5, 64.0, 8000.5, 0.0F, 0.0F);
		Limb lost = severByBlows(p);
		// The owner takes up the fallen limb and lays it down as the offering, then steps back.
		p.m_284548_().m_45976_(SeveredLimbEntity.class, p.m_20191_().m_82400_(6.0)).get(0).m_6096_(p, InteractionHand.MAIN_HAND);
		ItemStack limb = p.m_150109_().f_35974_.stream().filter(st -> st.m_150930_(ModItems.SEVERED_LIMB.get())).findFirst().orElseThrow();
		p.m_150109_().m_6211_();
		// offered is the entity the rite is raised at and the one whose state the end checks; the
		// player then moves three blocks along X.
		ItemEntity offered = p.m_36176_(limb, false);
		p.m_7678_(8003.5, 64.0, 8000.5, 0.0F, 0.0F);
		Limbs limbs = p.getCapability(Limbs.LIMBS).orElseThrow(IllegalStateException::new);
		p.m_21195_(ModEffects.BLEEDING.get());   // staunched: a bleeding performer's rite is struck by each wound
		Play.messages();

		p.m_150109_().m_6836_(9, new ItemStack(ModItems.CHALK_INK.get(), 16));   // the rite drinks ink as it runs
		Spell rite = RiteFigures.MAKING_WHOLE;
		// raise is called directly with the rite's diagram built from an empty argument list. It
		// is centred on the offering, with a waste taken at 1.0 and a stack of 16 ink. It must
		// answer CEREMONY_BEGUN, not finish the cast at once.
		CastAttempt.Result begun = CastByDrawing.raise(p.m_284548_(), p, rite, rite.toDiagram(List.of()), offered.m_20182_(),
				ItemStack.f_41583_, CastByDrawing.waste(p, 1.0F), 1.0F, new ItemStack(ModItems.CHALK_INK.get(), 16));
		assertEquals(CastAttempt.Result.CEREMONY_BEGUN, begun);
		// Ticks one at a time, up to 700, until the limb is no longer lost; the collected messages
		// go into the failure text.
		for (int i = 0; i < 700 && limbs.has(lost); i++) Play.game().tick(1);
		List<String> said = Play.messages();
		assertFalse(limbs.has(lost), "the limb grows back: " + said);
		assertTrue(offered.m_213877_(), "the offering is spent");
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.injury.made_whole")), said.toString());
	}

	/** Reattaching is refused to another wright, past the window, and without the weft to pay; the window's last tick still mends. */
	@Test
	void aSeveredLimbReattachesOnlyWithinItsWindowByItsOwnerWithTheWeft() {
		ServerPlayer p = Body.wright();
		Limb lost = severByBlows(p);
		p.m_284548_().m_45976_(SeveredLimbEntity.class, p.m_20191_().m_82400_(6.0)).get(0).m_6096_(p, InteractionHand.MAIN_HAND);
		ItemStack limb = p.m_150109_().f_35974_.stream().filter(st -> st.m_150930_(ModItems.SEVERED_LIMB.get())).findFirst().orElseThrow();
		p.m_150109_().m_6211_();
		InteractionHand hand = lost == Limb.RIGHT_ARM ? InteractionHand.OFF_HAND : InteractionHand.MAIN_HAND;
		long now = p.m_9236_().m_46467_();
		Play.messages();

		// Each attempt changes one condition on the same stack, and refusal shows as p.m_6117_()
		// staying false plus a message key. With now at 1000 and a window of 200, SeveredAt 799 is
		// stale, while 800, set next, is the window's last tick.
		limb.m_41784_().m_128356_("SeveredAt", now - SeveredLimbItem.MEND_WINDOW - 1);
		Body.use(p, limb, hand);
		assertFalse(p.m_6117_());
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.limb.mend.stale")), "one tick past the window is stale");

		limb.m_41784_().m_128356_("SeveredAt", now - SeveredLimbItem.MEND_WINDOW);
		// The window is now open and weft sits one below MEND_COST, so only the cost can refuse.
		Body.weft(p).set(SeveredLimbItem.MEND_COST - 1.0F, 100.0F);
		Body.use(p, limb, hand);
		assertFalse(p.m_6117_());
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.no_capacity")), "the mend needs its weft");

		// A random Owner makes the limb another wright's, while time and weft are both in range,
		// so only ownership can refuse.
		limb.m_41784_().m_128362_("Owner", java.util.UUID.randomUUID());
		Body.weft(p).set(100.0F, 100.0F);
		Body.use(p, limb, hand);
		assertFalse(p.m_6117_());
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.limb.mend.not_yours")), "only the owner mends");

		// With owner, window and weft all in range, the use is accepted on the window's last tick.
		limb.m_41784_().m_128362_("Owner", p.m_20148_());
		Body.use(p, limb, hand);
		assertTrue(p.m_6117_(), "the window's last tick still mends");
		p.m_21253_();
	}
}
