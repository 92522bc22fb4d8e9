// Stand-in for Forge 47's net.minecraftforge.common.util.BlockSnapshot: only what Inkwright uses; not the real class.
package net.minecraftforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;

/** A block position and the state it held when the snapshot was taken (the replaced block). */
public class BlockSnapshot {
    private final ResourceKey<Level> dim;
    private final LevelAccessor level;
    private final BlockPos pos;
    private final BlockState replaced;

    private BlockSnapshot(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos, BlockState replaced) {
        this.dim = dim;
        this.level = level;
        this.pos = pos.m_7949_();
        this.replaced = replaced;
    }

    public static BlockSnapshot create(ResourceKey<Level> dim, LevelAccessor level, BlockPos pos) {
        return new BlockSnapshot(dim, level, pos, level.m_8055_(pos));
    }

    public ResourceKey<Level> getDimension() {
        return dim;
    }

    public LevelAccessor getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    public BlockState getReplacedBlock() {
        return replaced;
    }

    /** The state at the position now (the placed block, once placing has happened). */
    public BlockState getCurrentBlock() {
        return level.m_8055_(pos);
    }
}
