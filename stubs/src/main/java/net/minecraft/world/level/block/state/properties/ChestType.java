// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.ChestType: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** A chest alone, or the left or right half of a double chest. */
public enum ChestType implements StringRepresentable {
    SINGLE, LEFT, RIGHT;

    @Override
    public String m_7912_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }
}
