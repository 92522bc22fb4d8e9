/*
 * Tests the school side of the college through network calls, a posted event and commands, with
 * Play collecting the message keys. fresh gives a wright at its own x with no quests, an empty
 * pack and, if asked, a school; summoned runs a command and picks the first matching student near
 * the wright. The tests follow a classmate's quest from assigned to observed to complete, and
 * check that the academy enrols only after that quest. They also check that canon desks price,
 * limit and rank their figures by the academy act, and that quest marks reach the client.
 */
package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.quest.ClientQuestMarks;
import dev.evrevik.inkwright.client.screen.CanonDeskScreen;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.student.AcademyNetwork;
import dev.evrevik.inkwright.common.student.CanonDeskBlock;
import dev.evrevik.inkwright.common.student.CanonDesks;
import dev.evrevik.inkwright.common.student.CanonNetwork;
import dev.evrevik.inkwright.common.student.CollegeStudentEntity;
import dev.evrevik.inkwright.common.student.QuestMarks;
import dev.evrevik.inkwright.common.student.StudentNetwork;
import dev.evrevik.inkwright.common.student.StudentQuestLog;
import dev.evrevik.inkwright.common.student.StudentRole;

import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.junit.jupiter.api.Test;

/** The college's studies: a classmate's quest, the academy's enrolment and schedule, a canon desk, and the quest marks. */
class CollegeStudiesTest {

	/** A fresh student: no school, no quests, an empty pack, at the given spot. */
	private static ServerPlayer fresh(double x, School school) {
		// The x values used by the tests lie at least 10 blocks apart, and summoned searches only
		// 4 blocks out, so one test's students are never picked by another.
		ServerPlayer wright = Wrights.home(x, 70, 140.5);
		// Membership is loaded empty before any join, so a school set by an earlier run does not
		// remain.
		wright.getCapability(School.MEMBERSHIP).orElseThrow(IllegalStateException::new).load(new CompoundTag());
		if (school != null) wright.getCapability(School.MEMBERSHIP).orElseThrow(IllegalStateException::new).join(school);
		StudentQuestLog.of(wright).load(new CompoundTag());
		wright.m_150109_().m_6211_();
		return wright;
	}

	private static CollegeStudentEntity summoned(ServerPlayer wright, String command, java.util.function.Predicate<CollegeStudentEntity> which) {
		Play.run(command);
		// get(0) throws when the command made no matching student within 4 blocks, which fails the
		// test at this point.
		return wright.m_9236_().m_6443_(CollegeStudentEntity.class, new AABB(wright.m_20183_()).m_82400_(4), which).get(0);
	}

