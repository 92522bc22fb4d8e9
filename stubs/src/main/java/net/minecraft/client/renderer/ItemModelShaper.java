// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemModelShaper: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.world.item.ItemStack;

public class ItemModelShaper {
    private final ModelManager modelManager;

    public ItemModelShaper(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public ModelManager m_109393_() {
        return modelManager;
    }

    /** Host-internal: the model of an item (the missing model: no item models are baked). */
    public BakedModel itemModel(ItemStack stack) {
        return modelManager.m_119409_();
    }
}
