// Stand-in for LWJGL's org.lwjgl.opengl.GL15: the plain GL device of GL11 under this name; not the real binding.
package org.lwjgl.opengl;

public class GL15 extends GL14 {
    protected GL15() {}
}
