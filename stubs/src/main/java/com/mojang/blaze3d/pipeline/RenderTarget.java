// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.pipeline.RenderTarget: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.platform.TextureUtil;

/** Holds its size, ids and clear colour; no framebuffer exists. */
public abstract class RenderTarget {
    public int f_83915_;
    public int f_83916_;
    private int viewWidth;
    private int viewHeight;
    private final boolean useDepth;
    public int f_83920_ = -1;
    private int colorTextureId = -1;
    private int depthBufferId = -1;
    private final float[] clearChannels = {1.0F, 1.0F, 1.0F, 0.0F};
    private int filterMode = 9728;

    protected RenderTarget(boolean useDepth) {
        this.useDepth = useDepth;
    }

    /**
     * This stub ignores clearError and only records the sizes and hands out counter ids, unlike
     * Minecraft, which allocates real GL buffers.
     */
    public void m_83941_(int width, int height, boolean clearError) {
        m_83930_();
        createBuffers(width, height);
    }

    private void createBuffers(int width, int height) {
        this.viewWidth = width;
        this.viewHeight = height;
        this.f_83915_ = width;
        this.f_83916_ = height;
        this.f_83920_ = TextureUtil.generateTextureId();
        this.colorTextureId = TextureUtil.generateTextureId();
        if (useDepth) {
            this.depthBufferId = TextureUtil.generateTextureId();
        }
    }

    public void m_83930_() {
        f_83920_ = -1;
        colorTextureId = -1;
        depthBufferId = -1;
    }

    private boolean stencilEnabled;

    /** Forge: asks for a stencil buffer on this target. */
    public void enableStencil() {
        stencilEnabled = true;
    }

    /** Forge. */
    public boolean isStencilEnabled() {
        return stencilEnabled;
    }

    public void m_83945_(RenderTarget other) {
    }

    public void m_83936_(int filterMode) {
        this.filterMode = filterMode;
    }

    public void m_83931_(float r, float g, float b, float a) {
        clearChannels[0] = r;
        clearChannels[1] = g;
        clearChannels[2] = b;
        clearChannels[3] = a;
    }

    public void m_83947_(boolean setViewport) {
    }

    public void m_83954_(boolean clearError) {
    }

    public int m_83975_() {
        return colorTextureId;
    }

    public int m_83980_() {
        return depthBufferId;
    }
}
