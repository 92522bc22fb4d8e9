/*
 * Drives the client's key presses and chat commands through the shared game from Play, then checks
 * the screens, messages and effect counters they produce. Each test reads its result from
 * Play.messages(), Play.run(...) or the client's open screen, so every action is followed by at
 * least one game.tick before its assertion. closeScreen runs after each test, so a screen opened
 * by one test is not still open when the next begins.
 */
package dev.evrevik.inkwright.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.diagnostics.CreatureAnimationWorkshop;
import dev.evrevik.inkwright.client.diagnostics.PlayerAnimationWorkshop;
import dev.evrevik.inkwright.client.render.react.WorldReact;
import dev.evrevik.inkwright.client.screen.SpiritPactScreen;
import dev.evrevik.inkwright.common.crest.CrestCapability;
import dev.evrevik.inkwright.common.registry.FleshEntities;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The client's keys, screens and its commands /inkmark and /inkanimation, and the server's /inkwright vfx. */
class ClientTest {
	/**
	 * Key codes handed to pressKey and releaseKey; the first test requires G to reach the server's
	 * crest cast and J to bring back the spirit pact screen.
	 */
	private static final int KEY_G = 71, KEY_J = 74;

	@AfterEach
	void closeScreen() {
		Play.game().client.m_91152_(null);
	}

	/**
	 * Taps a key: one tick with it held, then one tick after release, so a handler that reacts to
	 * the press has run before the caller asserts.
	 */
	static void press(int key) {
		Launcher.Game game = Play.game();
		game.client.pressKey(key, 0);
		game.tick(1);
		game.client.releaseKey(key, 0);
		game.tick(1);
	}

	@Test
	void theKeysReachTheirHandlers() {
		Launcher.Game game = Play.game();
		game.client.m_91152_(null);
		// Loading an empty tag resets the player's crests, so the G key is expected to answer with
		// the no-crest message.
		game.player.getCapability(CrestCapability.CRESTS).ifPresent(crests -> crests.load(new CompoundTag()));
		// Drains the pending messages, so the next check sees only what the key press produced.
		Play.messages();
		press(KEY_G);
		assertTrue(Play.messages().contains("message.inkwright.crest.none"), "the crest key reached the server's crest cast");
		// J asks the server for the spirit pacts, whose answer opens the pact screen.
		press(KEY_J);
		assertInstanceOf(SpiritPactScreen.class, game.client.f_91080_, "the pacts key brought the server's pact screen");
	}

	@Test
	void theAnimationWorkshopOpensAndItsButtonLeadsToTheCreatureWorkshop() {
		Launcher.Game game = Play.game();
		// An empty reply means the command printed nothing; the test ticks once before looking for
		// the workshop screen.
		assertEquals("", Play.run("/inkanimation"));
		game.tick(1);
		assertInstanceOf(PlayerAnimationWorkshop.class, game.client.f_91080_);
		// Takes the first child widget whose label reads "Creature workshop"; orElseThrow fails
		// the test if no such button exists.
		AbstractWidget button = game.client.f_91080_.children().stream().filter(c -> c instanceof AbstractWidget)
				.map(c -> (AbstractWidget) c).filter(w -> w.m_6035_().getString().equals("Creature workshop")).findFirst().orElseThrow();
		// Clicks 4 pixels inside the button's top-left corner, so the click lands on the button
		// rather than on its border.
		game.client.clickMouse(0, button.m_252754_() + 4, button.m_252907_() + 4);
		game.tick(1);
		assertInstanceOf(CreatureAnimationWorkshop.class, game.client.f_91080_);
	}

	@Test
	void inkmarkMarksTheCreatureInSightAndRefusesWithoutOne() {
		Launcher.Game game = Play.game();
		Minecraft mc = game.client;
		mc.f_91076_ = null;
		// Moves the local player to (5000.5, 64, 5000.5), away from the other tests' spots, so no
		// creature is in sight for the first /inkmark.
		game.localPlayer.m_6021_(5000.5, 64, 5000.5);
		assertEquals("! commands.inkwright.mark.no_target", Play.run("/inkmark watermark"));
		// The flesh creature is made on the client level only, put two blocks along +x at (5002.5,
		// 64, 5000.5), and added under its own id so /inkmark can find it in sight.
		Entity flesh = FleshEntities.FLESH_PROOF.get().m_20615_(mc.f_91073_);
		flesh.m_6034_(5002.5, 64, 5000.5);
		mc.f_91073_.m_104627_(flesh.m_19879_(), flesh);
		try {
			String applied = Play.run("/inkmark watermark");
			assertTrue(applied.startsWith("commands.inkwright.mark.applied [watermark, "), applied);
			assertEquals("commands.inkwright.mark.pillar", Play.run("/inkmark falling_pillar"));
			game.tick(60);   // the demo pillar outlives its lifetime and goes
		} finally {
			// Runs even when an assertion fails: the client-side creature is discarded and the
			// local player returns to (0.5, 64, 0.5).
			flesh.m_142687_(Entity.RemovalReason.DISCARDED);
			game.localPlayer.m_6021_(0.5, 64, 0.5);
		}
	}

	@Test
	void aPlayedEffectReachesTheWorldsReaction() {
		// stats(true) is called before the play and stats(false) after it; the string it returns
		// must not contain " plays=0 ", which shows at least one play reached the client.
		WorldReact.stats(true);
		assertTrue(Play.run("/inkwright ultimatevfx last_weight").startsWith("The Last Weight"));
		Play.run("/inkwright ultimatevfx clear");
		String react = WorldReact.stats(false);
		assertFalse(react.contains(" plays=0 "), "the play reached the client's reaction: " + react);
	}

	@Test
	void vfxPlaysItsTourInFrontOfThePlayer() {
		Launcher.Game game = Play.game();
		Play.messages();
		assertEquals("", Play.run("/inkwright vfx bolts"));
		List<String> heard = new java.util.ArrayList<>();
		// Ticks one at a time and gathers every message until the closing line is heard, giving up
		// after 1200 ticks so a tour that never ends cannot hang the test.
		for (int i = 0; i < 1200 && !heard.contains("Done. /inkwright vfx clear tidies up early."); i++) {
			game.tick(1);
			heard.addAll(Play.messages());
		}
		assertTrue(heard.contains("Inkwright VFX. Stay where you are; it plays in front of you."), heard.toString());
		assertTrue(heard.contains("Done. /inkwright vfx clear tidies up early."), heard.toString());
		// Passes the first Impact constant, lower-cased, as the hit argument, so the check does
		// not rest on any one impact's name.
		assertTrue(Play.run("/inkwright vfx hit " + dev.evrevik.inkwright.common.spell.Screen.Impact.values()[0].name().toLowerCase())
				.startsWith("Impact frame: "));
		Play.run("/inkwright vfx clear");
	}
}
