// Stand-in for Minecraft 1.20.1's net.minecraft.client.resources.model.ModelManager (with Forge 47's getModel): only what Inkwright uses; not the real class. No models are baked: unknown ids give the (empty) missing model.
package net.minecraft.client.resources.model;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.resources.ResourceLocation;

public class ModelManager {
    private final Map<ResourceLocation, BakedModel> models = new ConcurrentHashMap<>();
    private final BakedModel missing = new PlainBakedModel(List.of(), false);

    public ModelManager() {
    }

    public BakedModel getModel(ResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel m_119422_(ModelResourceLocation location) {
        return models.getOrDefault(location, missing);
    }

    public BakedModel m_119409_() {
        return missing;
    }

    /** Host-internal: puts a baked model under an id (plain or model resource location). */
    public void registerModel(ResourceLocation location, BakedModel model) {
        models.put(location, model);
    }
}
