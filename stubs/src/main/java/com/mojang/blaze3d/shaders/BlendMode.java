// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.shaders.BlendMode: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.shaders;

/** Holds its factors and remembers the last applied mode; no GL. */
public class BlendMode {
    private static BlendMode lastApplied;
    private final boolean opaque;
    private final int srcColor;
    private final int dstColor;
    private final int blendFunc;

    public BlendMode() {
        this.opaque = true;
        this.srcColor = 1;
        this.dstColor = 0;
        this.blendFunc = 32774;
    }

    public BlendMode(int src, int dst, int func) {
        this.opaque = false;
        this.srcColor = src;
        this.dstColor = dst;
        this.blendFunc = func;
    }

    public void m_85526_() {
        lastApplied = this;
    }

    /** Host-internal: the mode applied last. */
    public static BlendMode lastApplied() {
        return lastApplied;
    }

    /** Host-internal. */
    public boolean isOpaque() {
        return opaque;
    }

    /** Host-internal. */
    public int srcColor() {
        return srcColor;
    }

    public int dstColor() {
        return dstColor;
    }

    public int blendFunc() {
        return blendFunc;
    }
}
