// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.StructureManager: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureStart;

public class StructureManager {
    private final ServerLevel level;

    public StructureManager(ServerLevel level) {
        this.level = level;
    }

    public StructureStart m_220488_(BlockPos pos, ResourceKey<Structure> key) {
        Structure structure = level.m_9598_().m_175515_(Registries.f_256944_).m_6246_(key);
        return structure == null ? StructureStart.INVALID : startAt(pos, structure);
    }

    /** Host-internal: the start of this structure whose pieces hold pos, or the invalid start. */
    public StructureStart startAt(BlockPos pos, Structure structure) {
        StructureStart start = level.m_46745_(pos).m_213652_(structure);
        if (start != null && start.m_73603_() && start.boundingBox().m_71051_(pos)) return start;
        return StructureStart.INVALID;
    }
}
