// Stand-in for Minecraft 1.20.1's net.minecraft.server.level.ServerChunkCache: only what Inkwright uses; not the real class.
package net.minecraft.server.level;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkSource;
import net.minecraft.world.level.chunk.ChunkStatus;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.RandomState;

public class ServerChunkCache extends ChunkSource {
    private final ServerLevel level;
    private final ChunkGenerator generator = new FlatLevelSource(null);
    private final RandomState randomState = new RandomState();

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    @Override
    public LevelChunk m_7131_(int chunkX, int chunkZ) {
        return level.m_6325_(chunkX, chunkZ);
    }

    @Override
    public LevelChunk m_7587_(int chunkX, int chunkZ, ChunkStatus status, boolean load) {
        // Status and load are ignored, unlike Minecraft, where load false gives null for a chunk
        // that is not already loaded.
        return level.m_6325_(chunkX, chunkZ);
    }

    @Override
    public Level level() {
        return level;
    }

    public boolean m_8466_() {
        return false;
    }

    public ChunkGenerator m_8481_() {
        return generator;
    }

    public RandomState m_214994_() {
        return randomState;
    }

    public <T> void m_8387_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        // Type, distance and value are ignored: only this one chunk is marked forced, whereas a
        // Minecraft ticket keeps chunks loaded within the distance around it.
        level.setChunkForced(pos.f_45578_, pos.f_45579_, true);
    }

    public <T> void m_8438_(TicketType<T> type, ChunkPos pos, int distance, T value) {
        level.setChunkForced(pos.f_45578_, pos.f_45579_, false);
    }

    /** broadcastAndSend(entity, packet): to every player of the level, the entity itself among them (the stand-in keeps no tracking range) */
    public void m_8394_(Entity entity, Packet<?> packet) {
        for (ServerPlayer player : level.m_6907_()) {
            player.f_8906_.m_9829_(packet);
        }
    }
}
