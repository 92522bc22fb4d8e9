// Stand-in for LWJGL's org.lwjgl.opengl.GLCapabilities: the plain GL device offers no extensions; not the real class.
package org.lwjgl.opengl;

public final class GLCapabilities {
    public final boolean GL_EXT_texture_filter_anisotropic = false;
    public final boolean GL_ARB_texture_filter_anisotropic = false;

    GLCapabilities() {}
}
