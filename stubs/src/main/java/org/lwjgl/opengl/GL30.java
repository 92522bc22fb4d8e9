// Stand-in for LWJGL's org.lwjgl.opengl.GL30: the plain GL device of GL11 under this name; not the real binding.
package org.lwjgl.opengl;

public class GL30 extends GL15 {
    protected GL30() {}
}
