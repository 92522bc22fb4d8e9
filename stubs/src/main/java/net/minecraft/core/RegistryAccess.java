// Stand-in for Minecraft 1.20.1's net.minecraft.core.RegistryAccess: only what Inkwright uses; not the real class.
package net.minecraft.core;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagLoader;
import net.minecraft.world.damagesource.DamageType;

/**
 * The registries a server (or level) sees. The static ones are the BuiltInRegistries; the data-driven ones
 * (dimensions, dimension types, structures, biomes, damage types) are held here, one set per access object.
 * Host-internal: {@link #host()} makes one, {@link #dataRegistry} gives a data-driven registry to fill.
 */
public class RegistryAccess {
    private static final Set<ResourceLocation> DATA_DRIVEN = Set.of(
            Registries.f_256858_.m_135782_(), Registries.f_256787_.m_135782_(), Registries.f_256944_.m_135782_(),
            Registries.f_256952_.m_135782_(), Registries.f_268580_.m_135782_());

    private final Map<ResourceLocation, MappedRegistry<?>> data = new ConcurrentHashMap<>();

    protected RegistryAccess() {
    }

    public static RegistryAccess host() {
        return new RegistryAccess();
    }

    /** Host-internal: the data-driven registry of this access (created empty on first use). */
    @SuppressWarnings("unchecked")
    public <E> MappedRegistry<E> dataRegistry(ResourceKey<? extends Registry<E>> key) {
        return (MappedRegistry<E>) data.computeIfAbsent(key.m_135782_(), id -> new MappedRegistry<>(key));
    }

    /**
     * Host-internal: reads the data-driven entries the stand-in understands from data packs: damage types
     * (data/NAMESPACE/damage_type/*.json: message_id, exhaustion), structures (worldgen/structure) and every tag (TagLoader).
     */
    public void loadData(ResourceManager data) {
        MappedRegistry<DamageType> damageTypes = dataRegistry(Registries.f_268580_);
        String folder = "damage_type";
        for (Map.Entry<ResourceLocation, Resource> e : data.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring(folder.length() + 1, path.length() - 5));
            try (Reader reader = e.getValue().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                float exhaustion = json.has("exhaustion") ? json.get("exhaustion").getAsFloat() : 0.0F;
                damageTypes.registerValue(id, new DamageType(json.get("message_id").getAsString(), exhaustion));
            } catch (IOException | RuntimeException ex) {
                throw new IllegalStateException("bad damage type file " + e.getKey(), ex);
            }
        }
        // Structures (data/NAMESPACE/worldgen/structure/*.json), decoded by the codec of their registered structure type.
        MappedRegistry<net.minecraft.world.level.levelgen.structure.Structure> structures = dataRegistry(Registries.f_256944_);
        folder = "worldgen/structure";
        for (Map.Entry<ResourceLocation, Resource> e : data.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation id = new ResourceLocation(e.getKey().m_135827_(), path.substring(folder.length() + 1, path.length() - 5));
            try (Reader reader = e.getValue().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                net.minecraft.world.level.levelgen.structure.StructureType<?> type =
                        BuiltInRegistries.byKey(Registries.f_256938_).m_7745_(new ResourceLocation(json.get("type").getAsString()));
                if (type == null) continue; // a structure type no loaded mod registers
                type.m_226884_().parse(com.mojang.serialization.JsonOps.INSTANCE, json)
                        .resultOrPartial(error -> System.out.println("[data] structure " + id + " not loaded: " + error))
                        .ifPresent(structure -> structures.registerValue(id, structure));
            } catch (IOException | RuntimeException ex) {
                System.out.println("[data] structure " + id + " not loaded: " + ex);
            }
        }
        TagLoader.loadAll(data, this);
    }

    /** registryOrThrow(key) */
    public <E> Registry<E> m_175515_(ResourceKey<? extends Registry<? extends E>> key) {
        ResourceKey<? extends Registry<E>> k = cast(key);
        if (DATA_DRIVEN.contains(key.m_135782_())) return dataRegistry(k);
        return BuiltInRegistries.byKey(k);
    }

    @SuppressWarnings("unchecked")
    private static <E> ResourceKey<? extends Registry<E>> cast(ResourceKey<? extends Registry<? extends E>> key) {
        return (ResourceKey<? extends Registry<E>>) (Object) key;
    }
}
