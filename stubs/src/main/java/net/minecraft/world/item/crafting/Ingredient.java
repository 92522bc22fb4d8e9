// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.crafting.Ingredient: only what Inkwright uses; not the real class.
package net.minecraft.world.item.crafting;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of());

    private final List<Item> items;

    protected Ingredient(List<Item> items) {
        this.items = items;
    }

    /**
     * Air is kept in the list here, but Minecraft filters out empty stacks, so an ingredient built
     * only from air becomes EMPTY there.
     */
    public static Ingredient m_43929_(ItemLike... items) {
        return new Ingredient(Arrays.stream(items).map(ItemLike::m_5456_).toList());
    }

    public ItemStack[] m_43908_() {
        return items.stream().map(ItemStack::new).toArray(ItemStack[]::new);
    }

    public boolean m_43947_() {
        return items.isEmpty();
    }

    @Override
    public boolean test(ItemStack stack) {
        if (stack == null) return false;
        if (items.isEmpty()) return stack.m_41619_();
        return items.contains(stack.m_41720_());
    }
}
