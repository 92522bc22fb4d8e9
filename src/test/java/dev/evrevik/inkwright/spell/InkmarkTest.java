/*
 * Runs two mark checks in the shared game from Play.game(): the falling_pillar command with no
 * block in sight, and the level lines queued while a falling block drops onto a floor. The second
 * test reads Overlay's private LINES list by reflection from a render listener. It therefore
 * relies on that list holding a frame's lines at the AFTER_TRANSLUCENT_BLOCKS stage, and on each
 * line having no-argument from and to methods.
 */
package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;
import java.util.TreeSet;
import java.util.function.Consumer;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.client.render.Overlay;
import dev.evrevik.inkwright.common.entity.mark.FallingPillarEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** {@code /inkmark falling_pillar}: the client's demo pillar lands under the crosshair, or at the player. The mark under a falling block. */
class InkmarkTest {

	@Test
	void aPillarWithNoBlockInSightLandsAtThePlayer() {
		Launcher.Game game = Play.game();
		game.player.m_7678_(6200.5, 64.0, 0.5, 0.0F, -90.0F);
		game.tick(1);
		assertEquals("commands.inkwright.mark.pillar", Play.run("/inkmark falling_pillar"));
		// The search box spans x 6190 to 6210, y 50 to 90 and z -10 to 10, so exactly one pillar
		// near the spot is expected.
		List<FallingPillarEntity> pillars = game.client.f_91073_.m_45976_(FallingPillarEntity.class,
				new AABB(6190, 50, -10, 6210, 90, 10));
		assertEquals(1, pillars.size());
		assertTrue(pillars.get(0).m_20182_().m_82554_(game.localPlayer.m_20182_()) < 0.01,
				"looking at the open sky, the pillar stands at the player: " + pillars.get(0).m_20182_());
		game.tick(40);
	}

	@Test
	void aFallingBlocksMarkLiesOnTheGroundItWillLandOn() throws ReflectiveOperationException {
		Launcher.Game game = Play.game();
		ServerLevel level = game.player.m_284548_();
		game.player.m_7678_(6300.5, 64.0, 0.5, 0.0F, 0.0F);
		// Lays an 8 by 5 floor at y 60, from x 6298 to 6305 and z -2 to 2, under the sand that is
		// dropped later at x 6303.
		for (int dx = -2; dx <= 5; dx++) {
			for (int dz = -2; dz <= 2; dz++) level.m_46597_(new BlockPos(6300 + dx, 60, dz), Blocks.f_50069_.m_49966_());
		}
		game.tick(1);
		// The queue is a private static field, so it is opened by reflection and read with a null
		// receiver; the listener then iterates that same list on each frame.
		Field queued = Overlay.class.getDeclaredField("LINES");
		queued.setAccessible(true);
		List<?> lines = (List<?>) queued.get(null);
		// The heights of the level lines queued for the falling block's mark, over its whole fall.
		TreeSet<Double> flat = new TreeSet<>();
		Consumer<RenderLevelStageEvent> look = e -> {
			// Other stages return at once, so the queue is read once per frame.
			if (e.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
			try {
				for (Object line : lines) {
					Method from = line.getClass().getDeclaredMethod("from"), to = line.getClass().getDeclaredMethod("to");
					from.setAccessible(true);
					to.setAccessible(true);
					Vec3 a = (Vec3) from.invoke(line), b = (Vec3) to.invoke(line);
					// Only flat lines count, meaning both ends share one y. Rounding to three
					// decimals merges float noise such as 61.0200001 into 61.02.
					if (a.f_82480_ == b.f_82480_) flat.add(Math.round(a.f_82480_ * 1000) / 1000.0);
				}
			} catch (ReflectiveOperationException x) {
				throw new IllegalStateException(x);
			}
		};
		MinecraftForge.EVENT_BUS.addListener(EventPriority.LOWEST, false, RenderLevelStageEvent.class, look);
		try {
			BlockPos from = new BlockPos(6303, 70, 0);
			level.m_46597_(from, Blocks.f_49992_.m_49966_());
			FallingBlockEntity.m_201971_(level, from, Blocks.f_49992_.m_49966_());
			game.tick(30);
		} finally {
			// Done in finally, so a failed tick still leaves no listener on the global bus.
			MinecraftForge.EVENT_BUS.unregister(look);
		}
		assertEquals(Blocks.f_49992_, level.m_8055_(new BlockPos(6303, 61, 0)).m_60734_(), "the sand landed on the stone");
		// The stone at y 60 is boxed (its bottom at 60, its top at 61) and the dust ring lies on its top face.
		assertEquals(new TreeSet<>(List.of(60.0, 61.0, 61.02)), flat);
	}
}
