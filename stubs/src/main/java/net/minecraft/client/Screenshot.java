// Stand-in for Minecraft 1.20.1's net.minecraft.client.Screenshot: only what Inkwright uses; not the real class. No frame is ever drawn, so a shot is a blank image of the target's size.
package net.minecraft.client;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.platform.NativeImage;

public class Screenshot {
    public static NativeImage m_92279_(RenderTarget target) {
        return new NativeImage(Math.max(1, target.f_83915_), Math.max(1, target.f_83916_), false);
    }
}
