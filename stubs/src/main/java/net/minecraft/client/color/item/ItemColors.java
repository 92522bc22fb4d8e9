// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.item.ItemColors: only what Inkwright uses; not the real class. Holds the colour handlers registered per item; items without one are untinted (-1).
package net.minecraft.client.color.item;

import java.util.IdentityHashMap;
import java.util.Map;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class ItemColors {
    private final Map<Item, ItemColor> colors = new IdentityHashMap<>();

    public ItemColors() {
    }

    /** Host-internal: the tint for a stack (what the item renderer would use). */
    public int colorOf(ItemStack stack, int tintIndex) {
        ItemColor color = colors.get(stack.m_41720_());
        return color == null ? -1 : color.getColor(stack, tintIndex);
    }

    /** Host-internal (Forge's RegisterColorHandlersEvent.Item): the handler for these items. */
    public void register(ItemColor color, ItemLike... items) {
        for (ItemLike item : items) colors.put(item.m_5456_(), color);
    }
}
