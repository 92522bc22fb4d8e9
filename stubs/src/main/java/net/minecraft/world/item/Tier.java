// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Tier: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public interface Tier {
    int uses();

    float speed();

    float attackDamageBonus();

    int level();

    int enchantmentValue();

    net.minecraft.world.item.crafting.Ingredient repairIngredient();
}
