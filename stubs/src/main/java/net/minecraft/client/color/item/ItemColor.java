// Stand-in for Minecraft 1.20.1's net.minecraft.client.color.item.ItemColor: only what Inkwright uses; not the real class.
package net.minecraft.client.color.item;

import net.minecraft.world.item.ItemStack;

@FunctionalInterface
public interface ItemColor {
    int getColor(ItemStack stack, int tintIndex);
}
