// Stand-in for Minecraft 1.20.1's net.minecraft.client.particle.SpriteSet: only what Inkwright uses; not the real class.
package net.minecraft.client.particle;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.util.RandomSource;

public interface SpriteSet {
    TextureAtlasSprite m_5819_(int index, int count);

    TextureAtlasSprite pick(RandomSource random);
}
