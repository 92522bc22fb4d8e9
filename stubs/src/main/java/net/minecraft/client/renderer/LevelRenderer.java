// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.LevelRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import java.util.HashSet;
import java.util.Set;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockAndTintGetter;

/** Remembers which sections were marked dirty; the extra (fabulous) targets do not exist, as with fabulous off. */
public class LevelRenderer {
    private final Set<Long> dirtySections = new HashSet<>();

    public LevelRenderer() {
    }

    /** No lighting is computed by this host: every position is fully lit. */
    public static int m_109541_(BlockAndTintGetter level, BlockPos pos) {
        return LightTexture.m_109885_(15, 15);
    }

    public void m_109770_(int sectionX, int sectionY, int sectionZ) {
        dirtySections.add(((long) sectionX & 0x3FFFFF) << 42 | ((long) sectionY & 0xFFFFF) << 22 | ((long) sectionZ & 0x3FFFFF));
    }

    /** Host-internal: how many distinct sections have been marked dirty. */
    public int dirtySectionCount() {
        return dirtySections.size();
    }

    public RenderTarget m_109828_() {
        return null;
    }

    public RenderTarget m_109829_() {
        return null;
    }

    public RenderTarget m_109830_() {
        return null;
    }

    public RenderTarget m_109831_() {
        return null;
    }

    public RenderTarget m_109832_() {
        return null;
    }
}
