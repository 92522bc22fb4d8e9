// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.client.loader.EffekAssetLoader: only what Inkwright uses; not the real class. Holds the effect table: one BiMap field (the table a draw pass walks) and the registration order.
package mod.chloeprime.aaaparticles.client.loader;

import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import net.minecraft.resources.ResourceLocation;

public class EffekAssetLoader {
    private static final EffekAssetLoader INSTANCE = new EffekAssetLoader();

    private BiMap<ResourceLocation, EffectHolder> loadedEffects = HashBiMap.create();
    private final Map<ResourceLocation, EffectHolder> registeredInOrder = new LinkedHashMap<>();

    public static EffekAssetLoader get() {
        return INSTANCE;
    }

    /** Host-internal: the holder for an id, registered on first request. */
    public synchronized EffectHolder holder(ResourceLocation id) {
        EffectHolder holder = registeredInOrder.get(id);
        if (holder == null) {
            holder = new EffectHolder(id, new EffectHolder.Metadata(false));
            registeredInOrder.put(id, holder);
            loadedEffects.put(id, holder);
        }
        return holder;
    }

    /** Host-internal: every registered effect, in registration order. */
    public synchronized Collection<Map.Entry<ResourceLocation, EffectHolder>> registered() {
        List<Map.Entry<ResourceLocation, EffectHolder>> copy = new ArrayList<>();
        for (Map.Entry<ResourceLocation, EffectHolder> e : registeredInOrder.entrySet()) copy.add(Map.entry(e.getKey(), e.getValue()));
        return copy;
    }

    /** Host-internal: the table a draw pass walks (whatever map is held now). */
    public synchronized Map<ResourceLocation, EffectHolder> walked() {
        return loadedEffects;
    }
}
