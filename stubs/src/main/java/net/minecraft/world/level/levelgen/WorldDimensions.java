// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.WorldDimensions: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen;

import net.minecraft.world.level.chunk.ChunkGenerator;

public record WorldDimensions(ChunkGenerator overworldGenerator) {
    public WorldDimensions m_246747_(net.minecraft.core.RegistryAccess registries, ChunkGenerator generator) {
        return new WorldDimensions(generator);
    }
}
