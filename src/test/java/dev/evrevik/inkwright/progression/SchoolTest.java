/*
 * Checks that kneeling, a crouching use, at a great wrightstone joins the school of the seat
 * structure around it. A helper builds what world generation would leave: it looks up a seat
 * structure in the registry, builds a StructureStart from its pieces at the origin it gives for a
 * chunk, records that start on the chunk and sets the stone at the origin. The tests then show a
 * join answering CONSUME. Refusals answer FAIL for an uninitiated player, for a stone with no seat
 * around it and for a player who already has a school.
 */
package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.world.seat.SeatStructure;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

import org.junit.jupiter.api.Test;

/** Schools: an initiate kneeling at a great wrightstone inside a house's seat joins that house's school. */
class SchoolTest {

	/**
	 * A great wrightstone inside a start of the given seat structure in the chunk of near, as world generation would leave
	 * it; the stone stands at the corner of the seat's first piece. Answers the stone's position.
	 */
	private static BlockPos stoneInSeat(String seat, BlockPos near) {
		ServerLevel world = Wrights.overworld();
		// Looks the seat up by the key inkwright:<seat>; the cast to SeatStructure below fails for
		// any other kind of structure.
		Structure structure = world.m_9598_().m_175515_(Registries.f_256944_)
				.m_6246_(ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("inkwright", seat)));
		SeatStructure house = (SeatStructure) structure;
		ChunkPos chunk = new ChunkPos(near);
		// The origin comes from the chunk of near and near's y, and the stone goes there.
		BlockPos origin = house.origin(chunk, near.m_123342_());
		StructureStart start = new StructureStart(structure, chunk,
				java.util.List.copyOf(house.pieces(Play.game().server.m_236738_(), origin)));
		((LevelChunk) world.m_46745_(origin)).setStartForStructure(structure, start);
		world.m_46597_(origin, ModBlocks.GREAT_WRIGHTSTONE.get().m_49966_());
		return origin;
	}

	private static InteractionResult kneelAt(BlockPos stone) {
		// Crouching is on only for the use and turned off after, so the player does not stay
		// crouched into later steps.
		Wrights.player().m_20260_(true);
		InteractionResult result = Wrights.use(Wrights.overworld(), stone);
		Wrights.player().m_20260_(false);
		return result;
	}

	private static void leaveSchool(ServerPlayer wright) {
		// Loading an empty tag into the membership leaves the player in no school, as the null
		// checks in the second test show.
		wright.getCapability(School.MEMBERSHIP).orElseThrow(IllegalStateException::new).load(new CompoundTag());
	}

	@Test
	void kneelingAtAGreatWrightstoneInASeatJoinsItsSchool() {
		ServerPlayer wright = Wrights.home(200.5, 71, 200.5);
		Wrights.initiated(true);
		// Starts from no school, since a member is refused a new one.
		leaveSchool(wright);
		BlockPos stone = stoneInSeat("seat_quiet", new BlockPos(200, 70, 200));
		assertEquals(InteractionResult.CONSUME, kneelAt(stone));
		assertEquals(School.QUIET_TABLE, School.of(wright));
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.school.joined")));
		leaveSchool(wright);
	}

	@Test
	void aSchoolIsRefusedToTheUninitiatedOutsideAHouseAndToAMember() {
		ServerPlayer wright = Wrights.home(232.5, 71, 200.5);
		leaveSchool(wright);
		BlockPos house = stoneInSeat("seat_ashfall", new BlockPos(232, 70, 200));
		Wrights.initiated(false);
		assertEquals(InteractionResult.FAIL, kneelAt(house));
		assertNull(School.of(wright));

		Wrights.initiated(true);
		// No structure start is recorded around x 300, so this stone stands outside any house.
		BlockPos field = new BlockPos(300, 70, 300);
		Wrights.overworld().m_46597_(field, ModBlocks.GREAT_WRIGHTSTONE.get().m_49966_());
		// Called once with its answer ignored, so the prefix check below reads only the call after
		// the kneel.
		Play.messages();
		assertEquals(InteractionResult.FAIL, kneelAt(field));
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.school.not_a_house")));
		assertNull(School.of(wright));

		kneelAt(house);
		assertEquals(School.ASHFALL_COMPACT, School.of(wright));
		// A third seat 32 blocks east, in another chunk, shows that an ASHFALL_COMPACT member is
		// refused a second school.
		BlockPos other = stoneInSeat("seat_verdant", new BlockPos(264, 70, 200));
		assertEquals(InteractionResult.FAIL, kneelAt(other));
		assertEquals(School.ASHFALL_COMPACT, School.of(wright), "a member cannot change school");
		// Leaves the school so the player ends in no school.
		leaveSchool(wright);
	}
}
