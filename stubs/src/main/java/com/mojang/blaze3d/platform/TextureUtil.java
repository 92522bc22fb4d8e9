// Stand-in for Minecraft 1.20.1's com.mojang.blaze3d.platform.TextureUtil: only what Inkwright uses; not the real class.
package com.mojang.blaze3d.platform;

import java.util.concurrent.atomic.AtomicInteger;

/** Hands out texture ids from a counter; no GL texture is made. */
public class TextureUtil {
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);

    public static int generateTextureId() {
        return NEXT_ID.getAndIncrement();
    }

    public static void releaseTextureId(int id) {
    }

    public static void prepareImage(int id, int width, int height) {
    }

    public static void prepareImage(int id, int maxLevel, int width, int height) {
    }

    public static void prepareImage(NativeImage.InternalGlFormat format, int id, int maxLevel, int width, int height) {
    }
}
