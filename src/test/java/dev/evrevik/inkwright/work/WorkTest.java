/*
 * Tests standing works and sealed forms. A cast over an anchor stone begins a consecration that
 * yields a work once Consecration.TICKS pass. Tallow in the off hand burns the consecration of a
 * wright who strays past the tether. A weft vessel sealed near a consecrated work pays a later
 * drawn cast. Consecration refuses a missing core, missing ink and a verb the frame's grade cannot
 * bear. Two tests call Law.forVerb and WorkPattern grading directly, with frames laid at the
 * anchor by Wright.buildWork.
 */
package dev.evrevik.inkwright.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.glyph.Verb;
import dev.evrevik.inkwright.common.item.SealedFormItem;
import dev.evrevik.inkwright.common.network.CastStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.registry.MaterialItems;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.strain.Strain;
import dev.evrevik.inkwright.common.work.Consecration;
import dev.evrevik.inkwright.common.work.Law;
import dev.evrevik.inkwright.common.work.StandingWork;
import dev.evrevik.inkwright.common.work.StandingWorks;
import dev.evrevik.inkwright.common.work.WorkPattern;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Standing works at an anchor stone, and the sealed forms that carry weft sealed beside one. */
class WorkTest {

	@AfterEach
	void tidy() {
		Wright.tidy();
	}

	@Test
	void aDrawnCastOverAnAnchorStoneConsecratesAStandingWork() {
		ServerPlayer player = Wright.ready(200, 0, ModSpells.STILL_WATER);
		ServerLevel level = player.m_284548_();
		BlockPos anchor = new BlockPos(200, 63, 0);
		// The cast's verb and the grade of the frame built here together pick the law, as the
		// Law.forVerb test spells out.
		Wright.buildWork(level, anchor, WorkPattern.Grade.LESSER);
		player.m_150109_().m_36054_(new ItemStack(ModItems.CHALK_INK.get(), 32));
		// Weft is raised to 400 of 400 so the consecration's cost does not stop it.
		Wright.weft(player).set(400f, 400f);

		Play.run("/cast still_water");
		assertTrue(Play.messages().contains("message.inkwright.work.begun [work.inkwright.quiet_vault]"),
				"the binding verb on a lesser frame begins a Quiet Vault");
		// Ticking 40 beyond Consecration.TICKS gives the ceremony its full length plus a margin
		// before the work is looked up.
		Play.game().tick(Consecration.TICKS + 40);

		StandingWork work = StandingWorks.of(level).at(anchor);
		assertNotNull(work, "the work stands: " + Play.messages());
		assertEquals(Law.QUIET_VAULT, work.law());
	}

	@Test
	void tallowHeldPastItsGraceBurnsAStrayingWrightsConsecrationOnce() {
		ServerPlayer player = Wright.ready(200, 80, ModSpells.STILL_WATER);
		ServerLevel level = player.m_284548_();
		BlockPos anchor = new BlockPos(200, 63, 80);
		Wright.buildWork(level, anchor, WorkPattern.Grade.LESSER);
		player.m_150109_().m_36054_(new ItemStack(ModItems.CHALK_INK.get(), 32));
		player.m_21008_(InteractionHand.OFF_HAND, new ItemStack(MaterialItems.TALLOW.get()));
		Wright.weft(player).set(400f, 400f);

		Play.run("/cast still_water");
		assertTrue(Play.messages().contains("message.inkwright.work.begun [work.inkwright.quiet_vault]"));
		// Beyond the tether for longer than the tallow's grace.
		player.m_6021_(220.5, 64.0, 80.5);
		// 120 ticks at x 220.5, 20 blocks along x from the anchor, is taken as longer than the
		// tallow's grace.
		Play.game().tick(120);

		List<String> said = Play.messages();
		// Exactly one burned message is required, so a second burn on a later tick would fail.
		assertEquals(1, said.stream().filter("message.inkwright.tallow.burned"::equals).count(), said.toString());
		// The tether message must not appear as well: a working ended by the tallow is not ended a
		// second time by the tether.
		assertFalse(said.contains("message.inkwright.ceremony.tether"), "the burnt working is not broken twice: " + said);
		assertNull(StandingWorks.of(level).at(anchor), "no work was consecrated");
		// Strain is reset by loading an empty tag, so what this test put into it does not carry
		// over to later tests.
		player.getCapability(Strain.STRAIN).ifPresent(s -> s.load(new CompoundTag()));
	}

