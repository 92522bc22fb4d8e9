// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.Tiers: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

import net.minecraft.world.item.crafting.Ingredient;

public enum Tiers implements Tier {
    WOOD(0, 59, 2.0F, 0.0F, 15), STONE(1, 131, 4.0F, 1.0F, 5), IRON(2, 250, 6.0F, 2.0F, 14),
    DIAMOND(3, 1561, 8.0F, 3.0F, 10), GOLD(0, 32, 12.0F, 0.0F, 22), NETHERITE(4, 2031, 9.0F, 4.0F, 15);

    private final int level;
    private final int uses;
    private final float speed;
    private final float damage;
    private final int enchantmentValue;

    Tiers(int level, int uses, float speed, float damage, int enchantmentValue) {
        this.level = level;
        this.uses = uses;
        this.speed = speed;
        this.damage = damage;
        this.enchantmentValue = enchantmentValue;
    }

    @Override
    public int uses() {
        return uses;
    }

    @Override
    public float speed() {
        return speed;
    }

    @Override
    public float attackDamageBonus() {
        return damage;
    }

    @Override
    public int level() {
        return level;
    }

    @Override
    public int enchantmentValue() {
        return enchantmentValue;
    }

    /**
     * Empty for every tier here; in the game each tier names its own repair material, so no tier
     * accepts a repair item here.
     */
    @Override
    public Ingredient repairIngredient() {
        return Ingredient.EMPTY;
    }
}
