// Stand-in for Minecraft 1.20.1's net.minecraft.tags.FluidTags: only what Inkwright uses; not the real class.
package net.minecraft.tags;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.material.Fluid;

/** Tag keys only: what the tags hold comes from data (MappedRegistry.bindTag). */
public final class FluidTags {
    private static final ResourceKey<Registry<Fluid>> FLUID_REGISTRY = ResourceKey.createRegistryKey(new ResourceLocation("minecraft", "fluid"));
    public static final TagKey<Fluid> f_13131_ = create(new ResourceLocation("minecraft", "water"));
    public static final TagKey<Fluid> f_13132_ = create(new ResourceLocation("minecraft", "lava"));

    private FluidTags() {
    }

    private static TagKey<Fluid> create(ResourceLocation id) {
        return TagKey.m_203882_(FLUID_REGISTRY, id);
    }
}
