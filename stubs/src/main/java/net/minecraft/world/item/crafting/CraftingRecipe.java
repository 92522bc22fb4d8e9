// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.CraftingRecipe: only what Inkwright uses; not the real class.
package net.minecraft.world.item.crafting;

public interface CraftingRecipe extends Recipe<net.minecraft.world.inventory.CraftingContainer> {
    @Override
    default RecipeType<?> type() {
        return RecipeType.f_44107_;
    }
}
