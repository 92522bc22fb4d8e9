// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.TransientCraftingContainer: only what Inkwright uses; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;

public class TransientCraftingContainer extends SimpleContainer implements CraftingContainer {
    public TransientCraftingContainer(AbstractContainerMenu menu, int width, int height) {
        super(width * height);
    }
}
