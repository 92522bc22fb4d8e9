// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeType: only what Inkwright uses; not the real class.
package net.minecraft.world.item.crafting;

public interface RecipeType<T extends Recipe<?>> {
    RecipeType<CraftingRecipe> f_44107_ = simple("crafting");
    RecipeType<SmeltingRecipe> f_44108_ = simple("smelting");

    /** Host-internal: a recipe type known by its name. */
    static <T extends Recipe<?>> RecipeType<T> simple(String name) {
        return new RecipeType<T>() {
            @Override
            public String toString() {
                return name;
            }
        };
    }
}
