// Stand-in for Minecraft 1.20.1's net.minecraft.tags.TagLoader: only what Inkwright uses; not the real class.
package net.minecraft.tags;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import org.slf4j.Logger;
import com.mojang.logging.LogUtils;

/**
 * Host-internal: reads data/NAMESPACE/tags/FOLDER/*.json ({"values": ["ns:id", "#ns:tag", {"id": ..., "required": false}]})
 * and binds each tag's members in its registry. Ids not in the registry are skipped.
 */
public final class TagLoader {
    private static final Logger LOGGER = LogUtils.getLogger();

    private TagLoader() {
    }

    /** The tags folder of a registry (the older plural names for blocks, items, entity types, fluids). */
    public static String folder(ResourceKey<? extends Registry<?>> registry) {
        String path = registry.m_135782_().m_135815_();
        return switch (path) {
            case "block" -> "tags/blocks";
            case "item" -> "tags/items";
            case "entity_type" -> "tags/entity_types";
            case "fluid" -> "tags/fluids";
            case "game_event" -> "tags/game_events";
            default -> "tags/" + path;
        };
    }

    /** Loads the tags of the usual registries: static ones from BuiltInRegistries, data-driven ones from access. */
    public static void loadAll(ResourceManager data, RegistryAccess access) {
        load(data, BuiltInRegistries.f_256975_);
        load(data, BuiltInRegistries.f_257033_);
        load(data, BuiltInRegistries.f_256780_);
        load(data, access.dataRegistry(Registries.f_268580_));
        load(data, access.dataRegistry(Registries.f_256952_));
    }

    public static <T> void load(ResourceManager data, MappedRegistry<T> registry) {
        String folder = folder(registry.key());
        Map<ResourceLocation, List<JsonElement>> raw = new LinkedHashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : data.m_214159_(folder, id -> id.m_135815_().endsWith(".json")).entrySet()) {
            String path = e.getKey().m_135815_();
            ResourceLocation tag = new ResourceLocation(e.getKey().m_135827_(), path.substring(folder.length() + 1, path.length() - 5));
            try (Reader reader = e.getValue().m_215508_()) {
                JsonObject json = JsonParser.parseReader(reader).getAsJsonObject();
                List<JsonElement> values = raw.computeIfAbsent(tag, t -> new ArrayList<>());
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                if (json.has("values")) json.getAsJsonArray("values").forEach(values::add);
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("Couldn't read tag file {}", e.getKey(), ex);
            }
        }
        for (ResourceLocation tag : raw.keySet()) {
            Set<T> members = new LinkedHashSet<>();
            resolve(tag, raw, registry, members, new HashSet<>());
            registry.bindTag(TagKey.m_203882_(registry.key(), tag), members);
        }
    }

    private static <T> void resolve(ResourceLocation tag, Map<ResourceLocation, List<JsonElement>> raw, MappedRegistry<T> registry,
                                    Set<T> into, Set<ResourceLocation> visiting) {
        if (!visiting.add(tag)) return;
        for (JsonElement value : raw.getOrDefault(tag, List.of())) {
            String id = value.isJsonObject() ? value.getAsJsonObject().get("id").getAsString() : value.getAsString();
            if (id.startsWith("#")) {
                ResourceLocation inner = ResourceLocation.m_135820_(id.substring(1));
                // A reference to a tag with no file adds nothing here, whereas the game counts it
                // as a missing required reference and drops the referring tag.
                if (inner != null) resolve(inner, raw, registry, into, visiting);
            } else {
                ResourceLocation rl = ResourceLocation.m_135820_(id);
                // Unknown ids are skipped one by one, and the entry's "required" flag is ignored;
                // the game treats entries as required by default and drops the whole tag when one
                // is missing.
                if (rl != null && registry.m_7804_(rl)) into.add(registry.m_7745_(rl));
            }
        }
    }
}
