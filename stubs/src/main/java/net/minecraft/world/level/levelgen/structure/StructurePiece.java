// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructurePiece: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceType;

public abstract class StructurePiece {
    protected final StructurePieceType type;
    protected BoundingBox boundingBox;
    protected int genDepth;

    protected StructurePiece(StructurePieceType type, int genDepth, BoundingBox box) {
        this.type = type;
        this.genDepth = genDepth;
        this.boundingBox = box;
    }

    public StructurePiece(StructurePieceType type, CompoundTag tag) {
        this(type, tag.m_128451_("GD"), readBox(tag));
    }

    private static BoundingBox readBox(CompoundTag tag) {
        int[] b = tag.m_128465_("BB");
        // A missing or wrong-length BB gives a zero box; Minecraft throws
        // IllegalArgumentException.
        return b.length == 6 ? new BoundingBox(b[0], b[1], b[2], b[3], b[4], b[5]) : new BoundingBox(0, 0, 0, 0, 0, 0);
    }

    /** Host-internal: the piece written as NBT. */
    public CompoundTag save(StructurePieceSerializationContext context) {
        // No piece-type id is written, unlike Minecraft's createTag, which stores the type's
        // registry name under id.
        CompoundTag tag = new CompoundTag();
        tag.m_128405_("GD", genDepth);
        tag.m_128385_("BB", new int[]{boundingBox.m_162395_(), boundingBox.m_162396_(), boundingBox.m_162398_(),
                boundingBox.m_162399_(), boundingBox.m_162400_(), boundingBox.m_162401_()});
        m_183620_(context, tag);
        return tag;
    }

    protected abstract void m_183620_(StructurePieceSerializationContext context, CompoundTag tag);

    public abstract void m_213694_(WorldGenLevel level, StructureManager structures, ChunkGenerator generator,
                                   RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot);

    public BoundingBox m_73547_() {
        return boundingBox;
    }
}
