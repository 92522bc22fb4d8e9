// Stand-in for LWJGL's org.lwjgl.opengl.GL: the capabilities of the plain GL device (GL11); not the real class.
package org.lwjgl.opengl;

public final class GL {
    private static final GLCapabilities CAPABILITIES = new GLCapabilities();

    private GL() {}

    public static GLCapabilities getCapabilities() {
        return CAPABILITIES;
    }
}
