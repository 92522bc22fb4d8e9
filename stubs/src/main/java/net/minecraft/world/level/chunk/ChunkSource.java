// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkSource: only what Inkwright uses; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.Level;

public abstract class ChunkSource implements AutoCloseable {
    public abstract LevelChunk m_7131_(int chunkX, int chunkZ);

    public abstract ChunkAccess m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load);

    public abstract Level level();

    @Override
    public void close() {
    }
}
