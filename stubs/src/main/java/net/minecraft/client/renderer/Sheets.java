// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.Sheets: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.renderer.texture.TextureAtlas;

public class Sheets {
    /** Translucent, culled, on the block atlas. */
    public static RenderType m_110790_() {
        return RenderType.m_110458_(TextureAtlas.f_118260_);
    }
}
