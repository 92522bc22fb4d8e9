// Stand-in for LWJGL's org.lwjgl.opengl.GL31: the plain GL device of GL11 under this name; not the real binding.
package org.lwjgl.opengl;

public class GL31 extends GL30 {
    protected GL31() {}
}
