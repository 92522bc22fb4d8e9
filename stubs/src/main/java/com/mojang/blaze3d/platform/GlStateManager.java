// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.GlStateManager: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.platform;

/** No GL context exists: every call is a no-op. */
public class GlStateManager {
    public static void _bindTexture(int texture) {
    }

    public static void _texParameter(int target, int name, int value) {
    }

    public static void _texParameter(int target, int name, float value) {
    }

    public static void _pixelStore(int name, int value) {
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {
    }

    public static void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1, int dstX0, int dstY0,
            int dstX1, int dstY1, int mask, int filter) {
    }

    /**
     * Constants in these enums carry no GL value, unlike Minecraft's, where each constant holds
     * its GL enum number.
     */
    public enum SourceFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA,
        SRC_ALPHA_SATURATE, SRC_COLOR, ZERO
    }

    public enum DestFactor {
        CONSTANT_ALPHA, CONSTANT_COLOR, DST_ALPHA, DST_COLOR, ONE, ONE_MINUS_CONSTANT_ALPHA, ONE_MINUS_CONSTANT_COLOR,
        ONE_MINUS_DST_ALPHA, ONE_MINUS_DST_COLOR, ONE_MINUS_SRC_ALPHA, ONE_MINUS_SRC_COLOR, SRC_ALPHA, SRC_COLOR, ZERO
    }
}
