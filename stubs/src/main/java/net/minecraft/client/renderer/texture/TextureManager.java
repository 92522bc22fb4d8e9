// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureManager: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.texture;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** Textures by location; loading reads images through the resource manager, nothing is uploaded. */
public class TextureManager implements AutoCloseable {
    private static final Map<ResourceLocation, AbstractTexture> ALL = new ConcurrentHashMap<>();

    private final Map<ResourceLocation, AbstractTexture> byPath = new ConcurrentHashMap<>();
    private final ResourceManager resourceManager;

    public TextureManager(ResourceManager resourceManager) {
        this.resourceManager = resourceManager;
    }

    /** Host-internal: a manager that reads through the client's resource manager when a texture loads. */
    public TextureManager() {
        this(null);
    }

    private ResourceManager resources() {
        return resourceManager != null ? resourceManager : Minecraft.m_91087_().m_91098_();
    }

    /** Host-internal: the id of the texture registered at that location in any manager (0 when none). */
    public static int idOf(ResourceLocation location) {
        AbstractTexture t = location == null ? null : ALL.get(location);
        return t == null ? 0 : t.m_117963_();
    }

    public void m_118495_(ResourceLocation location, AbstractTexture texture) {
        try {
            ResourceManager resources = resources();
            if (resources != null) {
                texture.m_6704_(resources);
            }
        } catch (IOException | RuntimeException e) {
            // A texture that fails to load stays registered, as the missing texture would be drawn.
        }
        AbstractTexture old = byPath.put(location, texture);
        ALL.put(location, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    public AbstractTexture m_118506_(ResourceLocation location) {
        AbstractTexture t = byPath.get(location);
        if (t == null) {
            t = location.m_135815_().startsWith("textures/atlas/") ? new TextureAtlas(location) : new SimpleTexture(location);
            m_118495_(location, t);
        }
        return t;
    }

    public AbstractTexture m_174786_(ResourceLocation location, AbstractTexture fallback) {
        return byPath.getOrDefault(location, fallback);
    }

    @Override
    public void close() {
        byPath.values().forEach(AbstractTexture::close);
        byPath.clear();
    }
}
