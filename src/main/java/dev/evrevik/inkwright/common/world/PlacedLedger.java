package dev.evrevik.inkwright.common.world;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The ledger of what a player has set down.
 *
 * <p>Per level, it remembers each position where a player placed a block, and forgets it when a block
 * there is broken. At most {@link #CAP} positions are kept.
 */
public final class PlacedLedger extends SavedData {
	private static final String FILE = "inkwright_placed";
	private static final String TAG_PLACED = "Placed";

	/** Upper bound on remembered positions; placements beyond it are not recorded. */
	public static final int CAP = 500_000;

	private final LongOpenHashSet placed = new LongOpenHashSet();

	public static PlacedLedger of(final ServerLevel level) {
		// One ledger per level, shared through that level's saved data under FILE; it starts empty
		// when nothing is saved.
		return level.m_8895_().m_164861_(PlacedLedger::read, PlacedLedger::new, FILE);
	}

	/** True when a player placed a block at {@code pos} and no break there has been recorded since. */
	public boolean isPlaced(final BlockPos pos) {
		return this.placed.contains(pos.m_121878_());
	}

	public void record(final BlockPos pos) {
		// Once full, new placements are dropped without notice; each forget frees room again.
		if (this.placed.size() >= CAP) {
			return;
		}

		// Marked dirty only on a real change, so placing at a known position does not cause a
		// save.
		if (this.placed.add(pos.m_121878_())) {
			this.m_77762_();
		}
	}

	public void forget(final BlockPos pos) {
		if (this.placed.remove(pos.m_121878_())) {
			this.m_77762_();
		}
	}

	public int size() {
		return this.placed.size();
	}

	@Override
	public CompoundTag m_7176_(final CompoundTag tag) {
		tag.m_128388_(TAG_PLACED, this.placed.toLongArray());
		return tag;
	}

	private static PlacedLedger read(final CompoundTag tag) {
		final var loaded = new PlacedLedger();
		// A stored list longer than CAP is trimmed on load, keeping the first CAP entries in
		// stored order.
		for (final var key : tag.m_128467_(TAG_PLACED)) {
			if (loaded.placed.size() >= CAP) {
				break;
			}

			loaded.placed.add(key);
		}

		return loaded;
	}

	/** Keeps the ledger in step with the world: a player sets a block down, a break takes it up. */
	@Mod.EventBusSubscriber(modid = "inkwright")
	public static final class PlacedHooks {
		private PlacedHooks() {
		}

		@SubscribeEvent
		public static void onPlace(final BlockEvent.EntityPlaceEvent event) {
			// Only placements by a player on the server are recorded; the client's copy of the
			// level never records.
			if (event.getEntity() instanceof Player && event.getLevel() instanceof ServerLevel level) {
				PlacedLedger.of(level).record(event.getPos());
			}
		}

		@SubscribeEvent
		public static void onBreak(final BlockEvent.BreakEvent event) {
			// Any break at a position clears it, whoever placed the block there.
			if (event.getLevel() instanceof ServerLevel level) {
				PlacedLedger.of(level).forget(event.getPos());
			}
		}
	}
}
