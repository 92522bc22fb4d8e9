package dev.evrevik.inkwright.spell;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import dev.evrevik.inkwright.Play;
import dev.evrevik.inkwright.common.entity.mark.FallingPillarEntity;

import net.minecraft.world.phys.AABB;
import net.minecraftforge.launch.Launcher;

import org.junit.jupiter.api.Test;

/** {@code /inkmark falling_pillar}: the client's demo pillar lands under the crosshair, or at the player. */
class InkmarkTest {

	@Test
	void aPillarWithNoBlockInSightLandsAtThePlayer() {
		Launcher.Game game = Play.game();
		game.player.m_7678_(6200.5, 64.0, 0.5, 0.0F, -90.0F);
		game.tick(1);
		assertEquals("commands.inkwright.mark.pillar", Play.run("/inkmark falling_pillar"));
		List<FallingPillarEntity> pillars = game.client.f_91073_.m_45976_(FallingPillarEntity.class,
				new AABB(6190, 50, -10, 6210, 90, 10));
		assertEquals(1, pillars.size());
		assertTrue(pillars.get(0).m_20182_().m_82554_(game.localPlayer.m_20182_()) < 0.01,
				"looking at the open sky, the pillar stands at the player: " + pillars.get(0).m_20182_());
		game.tick(40);
	}
}
