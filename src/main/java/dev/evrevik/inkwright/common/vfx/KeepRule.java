package dev.evrevik.inkwright.common.vfx;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Which builds are worth keeping. A key is let in only once it has been asked for again and again
 * without a long gap, and only while the store has room, so a key that changes every frame (a
 * body turning, a scale growing) never churns stored builds: it goes on the per-frame path until
 * it settles.
 *
 * @param <K> the build key; it must compare by value
 */
public final class KeepRule<K> {

	/** Asks in a row before a key is let in. */
	private static final int ASKS = 3;

	/** A gap longer than this starts the count again: a quarter of a second. */
	private static final long RUN_NANOS = 250_000_000L;

	/** The most builds a store may hold. */
	private static final int ROOM = 64;

	/** A candidate not asked for in this long is forgotten by {@link #sweep}. */
	private static final long FORGET_NANOS = 2_000_000_000L;

	/** Per candidate: asks in the current run and when it was last asked. */
	private final Map<K, long[]> seen = new HashMap<>();

	/**
	 * Whether a build under {@code key} may be stored now.
	 *
	 * @param stored how many builds the store already holds
	 */
	public boolean admit(K key, int stored, long nowNanos) {
		long[] run = seen.get(key);
		if (run == null || nowNanos - run[1] > RUN_NANOS) {
			run = new long[] {0, nowNanos};
			seen.put(key, run);
		}
		run[0]++;
		run[1] = nowNanos;
		if (run[0] < ASKS || stored >= ROOM) return false;
		// Let in: it is the store's to keep now, so it is no longer a candidate.
		seen.remove(key);
		return true;
	}

	/** Forgets candidates long unasked. */
	public void sweep(long nowNanos) {
		Iterator<long[]> it = seen.values().iterator();
		while (it.hasNext()) {
			if (nowNanos - it.next()[1] > FORGET_NANOS) it.remove();
		}
	}
}
