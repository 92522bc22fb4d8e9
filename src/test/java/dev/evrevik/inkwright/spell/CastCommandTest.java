/*
 * Runs /cast through Play.run and checks both the command's reply and what the cast did in the
 * world. The reply text begins with a result key, and with "! " when the command is refused, so
 * the tests match on prefixes. Tests that place targets or blocks start from Casters.ready at
 * their own coordinates, which leaves the player with 100 weft, 4 pots of ink and only Slice
 * known; the free-cast checks compare against these.
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertDoesNotThrow;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.ModSpells;

import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;

/** {@code /cast <figure> [accuracy]}: casts an unlearned figure for free through the drawn path; its argument errors. */
class CastCommandTest {

	@Test
	void castCommandCastsForFreeAndRefusesBadArguments() {
		ServerPlayer wright = Casters.ready(350.5, 300.5);
		// Weft is set to 40 of 100 so that any change to the pool shows; the command must hand
		// back exactly the 40 it started with.
		Casters.weft().set(40, 100);
		Skeleton target = Casters.targetSouthOf(350.5, 300.5);
		float health = target.m_21223_();

		String out = Play.run("/cast cleave");
		assertTrue(out.startsWith("command.inkwright.cast.done"), out);
		assertTrue(out.contains("command.inkwright.cast.free"), out);
		assertTrue(target.m_21223_() < health, "the ray cut the target");
		assertEquals(40F, Casters.weft().current(), 0.01F, "the weft is restored");
		assertEquals(4, Casters.ink(), "no ink of the wright's taken");
		assertFalse(wright.getCapability(KnownSpells.KNOWN).orElseThrow(IllegalStateException::new).knows(ModSpells.CLEAVE),
				"nothing learned");

		assertTrue(Play.run("/cast no_such_figure").startsWith("! command.inkwright.cast.unknown"));
		assertTrue(Play.run("/cast Slice").startsWith("! command.inkwright.cast.unknown"), "a word no figure id can hold is unknown too");
		// Accuracy is the optional second argument, and a value of 2 fails parsing before any
		// figure is looked up.
		assertTrue(Play.run("/cast slice 2").startsWith("! "), "accuracy above 1 is a syntax error");
	}

	@Test
	void aCastTypedInChatWithItsNamespaceLeavesTheClientRunning() {
		// This only puts the text into the chat field and nothing is sent, so what runs is the
		// client's per-tick handling of a typed namespaced figure.
		Play.game().client.m_91152_(new ChatScreen("/cast inkwright:slice"));
		try {
			assertDoesNotThrow(() -> Play.game().tick(1), "the chat watcher reads the typed figure");
		} finally {
			// Closed in finally so that an open chat screen does not reach the next test, even
			// when the tick throws.
			Play.game().client.m_91152_(null);
		}
	}

	@Test
	void aCreatureLigaturedAfreshNoLongerTakesItsOldPartnersBlows() {
		Casters.ready(360.5, 300.5);
		Skeleton first = Casters.targetSouthOf(360.5, 300.5);
		Skeleton old = Casters.targetSouthOf(360.5, 302.0);
		assertTrue(Play.run("/cast ligature").startsWith("command.inkwright.cast.done"));
		// Moving old ten blocks along x frees its spot, where fresh is then placed, so the second
		// cast pairs first with fresh.
		old.m_6021_(370.5, 101.0, 306.5);
		Skeleton fresh = Casters.targetSouthOf(360.5, 302.0);
		assertTrue(Play.run("/cast ligature").startsWith("command.inkwright.cast.done"));
		assertEquals(2, Play.messages().stream().filter(m -> m.startsWith("message.inkwright.ligature.tied")).count());
		Play.game().tick(20);

		float health = first.m_21223_();
		old.m_6469_(old.m_269291_().m_269425_(), 5.0F);
		assertEquals(health, first.m_21223_(), "the old partner's blow no longer carries across");
		fresh.m_6469_(fresh.m_269291_().m_269425_(), 5.0F);
		assertTrue(first.m_21223_() < health, "the new partner's blow does");
	}