	@Test
	void aVesselSealedNearAWorkPaysADrawnCastInsteadOfWeft() {
		ServerPlayer player = Wright.ready(240, 0, ModSpells.SLICE);
		ServerLevel level = player.m_284548_();
		BlockPos anchor = new BlockPos(230, 63, 0);
		Wright.buildWork(level, anchor, WorkPattern.Grade.LESSER);
		// The work is consecrated directly with NINEFOLD_FRAME, skipping the ceremony, so this
		// test checks only the sealing.
		StandingWorks.of(level).consecrate(level, player, anchor, Law.NINEFOLD_FRAME);
		// The slate sits 11 blocks along x from the anchor, which the test treats as near the
		// work.
		BlockPos slate = new BlockPos(241, 63, 0);
		level.m_46597_(slate, ModBlocks.SCRATCH_SLATE.get().m_49966_());
		ItemStack vessel = new ItemStack(ModItems.WEFT_VESSEL.get());
		player.m_21008_(InteractionHand.MAIN_HAND, vessel);

		vessel.m_41720_().m_6225_(new UseOnContext(player, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(slate), Direction.UP, slate, false)));
		ItemStack form = player.m_21205_();
		assertTrue(form.m_41720_() instanceof SealedFormItem, "the vessel is sealed: " + Play.messages());
		// Worked numbers: the vessel takes 80 weft and leaves the wright at 20, so the wright
		// started with 100.
		assertEquals(80f, SealedFormItem.stored(form), 0.01f);
		assertEquals(20f, Wright.weft(player).current(), 0.01f, "the sealed weft left the wright");

