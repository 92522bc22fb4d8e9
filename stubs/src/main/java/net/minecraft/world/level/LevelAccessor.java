// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.LevelAccessor: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

public interface LevelAccessor extends LevelReader {
    boolean m_7731_(BlockPos pos, BlockState state, int flags);

    boolean m_5776_();
}
