// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.client.render.RenderUtil: only what Inkwright uses; not the real class. The code is GL drawing: it runs only when a GL context is current (never in the stand-in).
package mod.chloeprime.aaaparticles.client.render;

import org.lwjgl.opengl.GL;

public final class RenderUtil {
    private RenderUtil() {
    }

    public static void runPixelStoreCodeSafely(Runnable code) {
        try {
            GL.getCapabilities();
        } catch (IllegalStateException noContext) {
            return;
        }
        code.run();
    }
}
