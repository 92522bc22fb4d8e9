// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.FoliageColor: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

public class FoliageColor {
    public static int m_46113_() {
        return 0x48B518;
    }
}
