// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.BakedQuad: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.block.model;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
    }

    public int[] m_111303_() {
        return vertices;
    }

    /** Host-internal. */
    public int tintIndex() {
        return tintIndex;
    }

    /** Host-internal. */
    public Direction direction() {
        return direction;
    }

    /** Host-internal. */
    public TextureAtlasSprite sprite() {
        return sprite;
    }

    /** Host-internal. */
    public boolean shade() {
        return shade;
    }
}
