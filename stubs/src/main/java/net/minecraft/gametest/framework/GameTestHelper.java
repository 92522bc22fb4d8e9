// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestHelper: only what Inkwright uses; not the real class.
package net.minecraft.gametest.framework;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

/** One running test: its level, its structure's origin, its sequences and whether it has succeeded. */
public class GameTestHelper {
    private final ServerLevel level;
    private final BlockPos origin;
    private final List<GameTestSequence> sequences = new ArrayList<>();
    private boolean succeeded;

    public GameTestHelper(ServerLevel level, BlockPos origin) {
        this.level = level;
        this.origin = origin;
    }

    /** getLevel() */
    public ServerLevel m_177100_() {
        return level;
    }

    /** absolutePos(relative) */
    public BlockPos m_177449_(BlockPos relative) {
        return origin.m_121955_(relative);
    }

    /** succeed() */
    public void m_177412_() {
        succeeded = true;
    }

    /** startSequence() */
    public GameTestSequence m_177425_() {
        GameTestSequence sequence = new GameTestSequence();
        sequences.add(sequence);
        return sequence;
    }

    /** Host-internal: whether succeed() was called. */
    public boolean succeeded() {
        return succeeded;
    }

    /** Host-internal: one tick for every running sequence. */
    public void tick() {
        sequences.removeIf(s -> !s.tick());
    }
}
