// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.BiomeSource: only what Inkwright uses; not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.Holder;

public class BiomeSource {
    public Holder<Biome> m_203407_(int x, int y, int z, Climate.Sampler sampler) {
        return Holder.m_205709_(Biome.PLAINS);
    }
}
