// Stand-in for Forge 47's net.minecraftforge.common.brewing.BrewingRecipeRegistry: only what Inkwright uses; not the real class.
package net.minecraftforge.common.brewing;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/** The brewing recipes added through addRecipe (the stand-in carries no vanilla potion recipes). */
public class BrewingRecipeRegistry {
    private static final List<IBrewingRecipe> recipes = new ArrayList<>();

    public static boolean addRecipe(IBrewingRecipe recipe) {
        return recipes.add(recipe);
    }

    public static List<IBrewingRecipe> getRecipes() {
        return Collections.unmodifiableList(recipes);
    }

    public static ItemStack getOutput(ItemStack input, ItemStack ingredient) {
        if (input.m_41619_() || input.m_41613_() != 1 || ingredient.m_41619_()) return ItemStack.f_41583_;
        // With no recipe added, every pair gives the empty stack; in Forge a vanilla recipe is
        // always first in this list, so vanilla potions brew without any added recipe.
        for (IBrewingRecipe recipe : recipes) {
            ItemStack output = recipe.getOutput(input, ingredient);
            if (!output.m_41619_()) return output;
        }
        return ItemStack.f_41583_;
    }

    public static boolean hasOutput(ItemStack input, ItemStack ingredient) {
        return !getOutput(input, ingredient).m_41619_();
    }

    public static boolean canBrew(NonNullList<ItemStack> inputs, ItemStack ingredient, int[] inputIndexes) {
        if (ingredient.m_41619_()) return false;
        for (int i : inputIndexes) if (hasOutput(inputs.get(i), ingredient)) return true;
        return false;
    }

    public static void brewPotions(NonNullList<ItemStack> inputs, ItemStack ingredient, int[] inputIndexes) {
        for (int i : inputIndexes) {
            ItemStack output = getOutput(inputs.get(i), ingredient);
            if (!output.m_41619_()) inputs.set(i, output);
        }
    }

    public static boolean isValidIngredient(ItemStack stack) {
        if (stack.m_41619_()) return false;
        for (IBrewingRecipe recipe : recipes) if (recipe.isIngredient(stack)) return true;
        return false;
    }

    public static boolean isValidInput(ItemStack stack) {
        if (stack.m_41613_() != 1) return false;
        for (IBrewingRecipe recipe : recipes) if (recipe.isInput(stack)) return true;
        return false;
    }
}
