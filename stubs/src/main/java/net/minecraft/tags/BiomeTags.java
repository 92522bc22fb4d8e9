// Stand-in for Minecraft 1.20.1's net.minecraft.tags.BiomeTags: only what Inkwright uses; not the real class.
package net.minecraft.tags;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.biome.Biome;

/** Tag keys only: what the tags hold comes from data (MappedRegistry.bindTag). */
public final class BiomeTags {
    public static final TagKey<Biome> f_207604_ = create(new ResourceLocation("minecraft", "unnamed_f_207604"));
    public static final TagKey<Biome> f_207607_ = create(new ResourceLocation("minecraft", "unnamed_f_207607"));
    public static final TagKey<Biome> f_207612_ = create(new ResourceLocation("minecraft", "unnamed_f_207612"));
    public static final TagKey<Biome> f_215818_ = create(new ResourceLocation("minecraft", "unnamed_f_215818"));

    private BiomeTags() {
    }

    private static TagKey<Biome> create(ResourceLocation id) {
        return TagKey.m_203882_(Registries.f_256952_, id);
    }
}
