// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.storage.loot.functions.LootItemFunction: only what Inkwright uses; not the real class.
package net.minecraft.world.level.storage.loot.functions;

import java.util.function.BiFunction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemFunction extends BiFunction<ItemStack, LootContext, ItemStack> {
    LootItemFunctionType m_7162_();
}
