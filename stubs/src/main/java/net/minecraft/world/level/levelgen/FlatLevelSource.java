// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.FlatLevelSource: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.biome.BiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;

public class FlatLevelSource extends ChunkGenerator {
    private final FlatLevelGeneratorSettings settings;

    public FlatLevelSource(FlatLevelGeneratorSettings settings) {
        super(new BiomeSource());
        this.settings = settings;
    }

    @Override
    public int m_214096_(int x, int z, Heightmap.Types type, LevelHeightAccessor level, RandomState random) {
        // Sums layer heights, 4 without settings; Minecraft tests layer blocks against the
        // heightmap type.
        int layers = settings == null ? 4 : settings.totalHeight();
        return level.m_141937_() + layers;
    }

    @Override
    public int m_6337_() {
        return -63;
    }
}
