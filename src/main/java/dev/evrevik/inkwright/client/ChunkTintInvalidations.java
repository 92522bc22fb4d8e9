package dev.evrevik.inkwright.client;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.LongConsumer;

/**
 * Decides, from successive saturation readings per chunk, which chunk re-tints are owed.
 *
 * <p>The rules it keeps:
 * <ul>
 *   <li>a chunk's first reading owes a repaint only if it is below full colour;</li>
 *   <li>crossing {@link #FALLOW} or {@link #FULL_COLOR}, or moving by more than {@link #STEP},
 *       owes a repaint;</li>
 *   <li>a smaller move only refreshes the reading of a chunk that is already pending;</li>
 *   <li>the invalidated neighbourhood is <strong>3x3</strong> chunks around each pending one.</li>
 * </ul>
 */
final class ChunkTintInvalidations {
	static final float FALLOW = 0.40F;
	/** On or above this the chunk counts as full colour. */
	static final float FULL_COLOR = 0.999F;
	/** The smallest change that repaints without crossing a boundary. */
	private static final float STEP = 0.05F;

	/**
	 * scheduled holds the last recorded reading per chunk. pending keeps insertion order, so drain
	 * hands out columns in the order chunks became pending.
	 */
	private final Map<Long, Float> scheduled = new HashMap<>();
	private final Set<Long> pending = new LinkedHashSet<>();

	void accept(long chunk, float fraction) {
		Float previous = scheduled.get(chunk);
		if (previous == null) {
			// First reading: a chunk not yet in full colour owes a repaint straight away.
			scheduled.put(chunk, fraction);
			if (fraction < FULL_COLOR) { pending.add(chunk); }
			return;
		}
		// 0.38 -> 0.42 crosses FALLOW and repaints on a 0.04 move. 0.50 -> 0.54 does not, and the
		// 0.50 reading stays unless the chunk is pending. So 0.58 next repaints, because it is
		// 0.08 from 0.50.
		boolean boundary = previous < FALLOW != fraction < FALLOW
			|| (previous < FULL_COLOR) != (fraction < FULL_COLOR);
		// A small move on the same side of both boundaries only updates a chunk that is
		// already waiting to repaint.
		if (boundary || Math.abs(previous - fraction) > STEP) {
			scheduled.put(chunk, fraction);
			pending.add(chunk);
		} else if (pending.contains(chunk)) {
			scheduled.put(chunk, fraction);
		}
	}

	/** Hands every column of the 3x3 neighbourhood of each pending chunk to {@code invalidate}. */
	void drain(LongConsumer invalidate) {
		if (pending.isEmpty()) return;
		Set<Long> columns = new LinkedHashSet<>();
		for (long chunk : pending) {
			// Reverses pack: low 32 bits are x, high 32 bits are z, and the int casts keep the
			// sign.
			int cx = (int) chunk, cz = (int) (chunk >>> 32);
			for (int x = cx - 1; x <= cx + 1; ++x)
				for (int z = cz - 1; z <= cz + 1; ++z)
					columns.add(pack(x, z));
		}
		// pending is cleared before invalidate runs. A chunk re-added during the callback waits
		// for the next drain.
		pending.clear();
		columns.forEach(invalidate::accept);
	}

	/**
	 * The chunk's next reading is then treated as its first.
	 */
	void forget(long chunk) { scheduled.remove(chunk); pending.remove(chunk); }

	void clear() { scheduled.clear(); pending.clear(); }

	static long pack(int x, int z) {
		return ((long) x & 0xFFFFFFFFL) | (((long) z & 0xFFFFFFFFL) << 32);
	}
}
