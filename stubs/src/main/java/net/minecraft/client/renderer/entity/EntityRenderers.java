// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.EntityRenderers: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.entity;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.client.renderer.entity.player.PlayerRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** The renderer providers by entity type (Forge's RegisterRenderers puts them here). */
public class EntityRenderers {
    private static final Map<EntityType<?>, EntityRendererProvider<?>> PROVIDERS = new LinkedHashMap<>();

    /** Host-internal: what Forge's RegisterRenderers.registerEntityRenderer does. */
    public static <T extends Entity> void register(EntityType<? extends T> type, EntityRendererProvider<T> provider) {
        PROVIDERS.put(type, provider);
    }

    /** Host-internal: one renderer per registered type. */
    public static Map<EntityType<?>, EntityRenderer<?>> createEntityRenderers(EntityRendererProvider.Context context) {
        Map<EntityType<?>, EntityRenderer<?>> out = new LinkedHashMap<>();
        PROVIDERS.forEach((type, provider) -> out.put(type, provider.m_174009_(context)));
        return out;
    }

    /** Host-internal: the two player renderers by skin model name. */
    public static Map<String, EntityRenderer<? extends AbstractClientPlayer>> createPlayerRenderers(EntityRendererProvider.Context context) {
        Map<String, EntityRenderer<? extends AbstractClientPlayer>> out = new LinkedHashMap<>();
        out.put("default", new PlayerRenderer(context, false));
        out.put("slim", new PlayerRenderer(context, true));
        return out;
    }
}
