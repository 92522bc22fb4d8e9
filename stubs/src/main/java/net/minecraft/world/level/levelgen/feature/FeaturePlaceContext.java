// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.feature.FeaturePlaceContext: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.feature;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.feature.configurations.FeatureConfiguration;

public class FeaturePlaceContext<FC extends FeatureConfiguration> {
    private final WorldGenLevel level;
    private final ChunkGenerator chunkGenerator;
    private final RandomSource random;
    private final BlockPos origin;
    private final FC config;

    /**
     * Drops topFeature, which Minecraft keeps and exposes through its own getter.
     */
    public FeaturePlaceContext(Optional<?> topFeature, WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin, FC config) {
        this.level = level;
        this.chunkGenerator = generator;
        this.random = random;
        this.origin = origin;
        this.config = config;
    }

    public WorldGenLevel m_159774_() {
        return level;
    }

    public RandomSource m_225041_() {
        return random;
    }

    public BlockPos m_159777_() {
        return origin;
    }
}
