// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LightTexture: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import net.minecraft.world.level.dimension.DimensionType;

/** Packs block and sky light (0-15) into the lightmap coordinate int. */
public class LightTexture implements AutoCloseable {
    public static int m_109885_(int blockLight, int skyLight) {
        return blockLight << 4 | skyLight << 20;
    }

    public static int m_109883_(int packed) {
        return packed >> 4 & 0xFFFF;
    }

    public static int m_109894_(int packed) {
        return packed >> 20 & 0xFFFF;
    }

    /** Brightness of a light level as a 0..1 curve. */
    public static float m_234316_(DimensionType dimension, int lightLevel) {
        float f = lightLevel / 15.0F;
        return f / (4.0F - 3.0F * f);
    }

    @Override
    public void close() {
    }
}
