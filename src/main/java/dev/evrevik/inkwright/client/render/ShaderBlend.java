package dev.evrevik.inkwright.client.render;

import com.mojang.blaze3d.shaders.BlendMode;

/**
 * Applies the opaque blend and then the usual alpha blend, so the shared blend
 * state ends at the standard source-alpha blend.
 */
public final class ShaderBlend {

    private static final BlendMode OPAQUE = new BlendMode();
    // GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA, GL_FUNC_ADD
    private static final BlendMode VANILLA = new BlendMode(770, 771, 32774);

    private ShaderBlend() {}

    public static void settle() {
        // The standard alpha blend is applied last, so the shared state always ends on it.
        OPAQUE.m_85526_();
        VANILLA.m_85526_();
    }
}
