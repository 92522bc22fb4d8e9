// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.block.model.ItemTransforms: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer.block.model;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

/** The per-display-context transforms of an item model; contexts not set have the identity transform. */
public class ItemTransforms {
    private final Map<ItemDisplayContext, ItemTransform> byContext = new EnumMap<>(ItemDisplayContext.class);

    public ItemTransforms() {
    }

    /** Host-internal: sets the transform of one display context. */
    public ItemTransforms with(ItemDisplayContext context, ItemTransform transform) {
        byContext.put(context, transform);
        return this;
    }

    public ItemTransform m_269404_(ItemDisplayContext context) {
        return byContext.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
