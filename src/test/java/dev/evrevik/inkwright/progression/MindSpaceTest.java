package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.meditation.MindArchive;
import dev.evrevik.inkwright.common.meditation.MindSpace;
import dev.evrevik.inkwright.common.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The mind space: an initiate kneels at the mat into the archive, answers the riddle door, and the mind's mat returns them. */
class MindSpaceTest {

	/** Crouch-uses a mat at (x, 70, 40) as an initiate; answers the archive room's origin. */
	private static BlockPos enterMind(int x) {
		ServerPlayer wright = Wrights.home(x + 0.5, 70, 40.5);
		Wrights.initiated(true);
		ServerLevel world = Wrights.overworld();
		BlockPos mat = new BlockPos(x, 70, 40);
		world.m_46597_(mat, ModBlocks.MEDITATION_MAT.get().m_49966_());
		wright.m_20260_(true);
		Wrights.use(world, mat);
		wright.m_20260_(false);
		assertTrue(MindSpace.isMind(wright.m_9236_()), "in the mind: " + wright.m_9236_().m_46472_());
		return MindArchive.origin(wright.m_20148_());
	}

	/** Uses a panel of the archive's door and answers the riddle key it asked. */
	private static String askDoor(BlockPos room) {
		Play.messages();
		Wrights.use((ServerLevel) Wrights.player().m_9236_(), room.m_7918_(6, 64, 12));
		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.riddle.prompt")), said.toString());
		return said.stream().filter(m -> m.startsWith("riddle.inkwright.")).findFirst().orElseThrow()
				.substring("riddle.inkwright.".length()).split(" ")[0];
	}

	@Test
	void theArchiveDoorOpensOnTheRiddlesAnswerAndTheMindsMatReturns() {
		BlockPos room = enterMind(60);
		ServerPlayer wright = Wrights.player();
		ServerLevel mind = (ServerLevel) wright.m_9236_();
		BlockPos door = room.m_7918_(6, 64, 12);
		assertTrue(mind.m_8055_(door).m_60713_(ModBlocks.RIDDLE_DOOR.get()), "the archive is built, its door sealed");

		String riddle = askDoor(room);
		// Every riddle accepts its own name as an answer; the next chat line is the answer.
		Play.run("The " + riddle + "!");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.riddle.right")));
		assertTrue(mind.m_8055_(door).m_60795_(), "the door opened");
		assertTrue(mind.m_8055_(door.m_7494_()).m_60795_());

		Wrights.use(mind, room.m_7918_(6, 64, 15));
		assertEquals(Wrights.overworld(), wright.m_9236_());
		assertTrue(wright.m_20182_().m_82554_(new Vec3(60.5, 70, 40.5)) < 1.0, "back where they knelt");
		assertFalse(Initiation.of(wright).isInMind());
	}

	@Test
	void aWrongAnswerKeepsTheDoorAndTheRiddlePending() {
		BlockPos room = enterMind(64);
		ServerPlayer wright = Wrights.player();
		ServerLevel mind = (ServerLevel) wright.m_9236_();
		String riddle = askDoor(room);
		Play.run(riddle.equals("ink") ? "quill" : "ink");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.riddle.wrong")));
		assertTrue(mind.m_8055_(room.m_7918_(6, 64, 12)).m_60713_(ModBlocks.RIDDLE_DOOR.get()), "the door stays");
		assertEquals(riddle, askDoor(room), "the same riddle is asked again");
		MindSpace.leave(wright);
	}
}
