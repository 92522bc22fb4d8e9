// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biome: only what Inkwright uses; not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.BlockPos;

public class Biome {
    /** Host-internal: the one biome of the stand-in's levels. */
    public static final Biome PLAINS = new Biome(0.8F);

    private final float temperature;

    public Biome(float temperature) {
        this.temperature = temperature;
    }

    public boolean m_198904_(BlockPos pos) {
        return temperature < 0.15F;
    }

    public boolean m_198906_(BlockPos pos) {
        return temperature >= 0.15F;
    }
}
