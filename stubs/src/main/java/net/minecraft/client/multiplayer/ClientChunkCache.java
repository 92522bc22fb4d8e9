// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientChunkCache: only what Inkwright uses; not the real class. The client level's chunks, as the level holds them.
package net.minecraft.client.multiplayer;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkAccess;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;

public class ClientChunkCache extends ChunkSource {
    private final ClientLevel level;

    public ClientChunkCache(ClientLevel level) {
        this.level = level;
    }

    @Override
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.m_6325_(chunkX, chunkZ);
    }

    @Override
    public LevelChunk m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        return level.m_6325_(chunkX, chunkZ);
    }

    @Override
    public Level level() {
        return level;
    }
}
