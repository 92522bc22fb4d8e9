// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.SmeltingRecipe: only what Inkwright uses; not the real class.
package net.minecraft.world.item.crafting;

public interface SmeltingRecipe extends Recipe<net.minecraft.world.Container> {
    @Override
    default RecipeType<?> type() {
        return RecipeType.f_44108_;
    }
}
