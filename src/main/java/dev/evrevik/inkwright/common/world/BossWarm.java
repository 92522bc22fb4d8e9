package dev.evrevik.inkwright.common.world;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.ChunkWatchEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Tells a player's client when a chunk they start watching holds part of the stormherd berg (kind 0) or
 * the serpent spire (kind 1).
 *
 * <p>Each kind is sent to a player at most once per {@link #AGAIN_TICKS} of game time; the record is
 * cleared when the player logs out or changes dimension.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class BossWarm {
	private static final ResourceKey<Structure> BERG_STRUCTURE =
			ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("inkwright", "stormherd_berg"));
	private static final ResourceKey<Structure> SPIRE_STRUCTURE =
			ResourceKey.m_135785_(Registries.f_256944_, new ResourceLocation("inkwright", "serpent_spire"));

	/** Game ticks before the same kind is sent to the same player again. */
	private static final long AGAIN_TICKS = 1_200L;

	/** Game time each player was last sent each kind. */
	private static final Map<UUID, long[]> ASKED = new HashMap<>();

	private BossWarm() {
	}

	@SubscribeEvent
	public static void onWatch(final ChunkWatchEvent.Watch event) {
		final Map<Structure, LongSet> references = event.getChunk().m_62769_();
		// A chunk with no structure references can warn of nothing, so the registry lookups are
		// skipped.
		if (references.isEmpty()) {
			return;
		}

		final var level = event.getLevel();
		final Registry<Structure> structures = level.m_9598_().m_175515_(Registries.f_256944_);
		final var berg = structures.m_6246_(BERG_STRUCTURE);
		final var spire = structures.m_6246_(SPIRE_STRUCTURE);

		for (final var entry : references.entrySet()) {
			// An empty reference set means no piece of that structure is in this chunk.
			if (entry.getValue().isEmpty()) {
				continue;
			}

			final var structure = entry.getKey();
			// Matched by identity against the registry entries; the null checks keep an
			// unregistered structure from matching.
			if (structure == berg && berg != null) {
				ask(event.getPlayer(), 0);
			} else if (structure == spire && spire != null) {
				ask(event.getPlayer(), 1);
			}
		}
	}

	private static void ask(final ServerPlayer player, final int kind) {
		final var now = player.m_284548_().m_46467_();
		// Long.MIN_VALUE marks a kind never sent. Index 0 is the berg and 1 the spire.
		final var last = ASKED.computeIfAbsent(player.m_20148_(), u -> new long[] {Long.MIN_VALUE, Long.MIN_VALUE});
		// The sentinel test comes first so now - last is never computed against Long.MIN_VALUE,
		// which would overflow. If game time reads earlier than the last send, the wait is dropped
		// and the kind is sent again.
		if (last[kind] != Long.MIN_VALUE && now - last[kind] < AGAIN_TICKS && now >= last[kind]) {
			return;
		}

		// Recorded before sending, so a burst of watch events in one tick sends each kind once.
		last[kind] = now;
		InkwrightNetwork.sendBossWarm(player, kind);
	}

	@SubscribeEvent
	public static void onLogout(final PlayerEvent.PlayerLoggedOutEvent event) {
		// Without this, the map keeps an entry for every player who ever joined.
		ASKED.remove(event.getEntity().m_20148_());
	}

	@SubscribeEvent
	public static void onChangeDimension(final PlayerEvent.PlayerChangedDimensionEvent event) {
		// Clearing here lets each kind be sent at once in the new dimension, whatever time
		// remained.
		ASKED.remove(event.getEntity().m_20148_());
	}
}
