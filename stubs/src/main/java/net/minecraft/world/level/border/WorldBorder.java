// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.border.WorldBorder: only what Inkwright uses; not the real class.
package net.minecraft.world.level.border;

import net.minecraft.core.BlockPos;

public class WorldBorder {
    private double centreX;
    private double centreZ;
    private double size = 5.999997E7;

    public boolean m_61937_(BlockPos pos) {
        return m_156093_(pos.m_123341_(), pos.m_123343_());
    }

    public boolean m_156093_(double x, double z) {
        double half = size / 2;
        return x >= centreX - half && x < centreX + half && z >= centreZ - half && z < centreZ + half;
    }
}
