// Stand-in for Forge 47's net.minecraftforge.common.loot.IGlobalLootModifier: only what Inkwright uses; not the real class.
package net.minecraftforge.common.loot;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.loot.LootContext;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

/** A modifier the host runs over the loot of every table it rolls. */
public interface IGlobalLootModifier {
    /**
     * The "conditions" list of a modifier. The stand-in has no loot-condition serializers, so only an empty list is
     * read; any condition is reported as an error.
     */
    Codec<LootItemCondition[]> LOOT_CONDITIONS_CODEC = Codec.STRING.listOf().flatXmap(
            list -> list.isEmpty() ? DataResult.success(new LootItemCondition[0])
                    : DataResult.error(() -> "loot modifier conditions are not supported by the stand-in: " + list),
            conditions -> conditions.length == 0 ? DataResult.success(List.<String>of())
                    : DataResult.error(() -> "loot modifier conditions cannot be written by the stand-in"));

    ObjectArrayList<ItemStack> apply(ObjectArrayList<ItemStack> generatedLoot, LootContext context);

    Codec<? extends IGlobalLootModifier> codec();
}
