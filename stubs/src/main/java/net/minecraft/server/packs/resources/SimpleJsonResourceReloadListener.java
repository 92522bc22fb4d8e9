// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener: only what Inkwright uses; not the real class.
package net.minecraft.server.packs.resources;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.profiling.ProfilerFiller;
import org.slf4j.Logger;
import com.mojang.logging.LogUtils;

/** Reads every NAMESPACE:DIRECTORY/....json into a map keyed by NAMESPACE:... (path without folder and suffix). */
public abstract class SimpleJsonResourceReloadListener extends SimplePreparableReloadListener<Map<ResourceLocation, JsonElement>> {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String SUFFIX = ".json";

    private final Gson gson;
    private final String directory;

    public SimpleJsonResourceReloadListener(Gson gson, String directory) {
        this.gson = gson;
        this.directory = directory;
    }

    @Override
    protected Map<ResourceLocation, JsonElement> m_5944_(ResourceManager manager, ProfilerFiller profiler) {
        Map<ResourceLocation, JsonElement> out = new HashMap<>();
        for (Map.Entry<ResourceLocation, Resource> e : manager.m_214159_(directory, id -> id.m_135815_().endsWith(SUFFIX)).entrySet()) {
            ResourceLocation file = e.getKey();
            String path = file.m_135815_();
            ResourceLocation id = new ResourceLocation(file.m_135827_(), path.substring(directory.length() + 1, path.length() - SUFFIX.length()));
            try (Reader reader = e.getValue().m_215508_()) {
                JsonElement json = gson.fromJson(reader, JsonElement.class);
                // putIfAbsent keeps the first file read for an id before throwing, unlike
                // Minecraft, whose put lets the later file replace it before the same throw.
                if (out.putIfAbsent(id, json) != null) throw new IllegalStateException("Duplicate data file ignored with ID " + id);
            } catch (IllegalArgumentException | IOException | JsonParseException ex) {
                LOGGER.error("Couldn't parse data file {} from {}", id, file, ex);
            }
        }
        return out;
    }
}
