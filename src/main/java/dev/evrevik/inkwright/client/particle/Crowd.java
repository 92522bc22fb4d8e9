package dev.evrevik.inkwright.client.particle;

import java.util.HashMap;
import java.util.Map;

/**
 * A shared crowd estimate. Marks are binned into 2-block world-space cells, so the count is of what is actually
 * together, in any spawn order.
 */
final class Crowd {
    /** What one spot absorbs at full detail. */
    static final int FREE = 3;

    /** Ticks a count survives without being refreshed. */
    static final long WINDOW = 60;

    /**
     * The map is only swept for stale cells once it holds more than this many.
     */
    private static final int PRUNE_AT = 512;

    private Crowd() {
    }

    /**
     * Per cell key: slot 0 is the game time of the last mark, slot 1 the mark count.
     */
    private static final Map<Long, long[]> CELLS = new HashMap<>();

    /**
     * The share of detail a mark gets where it lands: 1.0 for the first few marks in a cell, less as the cell
     * fills up.
     *
     * @param now the world's game time
     * @param x   where the mark lands, x
     * @param y   where the mark lands, y
     * @param z   where the mark lands, z
     */
    static float share(final long now, final double x, final double y, final double z) {
        // 22 bits of cell x, 20 of y and 22 of z. Cells whose x or z indices differ by 2^22, or y
        // by 2^20, share a key. x = -0.5 falls in cell -1.
        final long key = ((long) Math.floor(x / 2.0) & 0x3FFFFFL) << 42
                | ((long) Math.floor(y / 2.0) & 0xFFFFFL) << 22
                | ((long) Math.floor(z / 2.0) & 0x3FFFFFL);

        // Stale cells would otherwise pile up; only prune once the map is large.
        if (CELLS.size() > PRUNE_AT) {
            // Also drops cells stamped later than now, so game time going back does not keep them.
            CELLS.values().removeIf(cell -> now - cell[0] > WINDOW || cell[0] > now);
        }

        final long[] cell = CELLS.computeIfAbsent(key, unused -> new long[2]);
        // A stale count, or one stamped in the future, starts over from zero.
        if (now - cell[0] > WINDOW || cell[0] > now) {
            cell[1] = 0;
        }
        cell[0] = now;
        cell[1]++;
        if (cell[1] <= FREE) {
            return 1.0F;
        }

        // A 9th mark in one cell gets sqrt(3/9); the floor keeps a crowded cell from fading out entirely.
        return (float) Math.max(0.3, Math.sqrt(FREE / (double) cell[1]));
    }
}
