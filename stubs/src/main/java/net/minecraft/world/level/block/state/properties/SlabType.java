// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.SlabType: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

public enum SlabType implements StringRepresentable {
    TOP, BOTTOM, DOUBLE;

    @Override
    public String m_7912_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
