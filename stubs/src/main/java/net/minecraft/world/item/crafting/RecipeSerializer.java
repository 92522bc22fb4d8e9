// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeSerializer: only what Inkwright uses; not the real class.
package net.minecraft.world.item.crafting;

public interface RecipeSerializer<T extends Recipe<?>> {
}
