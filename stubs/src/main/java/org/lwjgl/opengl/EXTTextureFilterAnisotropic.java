// Stand-in for LWJGL's org.lwjgl.opengl.EXTTextureFilterAnisotropic: its two constants; not the real binding.
package org.lwjgl.opengl;

public final class EXTTextureFilterAnisotropic {
    public static final int GL_TEXTURE_MAX_ANISOTROPY_EXT = 34046;
    public static final int GL_MAX_TEXTURE_MAX_ANISOTROPY_EXT = 34047;

    private EXTTextureFilterAnisotropic() {}
}
