// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.CraftingContainer: only what Inkwright uses; not the real class.
package net.minecraft.world.inventory;

public interface CraftingContainer extends net.minecraft.world.Container {
}
