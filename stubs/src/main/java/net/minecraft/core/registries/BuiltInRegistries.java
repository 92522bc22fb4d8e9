// Stand-in for Minecraft 1.20.1's net.minecraft.core.registries.BuiltInRegistries: only what Inkwright uses; not the real class.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.particles.ParticleType;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;

/**
 * The game's static registries. Host-internal: {@link #byKey} finds the registry for a registry key (creating an
 * empty one for keys with no field here, e.g. a mod's own registry), so Forge's registries can share them.
 */
public class BuiltInRegistries {
    private static final Map<ResourceLocation, MappedRegistry<?>> ALL = new ConcurrentHashMap<>();

    public static final MappedRegistry<Block> f_256975_ = make(Registries.f_256747_, "f_50016_");
    public static final MappedRegistry<Item> f_257033_ = make(Registries.f_256913_, "f_41852_");
    public static final MappedRegistry<EntityType<?>> f_256780_ = make(Registries.f_256939_, null);
    public static final MappedRegistry<MobEffect> f_256974_ = make(Registries.f_256929_, null);
    public static final MappedRegistry<ParticleType<?>> f_257034_ = make(Registries.f_256890_, null);
    public static final MappedRegistry<SoundEvent> f_256894_ = make(Registries.f_256840_, null);
    public static final MappedRegistry<BlockEntityType<?>> f_257049_ = make(Registries.f_256922_, null);
    public static final MappedRegistry<Attribute> f_256951_ = make(Registries.f_256728_, null);
    public static final MappedRegistry<PoiType> f_256941_ = make(Registries.f_256805_, null);

    private static <T> MappedRegistry<T> make(ResourceKey<? extends Registry<T>> key, String defaultPath) {
        MappedRegistry<T> registry = new MappedRegistry<>(key, defaultPath == null ? null : new ResourceLocation("minecraft", defaultPath));
        ALL.put(key.m_135782_(), registry);
        return registry;
    }

    /** Host-internal: the static registry for a registry key; an empty one is made for keys not listed above. */
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> byKey(ResourceKey<? extends Registry<T>> key) {
        return (MappedRegistry<T>) ALL.computeIfAbsent(key.m_135782_(), id -> new MappedRegistry<>(key));
    }

    /** Host-internal: the static registry with this registry id (e.g. inkwright:glyph), or null. */
    @SuppressWarnings("unchecked")
    public static <T> MappedRegistry<T> byId(ResourceLocation registryId) {
        return (MappedRegistry<T>) ALL.get(registryId);
    }
}
