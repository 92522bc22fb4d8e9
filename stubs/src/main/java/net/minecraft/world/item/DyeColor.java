// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DyeColor: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

import net.minecraft.util.StringRepresentable;

public enum DyeColor implements StringRepresentable {
    WHITE, ORANGE, MAGENTA, LIGHT_BLUE, YELLOW, LIME, PINK, GRAY, LIGHT_GRAY, CYAN, PURPLE, BLUE, BROWN, GREEN, RED, BLACK;

    public String m_41065_() {
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    @Override
    public String m_7912_() {
        return m_41065_();
    }
}
