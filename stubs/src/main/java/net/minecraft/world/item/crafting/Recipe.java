// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Recipe: only what Inkwright uses; not the real class.
package net.minecraft.world.item.crafting;

import net.minecraft.core.NonNullList;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public interface Recipe<C extends Container> {
    /** Host-internal: whether the container's contents fit this recipe. */
    boolean matches(C container, Level level);

    ItemStack m_5874_(C container, RegistryAccess registries);

    ItemStack m_8043_(RegistryAccess registries);

    default NonNullList<Ingredient> m_7527_() {
        return NonNullList.m_122780_(0, Ingredient.EMPTY);
    }

    default boolean m_5598_() {
        return false;
    }

    ResourceLocation m_6423_();

    /** Host-internal: the kind of recipe. */
    RecipeType<?> type();
}
