// Stand-in for Forge 47's net.minecraftforge.common.brewing.IBrewingRecipe: only what Inkwright uses; not the real class.
package net.minecraftforge.common.brewing;

import net.minecraft.world.item.ItemStack;

public interface IBrewingRecipe {
    boolean isInput(ItemStack input);

    boolean isIngredient(ItemStack ingredient);

    ItemStack getOutput(ItemStack input, ItemStack ingredient);
}
