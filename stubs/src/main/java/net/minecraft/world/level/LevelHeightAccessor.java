// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelHeightAccessor: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;

public interface LevelHeightAccessor {
    int m_141937_();

    int m_151558_();

    default int m_151560_() {
        return m_141937_() >> 4;
    }

    default boolean m_151570_(BlockPos pos) {
        return pos.m_123342_() < m_141937_() || pos.m_123342_() >= m_151558_();
    }
}
