/*
 * Runs /inkwright structure commands through Play.run and checks each reply string, and for place
 * it then ticks the game with finishPlacing until StructureCommand reports no placement running.
 * After that it reads blocks back from the player's level and checks the chat messages. Both
 * placing tests first set a block where the structure will land, so finding that block turned to
 * air shows the structure was laid there. The refusal test needs no world setup and checks whole
 * reply strings.
 */
package dev.evrevik.inkwright.world;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.command.StructureCommand;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** /inkwright structure list|size|place, for templates and for the schools' seats. */
class StructureTest {

	/** Ticks until the running placement is done (a few ticks for the tiny templates shipped). */
	static void finishPlacing() {
		// Each pass ticks the game once. The cap of 200 means a placement that never ends fails
		// the assertion below instead of hanging the test.
		for (int i = 0; i < 200 && StructureCommand.isPlacing(); i++) Play.game().tick(1);
		assertTrue(!StructureCommand.isPlacing(), "the placement never finished");
	}

	@Test
	void listSizeAndPlaceATemplate() {
		Launcher.Game game = Play.game();
		String list = Play.run("/inkwright structure list");
		assertTrue(list.contains("stormherd_berg") && list.contains("serpent_spire"), list);
		assertTrue(list.contains("Seats, placed whole: seat_ashfall"), list);

		String size = Play.run("/inkwright structure size inkwright:stormherd_berg");
		// Only the start of the reply is pinned, so whatever it adds after the course count does
		// not affect the test.
		assertTrue(size.startsWith("inkwright:stormherd_berg is 1 x 1 x 1 (x, y, z). It goes down in 1 courses"), size);

		ServerLevel level = game.player.m_284548_();
		// Stands the player in block (40, 70, 40), the position checked below: the 1 x 1 x 1
		// template is expected to land in the block the player stands in.
		game.player.m_6021_(40.5, 70, 40.5);
		BlockPos at = new BlockPos(40, 70, 40);
		level.m_7731_(at, Blocks.f_50069_.m_49966_(), 3);
		Play.messages();
		// The bare name stormherd_berg is resolved to inkwright:stormherd_berg, as the reply
		// shows.
		assertTrue(Play.run("/inkwright structure place stormherd_berg").startsWith("Placing inkwright:stormherd_berg, 1 x 1 x 1"));
		finishPlacing();
		assertTrue(level.m_8055_(at).m_60795_(), "the template's one air block replaced the stone");
		List<String> told = Play.messages();
		assertTrue(told.stream().anyMatch(m -> m.startsWith("inkwright:stormherd_berg is placed")), told.toString());
	}

	@Test
	void aSeatIsLaidWholeAndTakesNoRotation() {
		Launcher.Game game = Play.game();
		// The coordinate 1000.5 lies in block 1000, and 1000 / 16 = 62 gives chunk 62, which
		// starts at 62 * 16 = 992; with the feet at y 64, the ground 10 up from the corner gives
		// 64 - 10 = 54 for the corner below.
		game.player.m_6021_(1000.5, 64, 1000.5);
		ServerLevel level = game.player.m_284548_();
		// The seat is one chunk wide, centred on the player's chunk (992..1007), its ground (10 up) at the feet.
		BlockPos corner = new BlockPos(992, 54, 992);
		level.m_7731_(corner, Blocks.f_50069_.m_49966_(), 3);
		// An error reply begins with "! ", as the refusals in unknownIdsAreRefused also show.
		assertTrue(Play.run("/inkwright structure place inkwright:seat_verdant clockwise_90").startsWith("! "),
				"a seat refuses a rotation");
		Play.messages();
		// A seat answers "Laying" with its size in chunks, where a template answers "Placing" with
		// its block size.
		assertTrue(Play.run("/inkwright structure place seat_verdant").startsWith("Laying inkwright:seat_verdant, 1 by 1 chunks"));
		finishPlacing();
		List<String> told = Play.messages();
		assertTrue(told.stream().anyMatch(m -> m.startsWith("inkwright:seat_verdant is placed")), told.toString());
		assertTrue(level.m_8055_(corner).m_60795_(), "the seat's tile laid its block at the corner");
	}

	@Test
	void unknownIdsAreRefused() {
		// An id given in full is echoed back exactly as typed.
		assertEquals("! No structure template called inkwright:nowhere. /inkwright structure list shows the ones there are.",
				Play.run("/inkwright structure size inkwright:nowhere"));
		// A bare name that matches no template is reported under the minecraft namespace, while a
		// bare name that does match, such as stormherd_berg above, resolves to inkwright.
		assertEquals("! No structure template called minecraft:nowhere. /inkwright structure list shows the ones there are.",
				Play.run("/inkwright structure place nowhere"));
	}
}
