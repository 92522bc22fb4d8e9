// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.block.BlockColors: only what Inkwright uses; not the real class. Holds the colour handlers registered per block; blocks without one are untinted (-1).
package net.minecraft.client.color.block;

import java.util.IdentityHashMap;
import java.util.Map;
import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockColors {
    private final Map<Block, BlockColor> colors = new IdentityHashMap<>();

    public BlockColors() {
    }

    public int m_92577_(BlockState state, @Nullable BlockAndTintGetter level, @Nullable BlockPos pos, int tintIndex) {
        BlockColor color = colors.get(state.m_60734_());
        return color == null ? -1 : color.getColor(state, level, pos, tintIndex);
    }

    /** Host-internal (Forge's RegisterColorHandlersEvent.Block): the handler for these blocks. */
    public void register(BlockColor color, Block... blocks) {
        for (Block block : blocks) colors.put(block, color);
    }
}
