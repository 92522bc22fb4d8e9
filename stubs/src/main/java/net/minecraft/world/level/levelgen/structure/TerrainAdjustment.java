// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.levelgen.structure.TerrainAdjustment: only what Inkwright uses; not the real class.
package net.minecraft.world.level.levelgen.structure;

import net.minecraft.util.StringRepresentable;

public enum TerrainAdjustment implements StringRepresentable {
    NONE("none"), BURY("bury"), BEARD_THIN("beard_thin"), BEARD_BOX("beard_box");

    private final String id;

    TerrainAdjustment(String id) {
        this.id = id;
    }

    @Override
    public String m_7912_() {
        return id;
    }
}
