// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodData: only what Inkwright uses; not the real class.
package net.minecraft.world.food;

import net.minecraft.nbt.CompoundTag;

public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustionLevel;

    public void m_38707_(int food, float saturationModifier) {
        this.foodLevel = Math.min(food + foodLevel, 20);
        this.saturationLevel = Math.min(saturationLevel + food * saturationModifier * 2.0F, foodLevel);
    }
    public int m_38702_() { return foodLevel; }
    public void m_38705_(int food) { this.foodLevel = food; }
    public float m_38722_() { return saturationLevel; }
    public void m_38717_(float saturation) { this.saturationLevel = saturation; }
    public float m_150380_() { return exhaustionLevel; }
    public void m_150378_(float exhaustion) { this.exhaustionLevel = exhaustion; }
    public void m_38703_(float exhaustion) { this.exhaustionLevel = Math.min(exhaustionLevel + exhaustion, 40.0F); }

    /** One tick of hunger bookkeeping: exhaustion eats saturation, then food. */
    public void tick() {
        // Only the exhaustion step is kept: unlike the real tick, which takes the player, there is
        // no healing from a full bar and no starvation damage.
        if (exhaustionLevel > 4.0F) {
            exhaustionLevel -= 4.0F;
            if (saturationLevel > 0.0F) saturationLevel = Math.max(saturationLevel - 1.0F, 0.0F);
            else foodLevel = Math.max(foodLevel - 1, 0);
        }
    }

    public void m_38715_(CompoundTag tag) {
        if (!tag.m_128425_("foodLevel", 99)) return;
        foodLevel = tag.m_128451_("foodLevel");
        saturationLevel = tag.m_128457_("foodSaturationLevel");
        exhaustionLevel = tag.m_128457_("foodExhaustionLevel");
    }
    public void m_38719_(CompoundTag tag) {
        tag.m_128405_("foodLevel", foodLevel);
        tag.m_128350_("foodSaturationLevel", saturationLevel);
        tag.m_128350_("foodExhaustionLevel", exhaustionLevel);
    }
}
