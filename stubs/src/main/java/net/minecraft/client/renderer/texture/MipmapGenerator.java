// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.texture.MipmapGenerator: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

/** Builds a mip chain by averaging 2x2 blocks of each level (plain box filter). */
public class MipmapGenerator {
    public static NativeImage[] m_246246_(NativeImage[] images, int levels) {
        if (levels + 1 <= images.length) {
            return images;
        }
        NativeImage[] out = new NativeImage[levels + 1];
        out[0] = images[0];
        for (int k = 1; k <= levels; k++) {
            if (k < images.length) {
                out[k] = images[k];
                continue;
            }
            NativeImage prev = out[k - 1];
            int w = Math.max(1, prev.m_84982_() >> 1), h = Math.max(1, prev.m_85084_() >> 1);
            NativeImage next = new NativeImage(w, h, false);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int[] sum = new int[4];
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            int p = prev.m_84985_(Math.min(prev.m_84982_() - 1, x * 2 + dx), Math.min(prev.m_85084_() - 1, y * 2 + dy));
                            for (int c = 0; c < 4; c++) {
                                sum[c] += p >>> (c * 8) & 0xFF;
                            }
                        }
                    }
                    int packed = 0;
                    for (int c = 0; c < 4; c++) {
                        // Each channel is a plain mean of four texels, where Minecraft blends with
                        // gamma correction and alpha weighting; bytes 255, 255, 0 and 0 give 510 /
                        // 4 = 127.
                        packed |= (sum[c] / 4) << (c * 8);
                    }
                    next.m_84988_(x, y, packed);
                }
            }
            out[k] = next;
        }
        return out;
    }
}
