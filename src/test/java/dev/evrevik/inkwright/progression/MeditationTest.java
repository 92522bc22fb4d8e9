/*
 * Checks the meditation mat through a live game. An uninitiated player uses a placed mat, is
 * seated on a MatSeatEntity, and after Meditation.WAIT_TICKS is initiated and sent to the Truth.
 * From there, crouch-using their own Truth entity returns them beside the mat. Other tests show
 * the mat refusing a sitting at Y 63 or while the player already rides something. They also show a
 * sitting ending without initiation when the sitter is hurt or the mat is replaced by air.
 */
package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.entity.TruthEntity;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.meditation.MatSeatEntity;
import dev.evrevik.inkwright.common.meditation.Meditation;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.toll.TruthSpace;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The meditation mat: a minute's sitting initiates and sends the wright to the Truth; the rules that refuse a sitting. */
class MeditationTest {

	@Test
	void aMinuteOnTheMatInitiatesAndVisitsTheTruth() {
		ServerPlayer wright = Wrights.home(40.5, 70, 40.5);
		Wrights.initiated(false);
		ServerLevel world = Wrights.overworld();
		BlockPos mat = new BlockPos(40, 70, 40);
		// Sets the mat's default state at the mat position.
		world.m_46597_(mat, ModBlocks.MEDITATION_MAT.get().m_49966_());

		Wrights.use(world, mat);
		assertInstanceOf(MatSeatEntity.class, wright.m_20202_(), "seated on the mat");
		// Two ticks past the wait give the sitting time to finish.
		Play.game().tick(Meditation.WAIT_TICKS + 2);

		assertTrue(Initiation.of(wright).isInitiated());
		assertTrue(TruthSpace.isTruth(wright.m_9236_()), "in the Truth: " + wright.m_9236_().m_46472_());
		assertTrue(TruthSpace.isMeditationVisit(wright));
		List<String> said = Play.messages();
		// Messages are matched by the prefix of their translation key, and the full list goes into
		// the failure text.
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.initiation.taken")), said.toString());
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.truth.meditation_arrived")), said.toString());

		// Using one's own Truth crouching leaves the visit early, back to the mat.
		TruthEntity truth = wright.m_9236_().m_6443_(TruthEntity.class, new AABB(wright.m_20183_()).m_82400_(40),
				t -> t.isFor(wright.m_20148_())).get(0);
		// Crouching is on only around the use of the player's own Truth, found within 40 blocks,
		// and cleared after so later steps see a standing player.
		wright.m_20260_(true);
		truth.m_6071_(wright, InteractionHand.MAIN_HAND);
		wright.m_20260_(false);
		// The player comes back to the same overworld the mat stands in.
		assertEquals(world, wright.m_9236_());
		// Back at the mat means within 2 blocks of the mat block's centre, (40.5, 70.5, 40.5).
		assertTrue(wright.m_20182_().m_82554_(mat.m_252807_()) < 2.0, "back at the mat: " + wright.m_20182_());
	}

	@Test
	void theMatRefusesASittingBelowY64OrWhileRiding() {
		// Y 63 is one below the lowest height that takes a sitting.
		ServerPlayer wright = Wrights.home(44.5, 63, 40.5);
		Wrights.initiated(false);
		ServerLevel world = Wrights.overworld();
		BlockPos low = new BlockPos(44, 63, 40);
		world.m_46597_(low, ModBlocks.MEDITATION_MAT.get().m_49966_());
		Wrights.use(world, low);
		assertNull(wright.m_20202_(), "no seat below Y 64");
		assertFalse(Meditation.isSitting(wright));
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.mat.too_low")));

		// Moves the player up to Y 70 for the riding case, so height is not what refuses it.
		Wrights.home(46.5, 70, 40.5);
		BlockPos high = new BlockPos(46, 70, 40);
		world.m_46597_(high, ModBlocks.MEDITATION_MAT.get().m_49966_());
		// Any mount will do; here another mat's seat.
		MatSeatEntity mount = new MatSeatEntity(ModEntities.MAT_SEAT.get(), world);
		mount.m_6027_(46.5, 71, 40.5);
		world.m_7967_(mount);
		// Forced riding answers true once the player is mounted on the spare seat.
		assertTrue(wright.m_7998_(mount, true));
		Wrights.use(world, high);
		assertFalse(Meditation.isSitting(wright), "no sitting while riding");
		// The mat use must not take the player off the mount they already ride.
		assertEquals(mount, wright.m_20202_());
		// Dismounts and discards the spare seat so neither stays in the world.
		wright.m_8127_();
		mount.m_146870_();
	}

	@Test
	void aSittingEndsWhenTheSitterIsStruckOrTheMatIsTaken() {
		ServerPlayer wright = Wrights.home(50.5, 70, 40.5);
		Wrights.initiated(false);
		ServerLevel world = Wrights.overworld();
		BlockPos mat = new BlockPos(50, 70, 40);
		world.m_46597_(mat, ModBlocks.MEDITATION_MAT.get().m_49966_());
		Wrights.use(world, mat);
		// Twenty ticks in, well short of the wait, the sitter takes one point of generic damage.
		Play.game().tick(20);
		wright.m_6469_(world.m_269111_().m_269264_(), 1.0F);
		assertFalse(Meditation.isSitting(wright));
		assertNull(wright.m_20202_(), "struck, the sitter stands");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.meditation.struck")));

		// Puts the player back by the mat for a second sitting; the mat block is still in place.
		Wrights.home(50.5, 70, 40.5);
		Wrights.use(world, mat);
		// Setting air where the mat stood takes it away mid-sitting; two ticks let the sitting
		// notice it is gone.
		world.m_46597_(mat, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
		Play.game().tick(2);
		assertFalse(Meditation.isSitting(wright));
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.meditation.mat_gone")));
		// The player started uninitiated, so only a finished sitting could have changed that.
		assertFalse(Initiation.of(wright).isInitiated(), "no initiation from a broken sitting");
		// Restores full health after the damage taken above.
		wright.m_21153_(wright.m_21233_());
	}
}
