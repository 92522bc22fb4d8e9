// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

public class StructurePlaceSettings {
    private Mirror mirror = Mirror.NONE;
    private Rotation rotation = Rotation.NONE;
    private BlockPos rotationPivot = BlockPos.f_121853_;
    private boolean ignoreEntities;
    private boolean finalizeEntities = true;
    private BoundingBox boundingBox;

    public StructurePlaceSettings m_74379_(Rotation rotation) {
        this.rotation = rotation;
        return this;
    }

    public StructurePlaceSettings setMirror(Mirror mirror) {
        this.mirror = mirror;
        return this;
    }

    public StructurePlaceSettings m_74402_(boolean ignoreEntities) {
        this.ignoreEntities = ignoreEntities;
        return this;
    }

    public StructurePlaceSettings m_163782_(boolean finalizeEntities) {
        this.finalizeEntities = finalizeEntities;
        return this;
    }

    public StructurePlaceSettings m_74381_(BoundingBox box) {
        this.boundingBox = box;
        return this;
    }

    public StructureTemplate.Palette m_74387_(List<StructureTemplate.Palette> palettes, BlockPos pos) {
        // Always returns the first palette; Minecraft picks one at random seeded by the position,
        // with the same empty-list exception.
        if (palettes.isEmpty()) throw new IllegalStateException("No palettes");
        return palettes.get(0);
    }

    /** Host-internal: settings read back. */
    public Mirror mirror() {
        return mirror;
    }

    public Rotation rotation() {
        return rotation;
    }

    public BlockPos rotationPivot() {
        return rotationPivot;
    }

    public BoundingBox boundingBox() {
        return boundingBox;
    }
}
