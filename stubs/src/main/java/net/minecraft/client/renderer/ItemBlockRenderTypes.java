// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemBlockRenderTypes (with Forge 47's setRenderLayer): only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.world.level.block.Block;

public class ItemBlockRenderTypes {
    private static final Map<Block, RenderType> BY_BLOCK = new ConcurrentHashMap<>();

    @Deprecated
    public static void setRenderLayer(Block block, RenderType type) {
        BY_BLOCK.put(block, type);
    }

    /** Host-internal: the layer set for a block (solid when none was set). */
    public static RenderType renderLayerOf(Block block) {
        return BY_BLOCK.getOrDefault(block, RenderType.solid());
    }
}
