// Stand-in for LWJGL's org.lwjgl.opengl.GL12: the plain GL device of GL11 under this name; not the real binding.
package org.lwjgl.opengl;

public class GL12 extends GL11 {
    protected GL12() {}
}
