// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunkSection: only what Inkwright uses; not the real class.
package net.minecraft.world.level.chunk;

import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

public class LevelChunkSection {
    private final Level level;
    private final int baseX;
    private final int baseY;
    private final int baseZ;

    /** Host-internal: a 16-cube view onto a level's blocks, its corner at the given block coordinates. */
    public LevelChunkSection(Level level, int baseX, int baseY, int baseZ) {
        this.level = level;
        this.baseX = baseX;
        this.baseY = baseY;
        this.baseZ = baseZ;
    }

    public BlockState m_62982_(int x, int y, int z) {
        return level.m_8055_(new BlockPos(baseX + (x & 15), baseY + (y & 15), baseZ + (z & 15)));
    }

    public boolean m_188008_() {
        return !m_63002_(s -> !s.m_60795_());
    }

    public boolean m_63002_(Predicate<BlockState> test) {
        for (java.util.Map.Entry<BlockPos, BlockState> e : level.blockStates().entrySet()) {
            BlockPos p = e.getKey();
            if (p.m_123341_() >= baseX && p.m_123341_() < baseX + 16 && p.m_123342_() >= baseY && p.m_123342_() < baseY + 16
                    && p.m_123343_() >= baseZ && p.m_123343_() < baseZ + 16 && test.test(e.getValue())) return true;
        }
        return false;
    }
}
