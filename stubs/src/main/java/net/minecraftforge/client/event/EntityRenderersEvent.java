// Stand-in for Forge 47's net.minecraftforge.client.event.EntityRenderersEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.client.event;

import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.EntityRenderers;
import net.minecraft.client.renderer.entity.LivingEntityRenderer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

import org.jetbrains.annotations.Nullable;

public abstract class EntityRenderersEvent extends Event implements IModBusEvent {
    protected EntityRenderersEvent() {}

    /** Layer definitions go into the client's EntityModelSet. */
    public static class RegisterLayerDefinitions extends EntityRenderersEvent {
        public RegisterLayerDefinitions() {}

        /**
         * Calls the supplier at once and adds the layer to the client's model set. Forge instead
         * keeps the supplier and calls it later, when the layer definitions are built.
         */
        public void registerLayerDefinition(ModelLayerLocation layerLocation, Supplier<LayerDefinition> supplier) {
            Minecraft.m_91087_().m_167973_().registerLayer(layerLocation, supplier.get());
        }
    }

    /** Renderer providers go into EntityRenderers / BlockEntityRenderers. */
    public static class RegisterRenderers extends EntityRenderersEvent {
        public RegisterRenderers() {}

        public <T extends Entity> void registerEntityRenderer(EntityType<? extends T> entityType, EntityRendererProvider<T> entityRendererProvider) {
            EntityRenderers.register(entityType, entityRendererProvider);
        }

        public <T extends BlockEntity> void registerBlockEntityRenderer(BlockEntityType<? extends T> blockEntityType,
                                                                       BlockEntityRendererProvider<T> blockEntityRendererProvider) {
            BlockEntityRenderers.register(blockEntityType, blockEntityRendererProvider);
        }
    }

    /** Fired after the renderers were made (Minecraft's dispatchers' createRenderers). */
    public static class AddLayers extends EntityRenderersEvent {
        public AddLayers() {}

        public Set<String> getSkins() {
            return Minecraft.m_91087_().m_91290_().getSkinMap().keySet();
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public <R extends EntityRenderer<?>> R getSkin(String skinName) {
            return (R) Minecraft.m_91087_().m_91290_().getSkinMap().get(skinName);
        }

        @Nullable
        @SuppressWarnings("unchecked")
        public <T extends LivingEntity, R extends LivingEntityRenderer<T, ? extends net.minecraft.client.model.EntityModel<T>>> R getRenderer(EntityType<? extends T> entityType) {
            return (R) Minecraft.m_91087_().m_91290_().renderers().get(entityType);
        }

        public EntityModelSet getEntityModels() {
            return Minecraft.m_91087_().m_167973_();
        }
    }
}
