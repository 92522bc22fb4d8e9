// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.entity.ItemRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.ItemModelShaper;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Looks item models up through the model manager; drawing them does nothing. */
public class ItemRenderer {
    private ItemModelShaper itemModelShaper;

    public ItemRenderer() {
    }

    public ItemRenderer(ModelManager modelManager) {
        this.itemModelShaper = new ItemModelShaper(modelManager);
    }

    public ItemModelShaper m_115103_() {
        if (itemModelShaper == null) {
            itemModelShaper = new ItemModelShaper(Minecraft.m_91087_().m_91304_());
        }
        return itemModelShaper;
    }

    /**
     * Ignores level, entity and seed and resolves no item overrides, unlike Minecraft.
     */
    public BakedModel m_174264_(ItemStack stack, Level level, LivingEntity entity, int seed) {
        return m_115103_().itemModel(stack);
    }

    /**
     * This and the static render draw nothing, unlike Minecraft, which emits the model's quads.
     */
    public void m_115189_(BakedModel model, ItemStack stack, int light, int overlay, PoseStack pose, VertexConsumer buffer) {
    }

    public void m_269128_(ItemStack stack, ItemDisplayContext context, int light, int overlay, PoseStack pose,
            MultiBufferSource buffers, Level level, int seed) {
    }
}
