// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.blockentity;

import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.world.level.block.entity.BlockEntity;

@FunctionalInterface
public interface BlockEntityRendererProvider<T extends BlockEntity> {
    /** Host-internal: makes the renderer. */
    BlockEntityRenderer<T> create(Context context);

    /**
     * Unlike the real context, this one carries no font and takes none in its constructor.
     */
    class Context {
        private final BlockEntityRenderDispatcher blockEntityRenderDispatcher;
        private final BlockRenderDispatcher blockRenderDispatcher;
        private final ItemRenderer itemRenderer;
        private final EntityRenderDispatcher entityRenderer;
        private final EntityModelSet modelSet;

        public Context(BlockEntityRenderDispatcher blockEntityRenderDispatcher, BlockRenderDispatcher blockRenderDispatcher,
                ItemRenderer itemRenderer, EntityRenderDispatcher entityRenderer, EntityModelSet modelSet) {
            this.blockEntityRenderDispatcher = blockEntityRenderDispatcher;
            this.blockRenderDispatcher = blockRenderDispatcher;
            this.itemRenderer = itemRenderer;
            this.entityRenderer = entityRenderer;
            this.modelSet = modelSet;
        }

        public BlockEntityRenderDispatcher blockEntityRenderDispatcher() {
            return blockEntityRenderDispatcher;
        }

        public BlockRenderDispatcher blockRenderDispatcher() {
            return blockRenderDispatcher;
        }

        public EntityRenderDispatcher entityRenderer() {
            return entityRenderer;
        }

        public ItemRenderer itemRenderer() {
            return itemRenderer;
        }

        public EntityModelSet modelSet() {
            return modelSet;
        }

        public ModelPart bakeLayer(ModelLayerLocation layer) {
            return modelSet.m_171103_(layer);
        }
    }
}
