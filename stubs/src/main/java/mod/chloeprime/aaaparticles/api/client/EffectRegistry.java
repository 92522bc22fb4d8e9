// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.client.EffectRegistry: only what Inkwright uses; not the real class. Effects are registered the first time their id is asked for.
package mod.chloeprime.aaaparticles.api.client;

import java.util.Collection;
import java.util.Map;
import mod.chloeprime.aaaparticles.client.loader.EffekAssetLoader;
import net.minecraft.resources.ResourceLocation;

public final class EffectRegistry {
    private EffectRegistry() {
    }

    public static EffectHolder get(ResourceLocation id) {
        return EffekAssetLoader.get().holder(id);
    }

    public static Collection<Map.Entry<ResourceLocation, EffectHolder>> entries() {
        return EffekAssetLoader.get().registered();
    }
}
