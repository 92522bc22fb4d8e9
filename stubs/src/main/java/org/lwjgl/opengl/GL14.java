// Stand-in for LWJGL's org.lwjgl.opengl.GL14: the plain GL device of GL11 under this name; not the real binding.
package org.lwjgl.opengl;

public class GL14 extends GL12 {
    protected GL14() {}
}
