/*
 * Drives casting the way a player does. The stylus or a writing block opens the InscribeScreen,
 * Casters.drawAndSend traces the figure with mouse events and presses Enter, and the server's
 * answer is read back from messages, weft, ink, mastery and the world. The tests cover a clean
 * Slice, which blocks open the panel and how initiation gates them, and the two ways a cast short
 * of weft ends: by drawing on the ground with strain, or by refusal with the toll.
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.screen.InscribeScreen;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.injury.Limbs;
import dev.evrevik.inkwright.common.meditation.Initiation;
import dev.evrevik.inkwright.common.registry.ModBlocks;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.strain.Strain;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Casting by drawing on the inscribe panel: recognition, cost, ink, the effect, strain and the toll. */
class DrawnCastTest {

	@Test
	void sliceDrawnOnThePanelPaysWeftAndInkAndCutsTheTarget() {
		ServerPlayer wright = Casters.ready(300.5, 300.5);
		// The skeleton stands 4.5 blocks south, at z 305, which is where targetSouthOf places
		// touch targets.
		Skeleton target = Casters.targetSouthOf(300.5, 300.5);
		float health = target.m_21223_();

		assertInstanceOf(InscribeScreen.class, Casters.openWithStylus(), "the stylus opens the inscribe panel");
		Casters.drawAndSend(ModSpells.SLICE.sigil());

		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.figure.cast")), said.toString());
		// Slice is touch sever: 20 weft, times the drawing waste, 0.9 for a clean drawing.
		assertEquals(18F, 100 - Casters.weft().current(), 0.2F, "weft spent");
		// Ready's 4 pots, less the one this cast takes.
		assertEquals(3, Casters.ink(), "one pot of ink taken");
		assertTrue(target.m_21223_() < health, "the target was cut: " + target.m_21223_());
		// Any MagicCircleEntity in a box around the wright's block counts.
		assertFalse(Casters.overworld().m_45976_(MagicCircleEntity.class,
				new AABB(wright.m_20183_()).m_82400_(3)).isEmpty(), "a circle laid at the wright");
		assertNull(Play.game().client.f_91080_, "the panel closes on sending");
		// Ready clears mastery, so this single cast makes the count exactly 1.
		assertEquals(1, wright.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new)
				.castsOf(ModSpells.SLICE.id()), "the cast was practised");
	}

	@Test
	void theSlateTableAndWrightstoneOpenThePanelOnlyForTheInitiated() {
		ServerPlayer wright = Casters.ready(310.5, 300.5);
		ServerLevel world = Casters.overworld();
		int x = 312;
		// The three surfaces go at x 312, 313 and 314, one block each, all at y 100 and z 302.
		for (Block surface : List.of(ModBlocks.SCRATCH_SLATE.get(), ModBlocks.SCRIVENERS_TABLE.get(), ModBlocks.WRIGHTSTONE.get())) {
			BlockPos pos = new BlockPos(x++, 100, 302);
			world.m_46597_(pos, surface.m_49966_());
			// The screen is closed before each use so that the check sees the panel this block
			// opened, not the previous one.
			Play.game().client.m_91152_(null);
			use(world, pos, wright);
			assertInstanceOf(InscribeScreen.class, Play.game().client.f_91080_, "panel opened by " + surface);
		}
		Play.game().client.m_91152_(null);
		Initiation.of(wright).revoke();
		// The slate at x 312 again, now with initiation revoked.
		use(world, new BlockPos(312, 100, 302), wright);
		assertNull(Play.game().client.f_91080_, "an uninitiated wright gets no panel");
		assertTrue(Play.messages().stream().anyMatch(m -> m.startsWith("message.inkwright.initiation.refused")));
	}

	@Test
	void anOverdrawStrainsAndACastBeyondReachTakesTheToll() {
		ServerPlayer wright = Casters.ready(320.5, 300.5);
		// Some practice gives the wright a ground reach, so the shortfall of a cast may come from the ground.
		wright.getCapability(Mastery.MASTERY).orElseThrow(IllegalStateException::new)
				.record(ModSpells.THRUST.id(), 1.0F, 300F);
		// 14 weft against Slice's 18 leaves 4 to come from the ground.
		Casters.weft().set(14, 100);
		Casters.openWithStylus();
		Casters.drawAndSend(ModSpells.SLICE.sigil());
		List<String> said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.overdrawn")), said.toString());
		assertEquals(0F, Casters.weft().current(), 0.01F, "the own weft went first");
		assertTrue(Strain.valueOf(wright) > 0F, "the ground share strains");

		// Without practice there is no reach: an empty pool refuses the cast, and the toll takes a limb.
		Casters.ready(330.5, 300.5);
		Casters.weft().set(0, 100);
		Casters.openWithStylus();
		Casters.drawAndSend(ModSpells.SLICE.sigil());
		said = Play.messages();
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.beyond_reach.detail")), said.toString());
		assertTrue(said.stream().anyMatch(m -> m.startsWith("message.inkwright.toll.taken")), said.toString());
		assertTrue(wright.getCapability(Limbs.LIMBS).orElseThrow(IllegalStateException::new).has(Limb.LEFT_ARM),
				"the left arm was taken");
		assertEquals(4, Casters.ink(), "a refused cast keeps its ink");
		// The arm is given back so that later tests start whole.
		wright.getCapability(Limbs.LIMBS).ifPresent(l -> l.restore(Limb.LEFT_ARM));
	}

	/**
	 * Like Wrights.use, but for the given player, with an upward-facing hit on pos.
	 */
	private static void use(ServerLevel world, BlockPos pos, ServerPlayer wright) {
		BlockState state = world.m_8055_(pos);
		state.m_60734_().m_6227_(state, world, pos, wright, InteractionHand.MAIN_HAND,
				new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false));
	}
}
