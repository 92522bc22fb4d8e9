/*
 * Exercises mastery and the tally items on a caster prepared by Casters, using item uses, block
 * uses and drawn casts. The first test seeds Slice's mastery just below the chantless mark, so one
 * drawn cast crosses it, and then reads the result with the tally stick. The second hangs a board
 * on a wall and overdraws beside it. It reads the board's ledger by using the block, then moves
 * the world's game time to the end of the board's season so that a tick collects the debt from the
 * weft. Messages are fetched with Play.messages() after each step and matched by key prefix.
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.registry.MaterialItems;
import dev.evrevik.inkwright.common.registry.TallyRegistry;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.tally.TallyBoards;
import dev.evrevik.inkwright.common.tally.TallyDebt;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Mastery from practice, the tally stick that reads it, and the tally boards that score overdraws. */
class MasteryTest {

	@Test
	void practiceCrossesTheChantlessLineAndTheTallyStickReadsIt() {
		ServerPlayer wright = Casters.ready(370.5, 300.5);
		wright.m_150109_().m_6836_(9, new ItemStack(MaterialItems.TALLY_STICK.get()));
		ItemStack stick = wright.m_150109_().m_8020_(9);
		stick.m_41720_().m_7203_(Casters.overworld(), wright, InteractionHand.MAIN_HAND);
		// Before any practice the stick reports a blank tally.
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.tally.blank")));

		Mastery mastery = wright.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new);
		// The seeded record counts as one cast, which is why two casts are expected after the
		// single drawn one.
		mastery.record(ModSpells.SLICE.id(), 1.0F, 269.5F); // just short of 0.75
		Casters.openWithStylus();
		Casters.drawAndSend(ModSpells.SLICE.sigil());
		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.chantless.reached")), said.toString());
		assertTrue(mastery.masteryOf(ModSpells.SLICE.id()) >= Mastery.CHANTLESS_MASTERY);
		assertEquals(2, mastery.castsOf(ModSpells.SLICE.id()));

		stick.m_41720_().m_7203_(Casters.overworld(), wright, InteractionHand.MAIN_HAND);
		said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.tally.header")), said.toString());
		// The line's arguments must begin with the spell key and the cast count 2; the rest of the
		// line is not matched.
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.tally.line.chantless [spell.inkwright.slice, 2,")),
				said.toString());
	}

	@Test
	void aTallyBoardScoresAnOverdrawNearItReadsItsLedgerAndCollectsAStandingDebt() {
		ServerPlayer wright = Casters.ready(380.5, 300.5);
		ServerLevel world = Casters.overworld();
		// Stone is set as a wall beside the board's spot and as a floor under it, so both kinds of
		// placement can be tried.
		BlockPos board = new BlockPos(382, 100, 298);
		BlockPos wall = board.m_121945_(Direction.SOUTH);
		world.m_46597_(wall, Blocks.f_50069_.m_49966_());
		world.m_46597_(board.m_7495_(), Blocks.f_50069_.m_49966_());
		ItemStack stylus = wright.m_21205_();
		ItemStack item = new ItemStack(TallyRegistry.TALLY_BOARD_ITEM.get());
		wright.m_21008_(InteractionHand.MAIN_HAND, item);
		// The first use targets the floor block's UP face, half a block below the centre of the
		// board's spot.
		item.m_41661_(new UseOnContext(wright, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(board).m_82520_(0, -0.5, 0), Direction.UP, board.m_7495_(), false)));
		assertFalse(TallyBoards.of(world).isHung(board), "a floor's top is refused");
		// The second targets the wall's NORTH face, the face turned toward the board's spot.
		item.m_41661_(new UseOnContext(wright, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(board).m_82520_(0, 0, 0.5), Direction.NORTH, wall, false)));
		assertTrue(TallyBoards.of(world).isHung(board), "the item hangs the board on a wall's face");
		wright.m_21008_(InteractionHand.MAIN_HAND, stylus);

		wright.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new).record(ModSpells.THRUST.id(), 1.0F, 300F);
		// The weft is set to 14 of 100, so the Slice cast below is expected to overdraw and be
		// scored by the nearby board.
		Casters.weft().set(14, 100);
		Casters.openWithStylus();
		Casters.drawAndSend(ModSpells.SLICE.sigil());
		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.tally_board.scored")), said.toString());
		assertTrue(TallyBoards.of(world).lineOn(board, wright.m_20148_()).owed() > 0F, "the overdraw is owed");

		BlockState state = world.m_8055_(board);
		// Using the board block itself reports its ledger.
		state.m_60734_().m_6227_(state, world, board, wright, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(board), Direction.NORTH, board, false));
		said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.tally_board.header")), said.toString());
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.tally_board.line [Dev")), said.toString());

		// Ten more overdraws' worth make the line standing once its season has passed.
		TallyDebt line = TallyBoards.of(world).lineOn(board, wright.m_20148_());
		line.score(TallyBoards.ERRAND_THRESHOLD, world.m_46467_());
		// owed is read after the extra score, so the later weft check uses the full amount.
		float owed = line.owed();
		// The weft is refilled to 100 first, so any collection would show as a drop from 100.
		Casters.weft().set(100, 100);
		Play.game().tick(1);
		assertEquals(100F, Casters.weft().current(), 0.01F, "nothing is collected before the season");
		// Setting the game time to since() plus SEASON_TICKS puts the line exactly at its season's
		// end, which the next tick treats as passed.
		world.setGameTime(line.since() + TallyBoards.SEASON_TICKS);
		Play.game().tick(1);
		said = Play.messages();
		// Worked number: if owed were 12, the weft must read 88.
		assertEquals(100F - owed, Casters.weft().current(), 0.01F, "the debt is collected from the wright's weft: " + said);
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.tally_board.settled")), said.toString());
		// Replacing the block through the level, with no player breaking it, is enough to strike
		// the board.
		world.m_46597_(board, Blocks.f_50016_.m_49966_());
		assertFalse(TallyBoards.of(world).isHung(board), "breaking strikes the board");
	}
}
