/*
 * Runs the carried implements on the shared player at X and Z 6000, with each test further along
 * X. The first test hones a stylus held in the off hand, fires the quickdraw and throws a fully
 * charged reinforced stick. The second drives a tether ring into placed ground and claims its
 * point, spends an asking coin, casts an inscribed diagram with ink carried, and carries
 * quicksilver until weakness sets in. The third casts one figure three times through draw, with a
 * ruling cord, a borrowed stylus and a countersigned sheet. Hands are set directly on the player,
 * and Body.use posts the Forge event before each item acts.
 */
package dev.evrevik.inkwright.body;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.aura.Aura;
import dev.evrevik.inkwright.common.entity.ReinforcedStickEntity;
import dev.evrevik.inkwright.common.entity.WeftBulletEntity;
import dev.evrevik.inkwright.common.item.InscribedDiagramItem;
import dev.evrevik.inkwright.common.item.NibHoneItem;
import dev.evrevik.inkwright.common.item.TetherRingItem;
import dev.evrevik.inkwright.common.registry.CarrierItems;
import dev.evrevik.inkwright.common.registry.ImplementItems;
import dev.evrevik.inkwright.common.registry.MaterialItems;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.book.LedgerFigures;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.item.CountersignedSheetItem;
import dev.evrevik.inkwright.common.item.DeadWrightsStylusItem;
import dev.evrevik.inkwright.common.item.RulingCordItem;
import dev.evrevik.inkwright.common.network.CastStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The implements: hone, quickdraw, reinforced stick, tether ring, asking coin, inscribed diagram, quicksilver. */
class ImplementsTest {

	@AfterEach
	void leave() {
		Body.leave();
	}

	/**
	 * Base coordinates, with the tests offset by 0, 20 and 40 along X so their blocks and entities
	 * stay apart.
	 */
	static final int X = 6000, Z = 6000;

	@Test
	void theHoneGrindsTheQuickdrawFiresAndTheStickIsThrown() {
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		p.m_7678_(X + 0.5, 64.0, Z + 0.5, 0.0F, 0.0F);

		ItemStack stylus = new ItemStack(ModItems.CHALK_STYLUS.get());
		// The stylus is prepared through its own item values and put in the off hand, and the hone
		// used from the main hand must then raise its floor above zero.
		stylus.m_41721_(stylus.m_41776_() / 2);
		p.m_21008_(InteractionHand.OFF_HAND, stylus);
		Body.use(p, new ItemStack(ImplementItems.NIB_HONE.get()));
		assertTrue(NibHoneItem.floorOf(stylus) > 0.0F, "the hone raises the stylus's floor");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.hone.done")));
		// The off hand is emptied again so the stylus plays no part in the quickdraw.
		p.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);

		Body.use(p, new ItemStack(ModItems.QUICKDRAW.get()));
		assertTrue(Body.weft(p).current() < 100.0F, "the quickdraw spends weft");
		// The bullet appears only after the click; six ticks are waited, and any bullet within 64
		// blocks counts.
		Play.game().tick(6);
		assertFalse(level.m_45976_(WeftBulletEntity.class, p.m_20191_().m_82400_(64.0)).isEmpty(), "and fires a bullet after the click");

