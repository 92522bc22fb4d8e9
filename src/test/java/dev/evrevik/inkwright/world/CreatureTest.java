/*
 * Summons the mod's creatures into the shared player's server level and checks their targeting,
 * their animation clip and the definitions they take from the creature library. summon places each
 * new creature four blocks along +x from the player, so each test first moves the player to a spot
 * of its own. The forged-mob test writes a config override, sends a reload packet to all, and in
 * its finally block deletes the file and reloads the library, so later tests see the shipped
 * definitions again.
 */
package dev.evrevik.inkwright.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.entity.AuctioneerEntity;
import dev.evrevik.inkwright.common.entity.FleshProofEntity;
import dev.evrevik.inkwright.common.entity.ForgedMobEntity;
import dev.evrevik.inkwright.common.mob.MobLibrary;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.MobPacket;
import dev.evrevik.inkwright.common.registry.AuctioneerPreviewRegistration;
import dev.evrevik.inkwright.common.registry.FleshEntities;
import dev.evrevik.inkwright.common.registry.ModEntities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** The Auctioneer, the flesh creature, and forged mobs from the creature library and its reload. */
class CreatureTest {

	/** Puts a new creature of the type into the player's level beside the player, as /summon does. */
	static <T extends Entity> T summon(EntityType<T> type) {
		Launcher.Game game = Play.game();
		ServerLevel level = game.player.m_284548_();
		T made = type.m_20615_(level);
		// Four blocks along +x at the player's height, facing yaw 0 and pitch 0, close enough for
		// the creature to see the player or be struck.
		made.m_7678_(game.player.m_20185_() + 4, game.player.m_20186_(), game.player.m_20189_(), 0, 0);
		level.m_7967_(made);
		return made;
	}

	@Test
	void theAuctioneerRisesAndTakesThePlayerAsItsMark() {
		Launcher.Game game = Play.game();
		// The player goes to (-600.5, 64, 600.5), a spot no other test here uses, so creatures
		// from one test do not meet the next.
		game.player.m_6021_(-600.5, 64, 600.5);
		AuctioneerEntity boss = summon(AuctioneerPreviewRegistration.BOSS.get());
		// Thirty ticks give the Auctioneer time to pick its target before the check.
		game.tick(30);
		assertSame(game.player, boss.m_5448_(), "the Auctioneer targets the player beside it");
		boss.m_142687_(Entity.RemovalReason.DISCARDED);
	}

	@Test
	void theFleshCreatureSurgesWhenStruckAndSettles() {
		Launcher.Game game = Play.game();
		game.player.m_6021_(600.5, 64, -600.5);
		FleshProofEntity flesh = summon(FleshEntities.FLESH_PROOF.get());
		game.tick(2);
		assertEquals("idle", flesh.fleshClip());
		// A 1-point hit sourced from the player; the assertion requires the hurt call to return
		// true before the clip is checked.
		assertTrue(flesh.m_6469_(game.player.m_269291_().m_269075_(game.player), 1F));
		game.tick(1);
		assertEquals("surge", flesh.fleshClip());
		// Waiting one tick past SURGE_AFTER_HURT_TICKS lets the surge window close, so the clip is
		// back to idle.
		game.tick(FleshProofEntity.SURGE_AFTER_HURT_TICKS + 1);
		assertEquals("idle", flesh.fleshClip());
		flesh.m_142687_(Entity.RemovalReason.DISCARDED);
	}

	@Test
	void aForgedMobWearsItsLibraryDefinitionAndTheReloadReachesTheClient() throws IOException {
		Launcher.Game game = Play.game();
		ForgedMobEntity shipped = summon(ModEntities.GAUGE_GEOMETRY.get());
		assertEquals("gauge_geometry", shipped.definitionId());
		assertEquals(10F, shipped.m_21233_(), "the shipped definition's health");
		// A 4-point hit on the shipped 10-health definition leaves 10 - 4 = 6, the value the
		// reloaded copy must carry.
		assertTrue(shipped.m_6469_(game.player.m_269291_().m_269075_(game.player), 4F));
		ForgedMobEntity reloaded = ModEntities.GAUGE_GEOMETRY.get().m_20615_(game.player.m_284548_());
		// Saves the hurt mob into a fresh tag and loads that tag into a new, unspawned entity, as
		// a save followed by a load would.
		reloaded.m_20258_(shipped.m_20240_(new CompoundTag()));
		assertEquals(6F, reloaded.m_21223_(), "a hurt mob loaded from its save keeps its lowered health");
		shipped.m_142687_(Entity.RemovalReason.DISCARDED);

		Path override = MobLibrary.configDir().resolve("gauge_geometry.json");
		Files.createDirectories(override.getParent());
		// The override keeps the shipped id but sets health 33, so a reload that read the file
		// shows up as 33 both in the library and as a new mob's maximum health.
		Files.writeString(override, "{\"id\": \"gauge_geometry\", \"bones\": [{\"name\": \"body\"}], \"attributes\": {\"health\": 33}}");
		try {
			// The reload goes out as a packet to every client; one tick later MobLibrary.get must
			// already return the config's values.
			InkwrightNetwork.sendMobToAll(new MobPacket(MobPacket.Action.RELOAD));
			game.tick(1);
			assertEquals(33F, MobLibrary.get("gauge_geometry").attributes().health(), "the reload read the config definition");
			ForgedMobEntity overridden = summon(ModEntities.GAUGE_GEOMETRY.get());
			assertEquals(33F, overridden.m_21233_());
			overridden.m_142687_(Entity.RemovalReason.DISCARDED);
		} finally {
			// Deleting the override and calling load again restores the shipped definition even
			// when an assertion above failed.
			Files.delete(override);
			MobLibrary.load();
		}
		// After the restore no fault is recorded for gauge_geometry, so the temporary file left
		// the library in working order.
		assertFalse(MobLibrary.faults().containsKey("gauge_geometry"));
	}
}
