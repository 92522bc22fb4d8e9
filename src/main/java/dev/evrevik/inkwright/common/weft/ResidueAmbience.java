/*
 * At the end of every fifteenth tick for each server player, looks at the player's chunk and the
 * eight around it. Over each of those chunks whose weft still holds residue, it spawns motes, more
 * and larger for stronger residue. Reading residue settles each chunk's weft as a side effect.
 */
package dev.evrevik.inkwright.common.weft;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright")
public final class ResidueAmbience {

	private ResidueAmbience() {}

	private static final int INTERVAL_TICKS = 15;

	private static final int RADIUS_CHUNKS = 1;

	private static final int MAX_MOTES = 3;

	@SubscribeEvent
	public static void playerTick(TickEvent.PlayerTickEvent event) {
		if (event.phase != TickEvent.Phase.END) {
			return;
		}

		// Non-server players and ticks off the INTERVAL_TICKS rhythm are skipped, and the level
		// has to be a ServerLevel for the lookups below.
		if (!(event.player instanceof ServerPlayer player)
				|| (player.f_19797_ % INTERVAL_TICKS) != 0
				|| !(player.m_9236_() instanceof ServerLevel level)) {
			return;
		}

		final BlockPos centre = player.m_20183_();
		final long now = level.m_46467_();

		// One sample per loaded chunk around the player.
		for (int dx = -RADIUS_CHUNKS; dx <= RADIUS_CHUNKS; dx++) {
			for (int dz = -RADIUS_CHUNKS; dz <= RADIUS_CHUNKS; dz++) {
				// Offsets of 16 blocks step one chunk each way, so a radius of 1 covers a 3 by 3
				// block of chunks at the player's height.
				final BlockPos sample = centre.m_7918_(dx * 16, 0, dz * 16);

				// Chunk coordinates are block x and z shifted right by 4; chunks failing this
				// check are skipped before any weft lookup.
				if (!level.m_7232_(sample.m_123341_() >> 4, sample.m_123343_() >> 4)) {
					continue;
				}

				emit(level, sample, now);
			}
		}
	}

	private static void emit(ServerLevel level, BlockPos at, long now) {
		final ChunkWeft ground = ChunkWeftCapability.at(level, at);

		if (ground == null) {
			return;
		}

		if (!ground.worked(now)) {
			return;
		}

		final float strength = ground.residueStrength(now);
		// At least one mote, even for faint residue. Strength 0.5 gives round(1.5) = 2, and
		// strength 1 gives 3.
		final int count = Math.max(1, Math.round(MAX_MOTES * strength));

		// The second MoteOptions value runs from 0.5 to 0.9 as strength goes from 0 to 1. Motes
		// are centred on the sample block's column, slightly above its base.
		level.m_8767_(new MoteOptions(0xFFE8ECF2, 0.5f + 0.4f * strength),
				at.m_123341_() + 0.5, at.m_123342_() + 0.4, at.m_123343_() + 0.5,
				count, 7, 0.5, 7, 0.005);
	}

}