	@Test
	void aClassmatesQuestIsTakenObservedAndCompleted() {
		ServerPlayer wright = fresh(400.5, null);
		CollegeStudentEntity student = summoned(wright, "/inkwright student summon ashfall", s -> !s.isProfessor() && !s.isRepresentative());
		student.m_6096_(wright, InteractionHand.MAIN_HAND);
		// The interaction comes first; choosing option 0 then takes the quest.
		StudentNetwork.choose(student.m_19879_(), 0);
		StudentQuestLog log = StudentQuestLog.of(wright);
		assertEquals(StudentQuestLog.ASSIGNED, log.stage(StudentRole.ASHFALL));

		// Using the school's exercise block near the classmate is the observation.
		ServerLevel world = Wrights.overworld();
		// The block is 1.5 to 2.5 blocks from the wright at 400.5, 140.5, close to the classmate
		// summoned beside it.
		BlockPos exercise = new BlockPos(402, 70, 138);
		world.m_46597_(exercise, StudentRole.ASHFALL.exerciseBlock().m_49966_());
		// The right-click is posted on the Forge event bus, where the quest log picks it up as the
		// observation.
		MinecraftForge.EVENT_BUS.post(new PlayerInteractEvent.RightClickBlock(wright, InteractionHand.MAIN_HAND, exercise,
				new BlockHitResult(Vec3.m_82512_(exercise), Direction.UP, exercise, false)));
		assertEquals(StudentQuestLog.OBSERVED, log.stage(StudentRole.ASHFALL));

		// Option 1, once the quest is observed, hands it in.
		StudentNetwork.choose(student.m_19879_(), 1);
		assertEquals(StudentQuestLog.COMPLETE, log.stage(StudentRole.ASHFALL));
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("student.inkwright.quest.completed")));
		Play.run("/inkwright student journal");
		// The journal's line for the quest must carry status.3.
		assertTrue(Play.messages().stream().anyMatch(m -> m.contains("student.inkwright.status.3")));
		student.m_146870_();
	}

	@Test
	void theAcademyEnrolsOnlyAfterTheIntroductionAndSchedulesTheFirstClass() {
		ServerPlayer wright = fresh(410.5, School.ASHFALL_COMPACT);
		// A fixed day-time value is set on the overworld before the schedule is read.
		Wrights.overworld().m_8615_(1000L);
		CollegeStudentEntity professor = summoned(wright, "/inkwright student professor ashfall", CollegeStudentEntity::isProfessor);
		StudentQuestLog log = StudentQuestLog.of(wright);
		// Enrolment is asked for before the classmate quest is done, so the act stays 0 and the
		// professor points to the introduction.
		AcademyNetwork.choose(professor.m_19879_(), 0, 0);
		assertEquals(0, log.academy().act(StudentRole.ASHFALL), "no enrolment before the classmate's quest");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("academy.inkwright.introduction_first")));

		// The three stages are stepped in order so the log reaches complete, which the professor
		// checks before enrolling.
		log.begin(StudentRole.ASHFALL);
		log.observe(StudentRole.ASHFALL);
		log.complete(StudentRole.ASHFALL);
		AcademyNetwork.choose(professor.m_19879_(), 0, 0);
		assertEquals(1, log.academy().act(StudentRole.ASHFALL));
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("academy.inkwright.enrolled")));
		Play.run("/inkwright student schedule");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("academy.inkwright.next_class")));
		Play.run("/inkwright student transcript");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("academy.inkwright.transcript_school")));
		professor.m_146870_();
	}

	@Test
	void aCanonDeskCopiesOneShelvedFigureADayForItsPrice() {
		ServerPlayer wright = fresh(420.5, School.ASHFALL_COMPACT);
		ServerLevel world = Wrights.overworld();
		BlockPos desk = new BlockPos(421, 70, 141);
		world.m_46597_(desk, CanonDeskBlock.state(StudentRole.ASHFALL, 0, Direction.NORTH));
		// Copies of each price stack go into the pack, rather than the stacks CanonDesks returned.
		for (ItemStack cost : CanonDesks.price(wright, StudentRole.ASHFALL, 0)) wright.m_150109_().m_36054_(cost.m_41777_());
		Wrights.use(world, desk);
		// A graduate of Ashfall reaches the desk's highest shelf.
		CompoundTag graduate = new CompoundTag();
		CompoundTag ashfall = new CompoundTag();
		// Act 6 is stored under the ashfall key, the same layout the next test uses for acts 5, 3
		// and 0.
		ashfall.m_128405_("Act", 6);
		graduate.m_128365_("ashfall", ashfall);
		StudentQuestLog.of(wright).academy().load(graduate);
		// orElseThrow fails the test if the graduate is offered no open listing.
		CanonDesks.Listing open = CanonDesks.listings(wright, StudentRole.ASHFALL, 0).stream()
				.filter(l -> l.state() == CanonDesks.OPEN).findFirst().orElseThrow();

		CanonNetwork.take(desk, open.id());
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("desk.inkwright.copied")));
		List<ItemStack> held = wright.m_150109_().f_35974_.stream().filter(s -> !s.m_41619_()).toList();
		// The price stacks are gone and one book has arrived, so exactly one non-empty stack
		// remains.
		assertEquals(1, held.size(), "the price is paid and a book given: " + held);

		// A second take of the same figure on the same day is refused with the claimed message.
		CanonNetwork.take(desk, open.id());
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("desk.inkwright.claimed")), "one take a day");
		// A Verdant desk one block up refuses the Ashfall member with members_only.
		world.m_46597_(desk.m_7494_(), CanonDeskBlock.state(StudentRole.VERDANT, 0, Direction.NORTH));
		Wrights.use(world, desk.m_7494_());
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("desk.inkwright.members_only")));
		wright.m_150109_().m_6211_();
	}

	@Test
	void aCanonDeskOffersAStudentNotYetGraduatedAFigureOfEachShelfBelowTheTop() {
		ServerPlayer wright = fresh(440.5, School.ASHFALL_COMPACT);
		ServerLevel world = Wrights.overworld();
		BlockPos desk = new BlockPos(441, 70, 141);
		world.m_46597_(desk, CanonDeskBlock.state(StudentRole.ASHFALL, 1, Direction.NORTH));
		for (int act : new int[] {5, 3, 0}) {   // shelves 3, 2 and 1
			CompoundTag acts = new CompoundTag();
			CompoundTag ashfall = new CompoundTag();
			ashfall.m_128405_("Act", act);
			acts.m_128365_("ashfall", ashfall);
			StudentQuestLog.of(wright).academy().load(acts);
			// For each act, shelf is whatever CanonDesks computes, and at least one open listing
			// must carry that rank.
			int shelf = CanonDesks.shelf(wright, StudentRole.ASHFALL);
			assertTrue(CanonDesks.listings(wright, StudentRole.ASHFALL, 1).stream()
					.anyMatch(l -> l.state() == CanonDesks.OPEN && CanonDesks.rank(l.id()) == shelf), "shelf " + shelf + " has a figure of its own");
		}

		// The loop ends with act 0, shelf 1, so the pack now holds the price for that state.
		for (ItemStack cost : CanonDesks.price(wright, StudentRole.ASHFALL, 1)) wright.m_150109_().m_36054_(cost.m_41777_());
		Wrights.use(world, desk);
		// One tick lets the client open the desk screen.
		Play.game().tick(1);
		CanonDeskScreen screen = (CanonDeskScreen) Play.game().client.f_91080_;
		// Takes the first widget whose f_93623_ is set; the click lands 2 pixels inside its
		// corner.
		AbstractWidget open = screen.children().stream().filter(w -> w instanceof AbstractWidget b && b.f_93623_)
				.map(w -> (AbstractWidget) w).findFirst().orElseThrow();
		assertTrue(screen.m_6375_(open.m_252754_() + 2, open.m_252907_() + 2, 0), "a first-shelf figure takes the click");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("desk.inkwright.copied")));
		// The screen is closed and the pack cleared, so nothing is left open or held.
		Play.game().client.m_91152_(null);
		wright.m_150109_().m_6211_();
	}

	@Test
	void questMarksReachTheClientPointingTheSchoollessAtAnEnvoy() {
		ServerPlayer wright = fresh(430.5, null);
		// After the sync and one tick the client holds the marks. A wright with no school gets an
		// envoy as its main mark.
		QuestMarks.sync(wright, true);
		Play.game().tick(1);
		QuestMarks.Mark main = ClientQuestMarks.main();
		assertNotNull(main, "the client holds a main mark");
		assertEquals(QuestMarks.ENVOY, main.kind());
		assertFalse(ClientQuestMarks.all().isEmpty());
	}
}
