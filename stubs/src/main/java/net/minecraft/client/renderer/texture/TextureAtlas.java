// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.TextureAtlas: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/** An atlas that hands out one sprite per name, each covering the whole (notional) atlas. */
public class TextureAtlas extends AbstractTexture {
    /** The block atlas. */
    public static final ResourceLocation f_118260_ = new ResourceLocation("textures/atlas/blocks.png");

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    @Override
    public void m_6704_(ResourceManager manager) {
    }

    public TextureAtlasSprite m_118316_(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> new TextureAtlasSprite(location, new SpriteContents(n, 16, 16), 16, 16, 0, 0));
    }
}
