package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.screen.SpiritLessonScreen;
import dev.evrevik.inkwright.client.screen.SpiritPactScreen;
import dev.evrevik.inkwright.common.entity.SuppliedSpiritEntity;
import dev.evrevik.inkwright.common.forge.HephaestusContent;
import dev.evrevik.inkwright.common.meditation.MindSpace;
import dev.evrevik.inkwright.common.resonance.ResonanceNetwork;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;
import dev.evrevik.inkwright.common.spirit.SpiritBonds;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/**
 * Spirits: a call figure summons a supplied spirit to challenge; beaten by its caller it yields and an empty hand offers
 * the pact; the pact menu leads into the spirit's mind room, its lessons and a trial; sealed into a forged weapon, a spirit
 * lends its combat art.
 */
class SpiritTest {

	/** Casts the call of a supplied spirit at x and answers the spirit that came (no pact yet). */
	private static SuppliedSpiritEntity called(ServerPlayer wright, double x, String kind) {
		ServerLevel world = Wrights.overworld();
		world.setDifficulty(Difficulty.NORMAL);
		for (int dx = -8; dx <= 8; dx++) for (int dz = -8; dz <= 8; dz++)
			world.m_46597_(new BlockPos((int) x + dx, 69, 500 + dz), Blocks.f_50069_.m_49966_());
		String cast = Play.run("/cast call_" + kind);
		// The call is a sigil: its circle fires when its lifetime runs out.
		Play.game().tick(80);
		List<SuppliedSpiritEntity> called = world.m_6443_(SuppliedSpiritEntity.class, new AABB(wright.m_20183_()).m_82400_(16), e -> true);
		assertEquals(1, called.size(), "one spirit answers: " + cast);
		return called.get(0);
	}

	private static void pactWith(ServerPlayer wright, SuppliedSpiritEntity spirit) {
		spirit.m_6469_(Wrights.overworld().m_269111_().m_269075_(wright), 10_000F);
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(wright, InteractionHand.MAIN_HAND, spirit));
	}

	@Test
	void aCalledSpiritBeatenByItsCallerYieldsAndTakesThePact() {
		ServerPlayer wright = Wrights.home(500.5, 70, 500.5);
		Wrights.initiated(true);
		wright.m_150109_().m_6211_();
		SuppliedSpiritEntity spirit = called(wright, 500, "redactor");
		assertEquals(SpiritBonds.State.CHALLENGE, SpiritBonds.state(spirit));

		spirit.m_6469_(Wrights.overworld().m_269111_().m_269075_(wright), 10_000F);
		assertEquals(SpiritBonds.State.YIELDED, SpiritBonds.state(spirit));
		assertTrue(spirit.m_6084_(), "a yielded spirit lives");

		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.EntityInteract(wright, InteractionHand.MAIN_HAND, spirit));
		assertEquals(SpiritBonds.State.PACTED, SpiritBonds.state(spirit));
		assertTrue(SpiritBonds.isOwnedBy(spirit, wright.m_20148_()));
		assertFalse(SpiritBonds.list(wright).isEmpty(), "the bond is in the ledger");
		// A pacted spirit that falls ends its bond, so no companion outlives the test.
		spirit.m_6074_();
		assertEquals(SpiritBonds.State.DEAD, SpiritBonds.state(spirit));
	}

	@Test
	void thePactMenuLeadsToTheSpiritsMindRoomItsLessonsAndATrial() {
		ServerPlayer wright = Wrights.home(540.5, 70, 500.5);
		Wrights.initiated(true);
		wright.m_150109_().m_6211_();
		SuppliedSpiritEntity spirit = called(wright, 540, "debt_collector");
		pactWith(wright, spirit);
		UUID bond = SpiritBonds.bondId(spirit);

		ResonanceNetwork.request(ResonanceNetwork.Action.OPEN, bond);
		Play.game().tick(1);
		assertInstanceOf(SpiritPactScreen.class, Play.game().client.f_91080_, "the pact screen shows the bond");

		// Entering needs ten seconds out of combat, then a channel of five still seconds on the ground.
		Play.game().tick(201);
		ResonanceNetwork.request(ResonanceNetwork.Action.ENTER_MIND, bond);
		Play.game().tick(110);
		assertTrue(MindSpace.isMind(wright.m_9236_()), "in the spirit's mind room: " + Play.messages());
		Play.game().tick(5);
		ResonanceNetwork.request(ResonanceNetwork.Action.LESSONS, bond);
		Play.game().tick(1);
		assertInstanceOf(SpiritLessonScreen.class, Play.game().client.f_91080_, "the lessons open");

		// A trial asks attunement 20: a pact starts at 10, and grows by 5 at most every 600 ticks.
		SpiritBonds.addBond(wright, bond, 5);
		Play.game().tick(601);
		SpiritBonds.addBond(wright, bond, 5);
		ResonanceNetwork.request(ResonanceNetwork.Action.START_A, bond);
		assertTrue(SpiritTrials.active(wright), "the trial began");
		Play.game().tick(5);
		ResonanceNetwork.request(ResonanceNetwork.Action.LEAVE_MIND, bond);
		assertFalse(SpiritTrials.active(wright), "leaving abandons the trial");
		assertEquals(Wrights.overworld(), wright.m_9236_());
		Play.game().client.m_91152_(null);
		spirit.m_6074_();
	}

	@Test
	void aSpiritSealedIntoAForgedWeaponLendsItsArtAgainstAFoe() {
		ServerPlayer wright = Wrights.home(580.5, 70, 500.5);
		Wrights.initiated(true);
		wright.m_150109_().m_6211_();
		SuppliedSpiritEntity spirit = called(wright, 580, "thornbound_duelist");
		pactWith(wright, spirit);
		UUID bond = SpiritBonds.bondId(spirit);
		// Sealing asks attunement 20: a pact starts at 10, and grows by 5 at most every 600 ticks.
		SpiritBonds.addBond(wright, bond, 5);
		Play.game().tick(601);
		SpiritBonds.addBond(wright, bond, 5);

		wright.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(HephaestusContent.WEAPONS.values().iterator().next().get()));
		ResonanceNetwork.request(ResonanceNetwork.Action.SEAL, bond);
		Play.game().tick(5);
		ResonanceNetwork.request(ResonanceNetwork.Action.CONFIRM_SEAL, bond);
		assertEquals("SEALED", SpiritBonds.getRecord(wright, bond).m_128461_("State"), "sealed: " + Play.messages());

		Weft weft = wright.getCapability(WeftCapability.WEFT).orElseThrow(IllegalStateException::new);
		Villager foe = EntityType.f_20492_.m_20615_(Wrights.overworld());
		foe.m_6027_(580.5, 70, 502.5);
		Wrights.overworld().m_7967_(foe);
		Play.game().tick(5);
		weft.set(50f, 100f);
		ResonanceNetwork.request(ResonanceNetwork.Action.UTILITY, ResonanceNetwork.NONE);
		assertTrue(foe.m_21223_() < foe.m_21233_(), "the art struck the foe: " + Play.messages());
		assertEquals(44f, weft.current(), 0.01f, "the art cost 6 weft");
		foe.m_146870_();
		wright.m_150109_().m_6211_();
	}
}
