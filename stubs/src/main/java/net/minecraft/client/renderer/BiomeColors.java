// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.BiomeColors: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** No biomes are modelled here: every position has the plains-like default tints. */
public class BiomeColors {
    private static final int GRASS = 0x91BD59;
    private static final int FOLIAGE = 0x77AB2F;
    private static final int WATER = 0x3F76E4;

    public static int m_108793_(BlockAndTintGetter level, BlockPos pos) {
        return GRASS;
    }

    public static int m_108804_(BlockAndTintGetter level, BlockPos pos) {
        return FOLIAGE;
    }

    public static int m_108811_(BlockAndTintGetter level, BlockPos pos) {
        return WATER;
    }
}
