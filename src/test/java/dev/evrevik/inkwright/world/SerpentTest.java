/*
 * Spawns the Magma Serpent in the shared server level and follows it through its death scene, the
 * skipping of that scene and the spoils it drops, then places its trophy and walks the player into
 * its spire's entry scene. Each test uses coordinates of its own, and the tests that spawn a
 * serpent discard it afterwards. Cutscene state is read on the server through Cutscenes, while the
 * skip is tried both by a packet with an old sequence number and by holding the sneak key on the
 * client.
 */
package dev.evrevik.inkwright.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.cutscene.Cutscenes;
import dev.evrevik.inkwright.common.cutscene.Scene;
import dev.evrevik.inkwright.common.entity.serpent.CinderWardenSpoils;
import dev.evrevik.inkwright.common.entity.serpent.CinderWardenTrophyBlockEntity;
import dev.evrevik.inkwright.common.entity.serpent.MagmaSerpent;
import dev.evrevik.inkwright.common.entity.serpent.SerpentEntities;
import dev.evrevik.inkwright.common.entity.serpent.SerpentSpine;
import dev.evrevik.inkwright.common.network.CutsceneSkipPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The Magma Serpent (the Cinder Warden): its fall scene, the skip, the spoils it leaves and its trophy. */
class SerpentTest {
	private static final int LEFT_SHIFT = 340; // GLFW_KEY_LEFT_SHIFT, the sneak key's default

	@Test
	void theWardenFallsInAScenePlayersCanSkipAndLeavesItsSpoils() {
		Launcher.Game game = Play.game();
		ServerLevel level = game.player.m_284548_();
		game.player.m_6021_(200.5, 64, 200.5);
		game.player.m_6853_(true);
		MagmaSerpent serpent = SerpentEntities.MAGMA_SERPENT.get().m_20615_(level);
		serpent.m_7678_(204.5, 70, 200.5, 0, 0);
		level.m_7967_(serpent);
		// Five ticks let the serpent raise its spire before the check.
		game.tick(5);
		assertNotNull(serpent.spire(), "the serpent raised its spire");

		// A 1.0E9 hit from the player is meant to kill the serpent in one call, as the next
		// assertion requires, and its death starts the fall scene.
		serpent.m_6469_(game.player.m_269291_().m_269075_(game.player), 1.0E9F);
		assertTrue(serpent.m_21224_(), "the serpent died");
		assertEquals(Scene.WARDEN_FALL, Cutscenes.watching(game.player), "the player watches the fall");

		// Collects the item type of every dropped item entity in the level, so the checks pass
		// whatever order or count the drops come in.
		List<Item> spoils = level.allEntities().stream().filter(e -> e instanceof ItemEntity)
				.map(e -> ((ItemEntity) e).m_32055_().m_41720_()).toList();
		assertTrue(spoils.contains(CinderWardenSpoils.CINDER_HEART.get()), "spoils: " + spoils);
		assertTrue(spoils.contains(CinderWardenSpoils.CINDER_WARDEN_TROPHY_ITEM.get()), "spoils: " + spoils);

		// A stale skip (sequence numbers start at 1) leaves the scene running.
		InkwrightNetwork.sendToServer(new CutsceneSkipPacket(0));
		assertTrue(Cutscenes.isWatching(game.player), "a stale skip cut the scene short");

		// Holding sneak on the client skips the scene on the server.
		game.client.pressKey(LEFT_SHIFT, 0);
		// Sneak is held for 40 ticks before release, giving the client time to send its skip and
		// the server time to end the scene.
		game.tick(40);
		game.client.releaseKey(LEFT_SHIFT, 0);
		assertFalse(Cutscenes.isWatching(game.player), "holding sneak did not skip the scene");
		// Discards the serpent and every item entity in the level, so the next test finds none of
		// them.
		level.allEntities().stream().filter(e -> e instanceof ItemEntity || e == serpent).toList()
				.forEach(e -> e.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED));
	}

	@Test
	void theWardensTrophyStandsWhereItIsPlaced() {
		Launcher.Game game = Play.game();
		ServerLevel level = game.player.m_284548_();
		game.player.m_6021_(220.5, 64, 260.5);
		BlockPos ground = new BlockPos(222, 63, 260);
		// A block is set just under the player's spot so the trophy has ground to be placed on.
		level.m_7731_(ground, Blocks.f_50069_.m_49966_(), 3);
		game.player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(CinderWardenSpoils.CINDER_WARDEN_TROPHY_ITEM.get()));
		// Uses the trophy item on that block's top face, as a right click would; the trophy block
		// and its block entity must then stand one block above.
		game.player.m_21205_().m_41661_(new UseOnContext(game.player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(ground), Direction.UP, ground, false)));
		assertSame(CinderWardenSpoils.CINDER_WARDEN_TROPHY.get(), level.m_8055_(ground.m_7494_()).m_60734_());
		assertInstanceOf(CinderWardenTrophyBlockEntity.class, level.m_7702_(ground.m_7494_()));
	}

	@Test
	void aPlayerAtTheSpiresDoorSeesTheEntryScene() {
		Launcher.Game game = Play.game();
		ServerLevel level = game.player.m_284548_();
		// This test's own spot, well away from the other two.
		game.player.m_6021_(-400.5, 64, -200.5);
		MagmaSerpent serpent = SerpentEntities.MAGMA_SERPENT.get().m_20615_(level);
		serpent.m_7678_(-396.5, 70, -200.5, 0, 0);
		level.m_7967_(serpent);
		game.tick(1);
		SerpentSpine.Spire spire = serpent.spire();
		// The player goes two blocks above the spire's foot, at a distance from the axis four less
		// than the spire's radius at that height, along +x.
		double y = spire.footY() + 2;
		double h = spire.radiusAt(y) - 4;
		game.player.m_6021_(spire.axisX() + h, y, spire.axisZ());
		game.player.m_6853_(true);
		try {
			game.tick(11);   // the serpent looks for climbers every ten ticks
			assertEquals(Scene.SPIRE_ENTER, Cutscenes.watching(game.player));
		} finally {
			// Stopping the scene, discarding the serpent and ticking once leave no cutscene or
			// serpent running for later tests, even when the assertion fails.
			Cutscenes.stop(game.player);
			serpent.m_142687_(net.minecraft.world.entity.Entity.RemovalReason.DISCARDED);
			game.tick(1);
		}
	}
}
