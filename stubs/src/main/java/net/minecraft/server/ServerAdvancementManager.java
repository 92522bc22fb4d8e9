// Stand-in for Minecraft 1.20.1's net.minecraft.server.ServerAdvancementManager: only what Inkwright uses; not the real class.
package net.minecraft.server;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;

/** The advancements of data/NAMESPACE/advancements/*.json: ids and criterion names. */
public class ServerAdvancementManager extends SimpleJsonResourceReloadListener {
    /**
     * Only each file's id and the keys of its criteria object are kept; Minecraft's manager also
     * reads parent, display, rewards and requirements and builds the advancement tree, none of
     * which happens here.
     */
    private final Map<ResourceLocation, Advancement> advancements = new LinkedHashMap<>();

    public ServerAdvancementManager() {
        super(new Gson(), "advancements");
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager, ProfilerFiller profiler) {
        advancements.clear();
        files.forEach((id, json) -> {
            List<String> criteria = new ArrayList<>();
            if (json.isJsonObject() && json.getAsJsonObject().has("criteria")) {
                criteria.addAll(json.getAsJsonObject().getAsJsonObject("criteria").keySet());
            }
            advancements.put(id, new Advancement(id, criteria));
        });
    }

    /** getAdvancement(id): null when there is none */
    public Advancement m_136041_(ResourceLocation id) {
        return advancements.get(id);
    }

}
