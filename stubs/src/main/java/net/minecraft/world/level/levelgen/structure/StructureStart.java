// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.StructureStart: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class StructureStart {
    public static final StructureStart INVALID = new StructureStart(null, new ChunkPos(0, 0), List.of());

    private final Structure structure;
    private final ChunkPos chunkPos;
    private final List<StructurePiece> pieces;

    public StructureStart(Structure structure, ChunkPos chunkPos, List<StructurePiece> pieces) {
        this.structure = structure;
        this.chunkPos = chunkPos;
        this.pieces = List.copyOf(pieces);
    }

    public boolean m_73603_() {
        return !pieces.isEmpty();
    }

    public List<StructurePiece> m_73602_() {
        return pieces;
    }

    /** Host-internal: the box around every piece. */
    public BoundingBox boundingBox() {
        BoundingBox out = null;
        for (StructurePiece p : pieces) {
            BoundingBox b = p.m_73547_();
            out = out == null ? b : new BoundingBox(Math.min(out.m_162395_(), b.m_162395_()), Math.min(out.m_162396_(), b.m_162396_()),
                    Math.min(out.m_162398_(), b.m_162398_()), Math.max(out.m_162399_(), b.m_162399_()),
                    Math.max(out.m_162400_(), b.m_162400_()), Math.max(out.m_162401_(), b.m_162401_()));
        }
        // No pieces gives a zero box here, where Minecraft throws IllegalStateException; the box
        // is neither cached nor adjusted by the structure.
        return out == null ? new BoundingBox(0, 0, 0, 0, 0, 0) : out;
    }
}
