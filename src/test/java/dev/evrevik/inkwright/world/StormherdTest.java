/*
 * Places a Stormherd with its egg, lets its brain tick and drives it through the operator
 * commands, checking the brain's state, the dragon's phase and health, and the slag grit an
 * earthing discharge leaves behind. hatch moves the player to (-300.5, 64, -300.5), uses the egg
 * on the block below and returns the first Stormherd it finds in the level, failing with an
 * AssertionError when the egg placed none. clear runs after each test and discards every
 * Stormherd, so a test here never starts with one left by another, which the refusal test relies
 * on for its no-Stormherd reply. Command replies are compared as translation keys with their
 * arguments, and refusals begin with "! ".
 */
package dev.evrevik.inkwright.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.entity.stormherd.StormEarthing;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdBrain;
import dev.evrevik.inkwright.common.registry.MaterialItems;
import dev.evrevik.inkwright.common.registry.StormherdRegistration;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The Stormherd: placed with its egg, its brain ticking, and the operator's /inkwright stormherd. */
class StormherdTest {

	/** Places a Stormherd with its spawn egg on the block below the player, as a right click on it does. */
	static StormherdEntity hatch() {
		Launcher.Game game = Play.game();
		ServerLevel level = game.player.m_284548_();
		game.player.m_6021_(-300.5, 64, -300.5);
		// The block under the player's feet; the egg is used on its top face.
		BlockPos below = BlockPos.m_274446_(game.player.m_20182_()).m_7495_();
		game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(StormherdRegistration.EGG.get()));
		game.player.m_21205_().m_41661_(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(below), Direction.UP, below, false)));
		return level.allEntities().stream().filter(e -> e instanceof StormherdEntity && !e.m_213877_()).map(e -> (StormherdEntity) e)
				.findFirst().orElseThrow(() -> new AssertionError("the egg placed no Stormherd"));
	}

	@AfterEach
	void clear() {
		// Copied with toList before discarding, so the level's entities are not removed while they
		// are being streamed.
		Play.game().player.m_284548_().allEntities().stream().filter(e -> e instanceof StormherdEntity)
				.toList().forEach(e -> e.m_142687_(Entity.RemovalReason.DISCARDED));
	}

	@Test
	void theEggPlacesAStormherdWhoseBrainTheCommandsDrive() {
		Launcher.Game game = Play.game();
		StormherdEntity dragon = hatch();
		// Five ticks give the first tick time to lay out the arena and the brain time to wake to
		// the player inside it.
		game.tick(5);
		StormherdBrain brain = dragon.brain();
		assertTrue(dragon.arena() != null, "its arena was laid out on its first tick");
		assertTrue(brain.awake(), "the ticking brain woke to the player standing in its arena");

		assertEquals("command.inkwright.stormherd.harmless.on", Play.run("/inkwright stormherd harmless true"));
		assertTrue(brain.harmless());

		assertEquals("command.inkwright.stormherd.reset", Play.run("/inkwright stormherd reset"));
		assertEquals(StormherdEntity.State.SLEEP, brain.state(), "asleep after reset");
		// Reset must leave the phase at 0 and wake must set it to 1, as the two pairs of
		// assertions require.
		assertEquals(0, dragon.phase());

		assertEquals("command.inkwright.stormherd.wake", Play.run("/inkwright stormherd wake"));
		assertEquals(StormherdEntity.State.WAKE, brain.state());
		assertEquals(1, dragon.phase());

		assertEquals("command.inkwright.stormherd.phase [3]", Play.run("/inkwright stormherd phase 3"));
		// Phase 3 must leave health at most 24% of the maximum, with 0.01 of slack for float
		// rounding; a maximum of 100, for instance, allows up to 24.01.
		assertTrue(dragon.m_21223_() <= dragon.m_21233_() * 0.24F + 0.01F, "health set to the third phase's");

		assertEquals("command.inkwright.stormherd.move [lunge]", Play.run("/inkwright stormherd move lunge"));
		boolean lunged = false;
		// The forced lunge may not start at once, so the loop ticks up to 400 times and stops on
		// the first tick whose state is LUNGE.
		for (int i = 0; i < 400 && !lunged; i++) {
			game.tick(1);
			lunged = brain.state() == StormherdEntity.State.LUNGE;
		}
		assertTrue(lunged, "the forced lunge ran; now " + brain.state());
	}

	@Test
	void theEarthingDischargeLeavesSlagToScrapeInTheChunksItReached() {
		Launcher.Game game = Play.game();
		StormherdEntity dragon = hatch();
		game.tick(5);
		StormherdBrain brain = dragon.brain();
		Play.run("/inkwright stormherd harmless true");
		Play.run("/inkwright stormherd move earthing");
		// The earthing discharges partway through and ends after it.
		boolean earthing = false, done = false;
		for (int i = 0; i < 600 && !done; i++) {
			game.tick(1);
			// done is worked out before earthing is updated, so it turns true only on a tick after
			// EARTHING has been seen and then left; ticks reading WAKE, EARTHING, EARTHING and
			// then any other state end the loop on that last tick.
			done = earthing && brain.state() != StormherdEntity.State.EARTHING;
			earthing |= brain.state() == StormherdEntity.State.EARTHING;
		}
		assertTrue(done, "the forced earthing ran through; now " + brain.state());

		// The stand-in holds no pickaxe: one of its plain items is tagged as one, as the game's data tags a pickaxe.
		((MappedRegistry<Item>) BuiltInRegistries.f_257033_).bindTag(ItemTags.f_271138_, List.of(Items.f_42129_));
		StormEarthing.Cell cell = brain.earthing().cells.get(0);
		BlockPos reached = BlockPos.m_274561_(cell.x(), brain.earthing().y, cell.z());
		// The reached block sits at the first discharge cell at the earthing's height; beyond lies
		// 16 * 8 = 128 blocks along +x, eight chunks away, which must give no grit.
		BlockPos beyond = reached.m_7918_(16 * 8, 0, 0);
		// A chunk the discharge reached must give exactly 2 grit to one scrape.
		assertEquals(2, scrape(reached), "slag grit off a chunk the discharge reached");
		assertEquals(0, scrape(beyond), "no grit off a chunk it did not reach");
		// Clears the grit the scrapes left in the inventory.
		game.player.m_150109_().m_6211_();
	}

	/** Right-clicks the block with a pickaxe, as a player does, and answers the slag grit it gave. */
	private static int scrape(BlockPos at) {
		ServerPlayer player = Play.game().player;
		// Emptying the inventory first means the sum below counts only grit from this one click.
		player.m_150109_().m_6211_();
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(Items.f_42129_));
		// Posts the right-click event straight on the Forge bus, so only the event's handlers run,
		// not the block's own use.
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(player, InteractionHand.MAIN_HAND, at,
				new BlockHitResult(Vec3.m_82512_(at), Direction.UP, at, false)));
		// Adds up the counts of every slag grit stack, so grit spread over several stacks still
		// counts in full.
		return player.m_150109_().f_35974_.stream().filter(s -> s.m_150930_(MaterialItems.SLAG_GRIT.get()))
				.mapToInt(ItemStack::m_41613_).sum();
	}

	@Test
	void theCommandsRefuseAnUnknownMoveAndAMissingStormherd() {
		// Run before hatch, so with no Stormherd present the command refuses, carrying 128 as its
		// argument.
		assertEquals("! command.inkwright.stormherd.none [128]", Play.run("/inkwright stormherd wake"));
		hatch();
		// The unknown move name comes back upper-cased in the refusal, as NOSUCH.
		assertEquals("! command.inkwright.stormherd.move.unknown [NOSUCH]", Play.run("/inkwright stormherd move nosuch"));
		// Only the refusal prefix is checked for phase 4, not its message key.
		assertTrue(Play.run("/inkwright stormherd phase 4").startsWith("! "), "phase 4 is out of range");
		assertFalse(Play.run("/inkwright stormherd display true").startsWith("! "));
	}
}