		// The form moves to the off hand and a stylus with ink goes to the main hand, so the drawn
		// cast is made while the form is held.
		player.m_21008_(InteractionHand.OFF_HAND, form);
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_STYLUS.get()));
		player.m_150109_().m_36054_(new ItemStack(ModItems.CHALK_INK.get(), 4));
		InkwrightNetwork.sendToServer(new CastStrokesPacket(ModSpells.SLICE.sigil(), List.of(), List.of()));

		assertTrue(SealedFormItem.stored(player.m_21206_()) < 80f, "the form paid: " + Play.messages());
		// The wright's weft must stay at 20 within 0.5, so the cast's cost came from the form.
		assertEquals(20f, Wright.weft(player).current(), 0.5f, "the wright's own weft was not drawn");
	}

	@Test
	void consecrationRefusesAMissingCoreNoInkAndAVerbTheFrameCannotBear() {
		ServerPlayer player = Wright.ready(260, 0, ModSpells.SLICE);
		ServerLevel level = player.m_284548_();
		BlockPos anchor = new BlockPos(260, 63, 0);
		Wright.buildWork(level, anchor, WorkPattern.Grade.LESSER);
		// The block below the anchor is replaced so that the core check fails first.
		level.m_46597_(anchor.m_7495_(), net.minecraft.world.level.block.Blocks.f_50069_.m_49966_());

		Play.run("/cast slice");
		// Order traced: with no core the cast reports no_core; once a great wrightstone sits under
		// the anchor, the command cast gets past the frame and reports no_ink, since no ink was
		// given yet.
		assertTrue(Play.messages().contains("message.inkwright.work.no_core"), "the frame is read first");
		level.m_46597_(anchor.m_7495_(), ModBlocks.GREAT_WRIGHTSTONE.get().m_49966_());
		Play.run("/cast slice");
		assertTrue(Play.messages().contains("message.inkwright.no_ink"), "then the ink");
		player.m_21008_(InteractionHand.MAIN_HAND, new ItemStack(ModItems.CHALK_STYLUS.get()));
		player.m_150109_().m_36054_(new ItemStack(ModItems.CHALK_INK.get(), 4));
		// The practice count is read before the drawn cast, so any count a refused consecration
		// added would show as a difference.
		Mastery mastery = player.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new);
		int practised = mastery.castsOf(ModSpells.SLICE.id());
		InkwrightNetwork.sendToServer(new CastStrokesPacket(ModSpells.SLICE.sigil(), List.of(), List.of()));
		List<String> said = Play.messages();
		// Drawing SLICE over a lesser frame is refused as wrong_frame, in line with Law.forVerb
		// giving null for sever on a lesser grade.
		assertTrue(said.contains("message.inkwright.work.wrong_frame"), "severing tells a greater law only: " + said);
		assertTrue(said.contains("message.inkwright.ceremony.held") && !said.contains("message.inkwright.ceremony.begun"),
				"a refused consecration is not reported begun: " + said);
		assertEquals(practised, mastery.castsOf(ModSpells.SLICE.id()), "nor counted as practice");
		assertNull(StandingWorks.of(level).at(anchor), "no work was begun");
	}

	@Test
	void theLawAVerbTellsDependsOnTheFramesGrade() {
		// Play.game() is called for its effect alone, so the game is ready before the glyphs are
		// fetched from the registry.
		Play.game();
		Verb bind = (Verb) ModGlyphs.VERB_BIND.get();
		Verb sever = (Verb) ModGlyphs.VERB_SEVER.get();
		Verb kindle = (Verb) ModGlyphs.VERB_KINDLE.get();
		// Traced cases: bind gives QUIET_VAULT on a lesser frame and LOOM on a greater one; sever
		// gives nothing on a lesser frame and UNWRITTEN_FRAME on a greater one; kindle's law still
		// holds on a greater frame; a null verb gives null.
		assertEquals(Law.QUIET_VAULT, Law.forVerb(bind, WorkPattern.Grade.LESSER));
		assertEquals(Law.LOOM, Law.forVerb(bind, WorkPattern.Grade.GREATER));
		assertNull(Law.forVerb(sever, WorkPattern.Grade.LESSER), "a greater law is out of a lesser frame's reach");
		assertEquals(Law.UNWRITTEN_FRAME, Law.forVerb(sever, WorkPattern.Grade.GREATER));
		assertEquals(Law.ASHFALL_ENGINE, Law.forVerb(kindle, WorkPattern.Grade.GREATER), "lesser laws stand on a greater frame");
		assertNull(Law.forVerb(null, WorkPattern.Grade.GREATER));
	}

	@Test
	void aFrameIsGradedFromItsOuterRingAndAFaultNamesTheInnermostMiss() {
		ServerLevel level = Play.game().server.m_129783_();
		BlockPos anchor = new BlockPos(300, 63, 0);
		Wright.buildWork(level, anchor, WorkPattern.Grade.GREATER);
		assertEquals(WorkPattern.Grade.GREATER, WorkPattern.gradeAt(level, anchor));
		// Clearing the block 6 along x from the anchor breaks the outer ring, so the grade falls
		// to LESSER.
		level.m_46597_(anchor.m_7918_(6, 0, 0), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
		assertEquals(WorkPattern.Grade.LESSER, WorkPattern.gradeAt(level, anchor), "without the outer ring it is lesser");
		// Two more cells are cleared, one 4 along z and 1 up, and the core below the anchor; fault
		// must name no_core, the innermost miss, and the frame then gets no grade at all.
		level.m_46597_(anchor.m_7918_(0, 1, 4), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
		level.m_46597_(anchor.m_7495_(), net.minecraft.world.level.block.Blocks.f_50016_.m_49966_());
		assertEquals("message.inkwright.work.no_core", WorkPattern.fault(level, anchor));
		assertNull(WorkPattern.gradeAt(level, anchor));
	}
}
