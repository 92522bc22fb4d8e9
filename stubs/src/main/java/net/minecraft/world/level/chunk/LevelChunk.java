// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.LevelChunk: only what Inkwright uses; not the real class.
package net.minecraft.world.level.chunk;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;
import net.minecraftforge.common.capabilities.CapabilityProvider;

public class LevelChunk extends CapabilityProvider<LevelChunk> implements ChunkAccess {
    private final Level level;
    private final ChunkPos pos;
    private final Map<Structure, StructureStart> structureStarts = new HashMap<>();
    private boolean unsaved;

    public LevelChunk(Level level, ChunkPos pos) {
        super(LevelChunk.class);
        this.level = level;
        this.pos = pos;
    }

    public Level m_62953_() {
        return level;
    }

    @Override
    public ChunkPos m_7697_() {
        return pos;
    }

    public int m_151559_() {
        return (level.m_151558_() - level.m_141937_()) >> 4;
    }

    public int m_151566_(int sectionY) {
        return sectionY - (level.m_141937_() >> 4);
    }

    public int m_151568_(int index) {
        return index + (level.m_141937_() >> 4);
    }

    /**
     * A new LevelChunkSection on every call; Minecraft returns the chunk's stored section.
     */
    public LevelChunkSection m_183278_(int index) {
        return new LevelChunkSection(level, pos.m_45604_(), m_151568_(index) << 4, pos.m_45605_());
    }

    public LevelChunkSection[] m_7103_() {
        LevelChunkSection[] out = new LevelChunkSection[m_151559_()];
        for (int i = 0; i < out.length; i++) out[i] = m_183278_(i);
        return out;
    }

    public Map<BlockPos, BlockEntity> m_62954_() {
        Map<BlockPos, BlockEntity> out = new HashMap<>();
        for (BlockEntity be : level.blockEntities()) {
            BlockPos p = be.m_58899_();
            if (p.m_123341_() >> 4 == pos.f_45578_ && p.m_123343_() >> 4 == pos.f_45579_) out.put(p, be);
        }
        return out;
    }

    public void m_8092_(boolean unsaved) {
        this.unsaved = unsaved;
    }

    @Override
    public StructureStart m_213652_(Structure structure) {
        return structureStarts.get(structure);
    }

    /**
     * Lists only this chunk's own position for structures started here; Minecraft returns stored
     * references, which can point to other chunks and cover structures started elsewhere.
     */
    @Override
    public Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> m_62769_() {
        Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> out = new HashMap<>();
        for (Structure s : structureStarts.keySet()) {
            it.unimi.dsi.fastutil.longs.LongSet refs = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
            refs.add(pos.m_45588_());
            out.put(s, refs);
        }
        return out;
    }

    /** Host-internal: record a structure start in this chunk. */
    public void setStartForStructure(Structure structure, StructureStart start) {
        structureStarts.put(structure, start);
    }
}
