// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.RecipeManager: only what Inkwright uses; not the real class.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.world.Container;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final List<Recipe<?>> recipes = new ArrayList<>();

    /** Host-internal: add a recipe (the real game reads them from data packs). */
    public void addRecipe(Recipe<?> recipe) {
        recipes.add(recipe);
    }

    @SuppressWarnings("unchecked")
    public <C extends Container, T extends Recipe<C>> List<T> m_44013_(RecipeType<T> type) {
        List<T> out = new ArrayList<>();
        for (Recipe<?> r : recipes) if (r.type() == type) out.add((T) r);
        return out;
    }

    public <C extends Container, T extends Recipe<C>> Optional<T> m_44015_(RecipeType<T> type, C container, Level level) {
        for (T r : m_44013_(type)) if (r.matches(container, level)) return Optional.of(r);
        return Optional.empty();
    }
}
