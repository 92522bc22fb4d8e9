// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.biome.Biomes: only what Inkwright uses; not the real class.
package net.minecraft.world.level.biome;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class Biomes {
    public static final ResourceKey<Biome> f_48202_ = ResourceKey.m_135785_(Registries.f_256952_, new ResourceLocation("minecraft", "plains"));
}
