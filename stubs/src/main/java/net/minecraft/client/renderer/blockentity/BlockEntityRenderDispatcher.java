// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.blockentity;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;


import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntityType;

public class BlockEntityRenderDispatcher {
    private Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers = new LinkedHashMap<>();

    public BlockEntityRenderDispatcher() {
    }

    /** Host-internal: builds every registered block entity renderer (what a resource reload does). */
    public void createRenderers() {
        Minecraft mc = Minecraft.m_91087_();
        this.renderers = BlockEntityRenderers.createRenderers(new BlockEntityRendererProvider.Context(this, mc.m_91289_(),
                mc.m_91291_(), mc.m_91290_(), mc.m_167973_()));
    }

    /** Host-internal: the renderers by block entity type. */
    public Map<BlockEntityType<?>, BlockEntityRenderer<?>> renderers() {
        return Collections.unmodifiableMap(renderers);
    }
}
