// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.client.internal.RenderStateCapture: only what Inkwright uses; not the real class.
package mod.chloeprime.aaaparticles.client.internal;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;

public final class RenderStateCapture {
    public static final RenderTarget DISTORTION_BACKGROUND = new TextureTarget(1, 1, false, false);

    private RenderStateCapture() {
    }
}