	@Test
	void twoCutsLandsItsSecondCutOnTheNextBlow() {
		ServerPlayer wright = Casters.ready(620.5, 300.5);
		assertTrue(Play.run("/cast two_cuts").startsWith("command.inkwright.cast.done"));
		Skeleton target = Casters.targetSouthOf(620.5, 300.5);
		float health = target.m_21223_();

		// A 4-point hit from the player must take 8 health, that is 4 twice, within 0.01.
		target.m_6469_(wright.m_269291_().m_269075_(wright), 4.0F);
		assertEquals(health - 8.0F, target.m_21223_(), 0.01F, "the blow lands twice");
	}

	@Test
	void aRaisingPaysWithTheDropsOfTheBlockItRaises() {
		Casters.ready(600.5, 300.5);
		ServerLevel level = Casters.overworld();
		BlockPos course = new BlockPos(602, 99, 300);
		// Two lamp blocks are stacked at y 98 and 99, 1.5 blocks east of the player. The two
		// dropped stacks of 8 beside them, lamps and wrightstone, are the payment on offer.
		level.m_46597_(course.m_7495_(), ModBlocks.ACADEMY_TASK_LAMP.get().m_49966_());
		level.m_46597_(course, ModBlocks.ACADEMY_TASK_LAMP.get().m_49966_());
		ItemEntity other = new ItemEntity(level, 600.5, 100, 303.5, new ItemStack(ModBlocks.WRIGHTSTONE_ITEM.get(), 8));
		ItemEntity lamps = new ItemEntity(level, 601.5, 100, 303.5, new ItemStack(ModBlocks.ACADEMY_TASK_LAMP_ITEM.get(), 8));
		level.m_7967_(other);
		level.m_7967_(lamps);

		Play.run("/cast raising");
		// Of the 8 dropped lamps, 4 must remain: one lamp paid per course for four courses.
		assertEquals(4, lamps.m_32055_().m_41613_(), "four courses raised, paid in lamps: " + Play.messages());
		assertEquals(8, other.m_32055_().m_41613_(), "the wrightstone is not spent");
	}

	@Test
	void theLastWordTakesDownAMarchingWall() {
		Casters.ready(2000.5, 300.5);
		ServerLevel level = Casters.overworld();
		// A single-block floor at y 99 over a 41 by 61 area, the same footprint that stoneAbove
		// scans one layer higher.
		for (BlockPos pos : BlockPos.m_121940_(new BlockPos(1980, 99, 280), new BlockPos(2020, 99, 340))) {
			level.m_46597_(pos, Blocks.f_50493_.m_49966_());
		}

		Play.run("/cast marching_wall");
		assertTrue(stoneAbove(level) > 0, "the wall stands: " + Play.messages());
		Play.run("/cast last_word");
		Play.game().tick(80); // the sigil's circle runs out and speaks
		assertEquals(0, stoneAbove(level), "the wall is taken down");
	}

	/**
	 * Counts stone over x 1980 to 2020, y 100 to 110 and z 280 to 340, all inclusive: 41 by 11 by
	 * 61, or 27,511 positions checked on each call.
	 */
	private static int stoneAbove(ServerLevel level) {
		int stone = 0;
		for (BlockPos pos : BlockPos.m_121940_(new BlockPos(1980, 100, 280), new BlockPos(2020, 110, 340))) {
			if (level.m_8055_(pos).m_60713_(Blocks.f_50069_)) stone++;
		}
		return stone;
	}

	@Test
	void unquenchedBurnsTwoHostsToDeathOnTheSameBite() {
		Casters.ready(440.5, 300.5);
		Skeleton first = Casters.targetSouthOf(440.5, 300.5);
		// A health of 0.5 is meant to let one bite of the burn end the host.
		first.m_21153_(0.5F);
		assertTrue(Play.run("/cast unquenched").startsWith("command.inkwright.cast.done"));
		// Moved 20 blocks along both x and z, off the touch spot, so the second cast lights the
		// second skeleton placed there and does not light the first again.
		first.m_6021_(460.5, 101.0, 320.5);
		Skeleton second = Casters.targetSouthOf(440.5, 300.5);
		second.m_21153_(0.5F);
		assertTrue(Play.run("/cast unquenched").startsWith("command.inkwright.cast.done"));
		assertTrue(Play.messages().stream().filter(m -> m.startsWith("message.inkwright.unquenched.lit")).count() == 2,
				"both are lit");

		Play.game().tick(25);
		assertFalse(first.m_6084_(), "the first bite burns the first host out");
		assertFalse(second.m_6084_(), "and the second");
	}
}
