package dev.evrevik.inkwright.common.strain.world;

/**
 * The per-pass limit on world changes, so a single tick stays bounded no matter how the sampling turns out.
 * The fall budget gates toppling; the break budget caps in-place deletion and sinking separately.
 */
final class Budget {
    static final int MAX_FALLING_BLOCKS = 24;
    static final int MAX_BLOCK_BREAKS = 8;

    /**
     * Each new Budget starts both counters full, so nothing carries over from one pass to the
     * next.
     */
    private int falling = MAX_FALLING_BLOCKS;
    private int breaks = MAX_BLOCK_BREAKS;

    /**
     * Lets a caller check a whole group, such as one tree's logs, before spending units one at a
     * time.
     */
    boolean affords(int falls) {
        return falling >= falls;
    }

    /** Spend one falling budget unit. False once the pass is at its cap. */
    boolean takeFall() {
        if (falling <= 0) {
            return false;
        }
        falling--;
        return true;
    }

    /** Spend one break budget unit. False once the pass is at its cap. */
    boolean takeBreak() {
        if (breaks <= 0) {
            return false;
        }
        breaks--;
        return true;
    }

    boolean fallingSpent() {
        return falling <= 0;
    }
}
