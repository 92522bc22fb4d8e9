/*
 * Tests joining a school and travelling to its campus. An envoy summoned by command opens a
 * charter screen, and signing through CampusNetwork enrols the wright only when the signature has
 * ink; it also puts the briefcase in the pack. A briefcase used on a stone floor sets down a case
 * that stands a doorway after OPEN_TICKS. Stepping into the doorway moves the wright to the
 * school's campus dimension, and the leave command returns it beside the case. The last test
 * checks how the commands answer unknown schools and missing arguments.
 */
package dev.evrevik.inkwright.progression;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.screen.CharterScreen;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.student.CampusAccessContent;
import dev.evrevik.inkwright.common.student.CampusBriefcaseItem;
import dev.evrevik.inkwright.common.student.CampusNetwork;
import dev.evrevik.inkwright.common.student.CampusTravel;
import dev.evrevik.inkwright.common.student.CollegeCaseBlock;
import dev.evrevik.inkwright.common.student.CollegeCharter;
import dev.evrevik.inkwright.common.student.CollegeStudentEntity;
import dev.evrevik.inkwright.common.student.Signature;
import dev.evrevik.inkwright.common.student.StudentRole;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The college: an envoy's charter signed into a school and its briefcase; the case set down and walked through to the campus and back. */
class CollegeTest {
	/** A signature with enough ink: one long stroke. */
	private static final Signature SIGNED = Signature.of(List.of(new int[] {10, 30, 200, 30}));

	/**
	 * An empty membership tag leaves the wright with no school; the first test relies on this
	 * before and after signing.
	 */
	private static void noSchool(ServerPlayer wright) {
		wright.getCapability(School.MEMBERSHIP).orElseThrow(IllegalStateException::new).load(new CompoundTag());
	}

	@Test
	void anEnvoysCharterSignedEnrolsAndIssuesTheBriefcase() {
		ServerPlayer wright = Wrights.home(300.5, 70, 100.5);
		noSchool(wright);
		wright.m_150109_().m_6211_();
		Play.run("/inkwright campus envoy verdant");
		// Picks the first representative within 4 blocks, and get(0) fails the test if the command
		// spawned none.
		CollegeStudentEntity envoy = wright.m_9236_().m_6443_(CollegeStudentEntity.class, new AABB(wright.m_20183_()).m_82400_(4),
				CollegeStudentEntity::isRepresentative).get(0);
		assertEquals(StudentRole.VERDANT, envoy.role());

		envoy.m_6096_(wright, InteractionHand.MAIN_HAND);
		// One tick lets the client open the charter screen, which is closed again straight after
		// the check.
		Play.game().tick(1);
		assertInstanceOf(CharterScreen.class, Play.game().client.f_91080_, "the envoy hands over its charter");
		Play.game().client.m_91152_(null);

		// Signature.EMPTY is refused, so School.of stays null.
		CampusNetwork.sign(envoy.m_19879_(), StudentRole.VERDANT.ordinal(), Signature.EMPTY);
		assertEquals(null, School.of(wright), "an unsigned charter enrols nobody");
		// SIGNED enrols the wright in the Verdant Hand and gives the briefcase for that role.
		CampusNetwork.sign(envoy.m_19879_(), StudentRole.VERDANT.ordinal(), SIGNED);
		assertEquals(School.VERDANT_HAND, School.of(wright));
		assertTrue(CollegeCharter.carries(wright, StudentRole.VERDANT), "the briefcase is in the pack");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("charter.inkwright.joined")));
		envoy.m_146870_();
		noSchool(wright);
		wright.m_150109_().m_6211_();
	}

	@Test
	void aCaseSetDownOpensADoorwayToTheCampusAndLeaveReturns() {
		ServerPlayer wright = Wrights.home(320.5, 70, 100.5);
		wright.m_150109_().m_6211_();
		Play.run("/inkwright campus case quiet");
		ItemStack briefcase = wright.m_150109_().f_35974_.stream().filter(s -> s.m_41720_() instanceof CampusBriefcaseItem).findFirst().orElseThrow();
		// The case command's briefcase is bound to the wright's UUID.
		assertEquals(wright.m_20148_(), CampusBriefcaseItem.owner(briefcase));

		ServerLevel world = Wrights.overworld();
		BlockPos floor = new BlockPos(320, 69, 102);
		// A stone block at y 69 gives the briefcase a top face to be used on.
		world.m_46597_(floor, net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());
		wright.m_21008_(InteractionHand.MAIN_HAND, briefcase);
		briefcase.m_41661_(new UseOnContext(wright, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(floor).m_82520_(0, 0.5, 0), Direction.UP, floor, false)));
		// The case stands one above the floor at y 70; once opened, its doorway stands one above
		// that at y 71.
		BlockPos at = floor.m_7494_();
		assertInstanceOf(CollegeCaseBlock.class, world.m_8055_(at).m_60734_(), "the case stands");
		// The two ticks past OPEN_TICKS let the opening finish before the doorway is checked.
		Play.game().tick(CollegeCaseBlock.OPEN_TICKS + 2);
		BlockPos door = at.m_7494_();
		assertTrue(world.m_8055_(door).m_60713_(CampusAccessContent.DOORWAY.get()), "the opened case stands its doorway");

		// Stepping into the doorway's column takes the player to the campus.
		wright.m_6021_(at.m_123341_() + 0.5, door.m_123342_(), at.m_123343_() + 0.5);
		world.m_8055_(door).m_60734_().m_7892_(world.m_8055_(door), world, door, wright);
		assertEquals(CampusTravel.dimension(StudentRole.QUIET), wright.m_9236_().m_46472_());

		Play.run("/inkwright campus leave");
		assertEquals(world, wright.m_9236_());
		// Being within 3 blocks of the case's centre counts as back at the case.
		assertTrue(wright.m_20182_().m_82554_(Vec3.m_82539_(at)) < 3.0, "back at the case: " + wright.m_20182_());
		// The case block is replaced so the spot is clear again.
		world.m_46597_(at, net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
	}

	@Test
	void campusAndStudentCommandsRefuseUnknownSchoolsAndMissingArguments() {
		ServerPlayer wright = Wrights.home(340.5, 70, 100.5);
		wright.m_150109_().m_6211_();
		// Refused commands return text starting with "!" followed by the message key.
		assertTrue(Play.run("/inkwright student summon nosuch").startsWith("! student.inkwright.command.unknown"));
		Play.run("/inkwright campus case nosuch");
		// The pack was cleared at the start, so every slot staying empty shows no case was given
		// for an unknown school.
		assertTrue(wright.m_150109_().f_35974_.stream().allMatch(ItemStack::m_41619_), "no case for an unknown school");
		assertTrue(Play.run("/inkwright campus envoy").startsWith("!"), "the school argument is required");
		assertTrue(Play.run("/inkwright student professor").startsWith("!"));
		Play.run("/inkwright campus leave");
		assertEquals(Wrights.overworld(), wright.m_9236_(), "leave does nothing outside a campus");
		// None of the refused commands left a student within 6 blocks.
		assertTrue(wright.m_9236_().m_6443_(CollegeStudentEntity.class, new AABB(wright.m_20183_()).m_82400_(6), e -> true).isEmpty());
	}
}
