// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.AbstractTexture: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.texture;

import java.io.IOException;

import com.mojang.blaze3d.platform.TextureUtil;

import net.minecraft.server.packs.resources.ResourceManager;

/** A texture id from a counter plus its filter flags; nothing is uploaded. */
public abstract class AbstractTexture implements AutoCloseable {
    private int id = -1;
    protected boolean f_117951_;
    protected boolean f_117952_;

    public void m_117960_(boolean blur, boolean mipmap) {
        this.f_117951_ = blur;
        this.f_117952_ = mipmap;
    }

    public int m_117963_() {
        if (id == -1) {
            id = TextureUtil.generateTextureId();
        }
        return id;
    }

    public abstract void m_6704_(ResourceManager manager) throws IOException;

    public void m_117966_() {
    }

    @Override
    public void close() {
    }
}
