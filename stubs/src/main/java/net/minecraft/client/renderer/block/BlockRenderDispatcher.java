// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.BlockRenderDispatcher: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.block;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.world.level.block.state.BlockState;

/** Looks block models up through the model manager; drawing blocks does nothing. */
public class BlockRenderDispatcher {
    private BlockModelShaper blockModelShaper;

    public BlockRenderDispatcher() {
    }

    public BlockModelShaper m_110907_() {
        if (blockModelShaper == null) {
            blockModelShaper = new BlockModelShaper(Minecraft.m_91087_().m_91304_());
        }
        return blockModelShaper;
    }

    public void m_110912_(BlockState state, PoseStack pose, MultiBufferSource buffers, int light, int overlay) {
    }
}
