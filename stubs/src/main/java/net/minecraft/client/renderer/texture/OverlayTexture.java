// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.OverlayTexture: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.texture;

/** Packs overlay coordinates (white-flash u, hurt-tint v) into one int; no texture exists. */
public class OverlayTexture implements AutoCloseable {
    public static final int f_118083_ = m_118093_(0, 10);

    public static int m_118088_(float whiteFlash) {
        return (int) (whiteFlash * 15.0F);
    }

    public static int m_118096_(boolean hurt) {
        return hurt ? 3 : 10;
    }

    public static int m_118093_(int u, int v) {
        return u | v << 16;
    }

    @Override
    public void close() {
    }
}
