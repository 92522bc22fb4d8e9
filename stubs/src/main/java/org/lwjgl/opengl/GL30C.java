// Stand-in for LWJGL's org.lwjgl.opengl.GL30C: the plain GL device of GL11 under this name; not the real binding.
package org.lwjgl.opengl;

public class GL30C extends GL11 {
    protected GL30C() {}
}
