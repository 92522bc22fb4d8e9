// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.flat.FlatLayerInfo: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.flat;

import net.minecraft.world.level.block.Block;

public class FlatLayerInfo {
    private final int height;
    private final Block block;

    public FlatLayerInfo(int height, Block block) {
        this.height = height;
        this.block = block;
    }

    public int height() {
        return height;
    }
}
