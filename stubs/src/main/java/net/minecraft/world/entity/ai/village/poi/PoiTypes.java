// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.village.poi.PoiTypes: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.village.poi;

import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public class PoiTypes {
    public static final ResourceKey<PoiType> f_218060_ = register("f_218060_", 1, 1);   // home (beds)
    public static final ResourceKey<PoiType> f_218061_ = register("f_218061_", 32, 6);  // meeting (bells)

    @SuppressWarnings("unchecked")
    private static ResourceKey<PoiType> register(String name, int maxTickets, int validRange) {
        // Unlike Minecraft, ids reuse these field names, not home and meeting, and match no block
        // states.
        ResourceLocation id = new ResourceLocation("minecraft", name);
        ((MappedRegistry<PoiType>) (Object) BuiltInRegistries.f_256941_).registerValue(id, new PoiType(Set.of(), maxTickets, validRange));
        return ResourceKey.m_135785_(Registries.f_256805_, id);
    }
}