		ItemStack stick = new ItemStack(ModItems.REINFORCED_STICK.get());
		// Aura.setCharge with FULL coats the stick directly, skipping the coating step that
		// AuraTest covers; after ten ticks of use it is released, and exactly one stick must fly.
		Aura.setCharge(stick, Aura.FULL);
		Body.use(p, stick);
		Play.game().tick(10);
		p.m_5810_();
		assertEquals(1, level.m_45976_(ReinforcedStickEntity.class, p.m_20191_().m_82400_(16.0)).size(), "the coated stick flies");
	}

	@Test
	void theRingMarksAPointTheCoinAnswersTheDiagramCastsAndQuicksilverSickens() {
		ServerPlayer p = Body.wright();
		ServerLevel level = p.m_284548_();
		p.m_7678_(X + 20.5, 64.0, Z + 0.5, 0.0F, 0.0F);
		BlockPos floor = new BlockPos(X + 20, 63, Z + 2);
		// This block is the ground the ring is driven into; the hit lands on its upper face, half
		// a block above the vector built from floor.
		level.m_46597_(floor, Blocks.f_50069_.m_49966_());

		ItemStack rings = new ItemStack(CarrierItems.TETHER_RING.get(), 2);
		p.m_21008_(InteractionHand.MAIN_HAND, rings);
		// useOn is called directly on a stack of two, so one ring must be used up. claim near
		// floor must then return the vector built from floor.m_7494_().
		rings.m_41720_().m_6225_(new UseOnContext(p, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0, 0.5, 0), Direction.UP, floor, false)));
		assertEquals(1, rings.m_41613_(), "one ring is driven");
		Vec3 claimed = TetherRingItem.claim(level, Vec3.m_82512_(floor));
		assertNotNull(claimed, "and the ring's point can be claimed");
		assertEquals(Vec3.m_82539_(floor.m_7494_()), claimed);

		ItemStack coins = new ItemStack(CarrierItems.ASKING_COIN.get(), 3);
		// Play.messages() is called first, as Body does, so the non-empty check afterwards looks
		// at what the coin produced.
		Play.messages();
		Body.use(p, coins);
		assertEquals(2, coins.m_41613_(), "a question costs a coin");
		assertFalse(Play.messages().isEmpty(), "and is answered");

		// The diagram is built from COLD_TRAIL with an empty argument list, and four chalk ink go
		// into the inventory before use; weft below 100 shows the cast ran.
		ItemStack diagram = InscribedDiagramItem.of(LedgerFigures.COLD_TRAIL.toDiagram(List.of()));
		p.m_150109_().m_36054_(new ItemStack(ModItems.CHALK_INK.get(), 4));
		Body.use(p, diagram);
		assertTrue(Body.weft(p).current() < 100.0F, "the written diagram casts for weft");

		p.m_150109_().m_6211_();
		// Sixteen quicksilver sit in a cleared inventory for 360 ticks, 40 times 9, before
		// weakness is checked; 200 more ticks follow once they are removed.
		p.m_150109_().m_36054_(new ItemStack(MaterialItems.QUICKSILVER.get(), 16));
		Play.game().tick(40 * 9);
		assertTrue(p.m_21023_(MobEffects.f_19613_), "carried quicksilver brings weakness");
		p.m_150109_().m_6211_();
		Play.game().tick(200);   // the vapour drains below its first rung before the player is handed on
	}

	/** Drawn casts: the ruling cord steadies and remembers, the dead wright's stylus lends its hand, a blank sheet is countersigned. */
	@Test
	void drawnCastsTakeTheCordTheDeadWrightsStylusAndTheCountersignedSheet() {
		ServerPlayer p = Body.wright();
		p.m_7678_(X + 40.5, 64.0, Z + 0.5, 0.0F, 0.0F);
		Spell figure = LedgerFigures.COLD_TRAIL;
		// The figure is learned and sixteen ink go into slot 9 before any draw, so every draw
		// below is a known cast with ink to pay; own is read again after the borrowed draw.
		p.getCapability(KnownSpells.KNOWN).ifPresent(k -> k.learn(figure));
		p.m_150109_().m_6836_(9, new ItemStack(ModItems.CHALK_INK.get(), 16));
		Mastery own = p.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new);

		ItemStack cord = new ItemStack(ImplementItems.RULING_CORD.get());
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_STYLUS.get()));
		p.m_21008_(InteractionHand.OFF_HAND, cord);
		// With a chalk stylus in the main hand and the cord in the off hand, one draw must wear
		// the cord by one and make guideFor return the figure's id.
		draw(p, figure);
		assertEquals(1, cord.m_41773_(), "the cord wears by a point for steadying the draw");
		assertEquals(figure.id(), RulingCordItem.guideFor(p), "and points to the figure last cast");
		p.m_21008_(InteractionHand.OFF_HAND, ItemStack.f_41583_);

		// A separate Mastery records the figure for the borrowed stylus to carry. The player's own
		// depth is captured before the draw and must match it within 0.0001 afterwards.
		Mastery hand = new Mastery();
		hand.record(figure.id(), 1.0F, 500.0F);
		ItemStack stylus = DeadWrightsStylusItem.from("Old Hand", hand);
		p.m_21008_(InteractionHand.MAIN_HAND, stylus);
		float practised = own.depth();
		draw(p, figure);
		assertEquals(1, stylus.m_41773_(), "the borrowed stylus wears");
		assertEquals(practised, own.depth(), 0.0001F, "and a borrowed hand teaches its user nothing");

		// A fresh chalk stylus and a blank sheet are put in hand. After the draw, the sheet is
		// read back from the player, and its author and spell must match the player and the
		// figure.
		p.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_STYLUS.get()));
		p.m_21008_(InteractionHand.OFF_HAND, new ItemStack(CarrierItems.COUNTERSIGNED_SHEET.get()));
		draw(p, figure);
		ItemStack sheet = p.m_21206_();
		assertFalse(CountersignedSheetItem.isBlank(sheet), "the sheet takes the drawn cast");
		assertEquals(p.m_36316_().getName(), CountersignedSheetItem.authorOf(sheet));
		assertEquals(figure, CountersignedSheetItem.spellOf(sheet));
		// Messages are taken first, so the own_hand refusal found afterwards comes from the signer
		// using the sheet from the off hand.
		Play.messages();
		sheet.m_41720_().m_7203_(p.m_9236_(), p, InteractionHand.OFF_HAND);
		assertTrue(Play.messages().contains("message.inkwright.countersigned.own_hand"), "its signer cannot cast it");
	}

	/** The figure's strokes drawn on the panel and sent as the client does. */
	private static void draw(ServerPlayer p, Spell figure) {
		// Eleven ticks pass before the send, as the draw throttle requires. Both stroke lists are
		// empty, so only the figure's sigil travels in the packet.
		Play.game().tick(11);   // past the draw throttle
		InkwrightNetwork.sendToServer(new CastStrokesPacket(figure.sigil(), List.of(), List.of()));
	}
}
