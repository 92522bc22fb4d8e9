// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.chunk.ChunkAccess: only what Inkwright uses; not the real class.
package net.minecraft.world.level.chunk;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public interface ChunkAccess {
    ChunkPos m_7697_();

    java.util.Map<Structure, it.unimi.dsi.fastutil.longs.LongSet> m_62769_();

    StructureStart m_213652_(Structure structure);
}
