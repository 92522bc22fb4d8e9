/*
 * Tests two sources of magic circles. One is a sigil cast by command: the skeleton standing in its
 * circle must keep its health while the circle is armed, and must lose health once the circle's
 * lifetime has run out and the circle is gone. The other is the grimoire block: using it must seat
 * exactly one survey circle however often it is used, and swapping the block away must remove that
 * circle. Each test readies its player at its own x so the two work in separate spots.
 */
package dev.evrevik.inkwright.work;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.registry.ModBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Skeleton;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Magic circles: laid by a cast, a sigil's circle holding its spell until its time is out; the grimoire's standing circle. */
class CircleTest {

	@AfterEach
	void tidy() {
		// Runs after every test, pass or fail, so whatever one test leaves behind is cleared
		// before the next one starts.
		Wright.tidy();
	}

	private static List<MagicCircleEntity> circles(ServerLevel level, BlockPos around) {
		// The predicate accepts every entity, so the list is filtered only by class and by the box
		// built from around and 6; each test counts only the circles near its own spot.
		return level.m_6443_(MagicCircleEntity.class, new AABB(around).m_82400_(6), e -> true);
	}

	@Test
	void aSigilCircleHoldsItsCastUntilItsLifetimeEnds() {
		ServerPlayer player = Wright.ready(120, 0);
		ServerLevel level = player.m_284548_();
		Skeleton mark = EntityType.f_20524_.m_20615_(level);
		mark.m_7678_(121.5, 64.0, 1.5, 0f, 0f);
		level.m_7967_(mark);
		// Health is read before the cast so both later checks compare against the skeleton's
		// starting value.
		float health = mark.m_21223_();

		Play.run("/cast deadfall");
		List<MagicCircleEntity> laid = circles(level, player.m_20183_());
		assertEquals(1, laid.size(), "the cast lays one circle: " + Play.messages());
		assertEquals(health, mark.m_21223_(), "the sigil is armed, not yet sprung");

		// Ticking two past DEFAULT_LIFETIME gives the circle its whole lifetime plus a small
		// margin, so the checks below see it after it has ended rather than on its last tick.
		Play.game().tick(MagicCircleEntity.DEFAULT_LIFETIME + 2);
		assertTrue(laid.get(0).m_213877_(), "the circle is gone when its time is out");
		assertTrue(mark.m_21223_() < health, "and its sigil sprang on what stood in it");
		mark.m_146870_();
	}

	@Test
	void aGrimoireKeepsOneCircleSeatedAndTakesItAwayWhenBroken() {
		ServerPlayer player = Wright.ready(140, 0);
		ServerLevel level = player.m_284548_();
		BlockPos pos = new BlockPos(141, 64, 0);
		level.m_46597_(pos, ModBlocks.GRIMOIRE.get().m_49966_());
		BlockState state = level.m_8055_(pos);
		BlockHitResult hit = new BlockHitResult(Vec3.m_82512_(pos), Direction.UP, pos, false);

		// The block's use handler is called twice with the same state and hit; the second call is
		// what the single-circle check guards against.
		state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
		state.m_60734_().m_6227_(state, level, pos, player, InteractionHand.MAIN_HAND, hit);
		List<MagicCircleEntity> seated = circles(level, pos);
		assertEquals(1, seated.size(), "using it again does not stack circles");
		assertEquals("inkwright:survey", seated.get(0).getSpellId());

		// Replacing the grimoire with another block state is enough to end its circle; no player
		// breaking the block is simulated.
		level.m_46597_(pos, Blocks.f_50016_.m_49966_());
		assertTrue(seated.get(0).m_213877_(), "breaking the grimoire takes its circle");
	}
}
