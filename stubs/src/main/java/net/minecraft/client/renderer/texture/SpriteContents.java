// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.SpriteContents: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

public class SpriteContents implements AutoCloseable {
    private final ResourceLocation name;
    private final int width;
    private final int height;

    public SpriteContents(ResourceLocation name, int width, int height) {
        this.name = name;
        this.width = width;
        this.height = height;
    }

    /** Host-internal. */
    public ResourceLocation name() {
        return name;
    }

    public int m_246492_() {
        return width;
    }

    public int m_245330_() {
        return height;
    }

    /** No pixels are held for atlas sprites: every texel counts as opaque. */
    public boolean m_245970_(int frame, int x, int y) {
        return false;
    }

    @Override
    public void close() {
    }
}
