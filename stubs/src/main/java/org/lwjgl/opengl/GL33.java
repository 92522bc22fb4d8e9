// Stand-in for LWJGL's org.lwjgl.opengl.GL33: the plain GL device of GL11 under this name; not the real binding.
package org.lwjgl.opengl;

public class GL33 extends GL31 {
    protected GL33() {}
}
