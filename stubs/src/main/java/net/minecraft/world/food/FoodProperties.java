// Stand-in for Minecraft 1.20.1's net.minecraft.world.food.FoodProperties: only what Inkwright uses; not the real class.
package net.minecraft.world.food;

public class FoodProperties {
    private final int nutrition;
    private final float saturationModifier;
    private final boolean isMeat;
    private final boolean canAlwaysEat;
    private final boolean fastFood;

    FoodProperties(int nutrition, float saturationModifier, boolean isMeat, boolean canAlwaysEat, boolean fastFood) {
        this.nutrition = nutrition;
        this.saturationModifier = saturationModifier;
        this.isMeat = isMeat;
        this.canAlwaysEat = canAlwaysEat;
        this.fastFood = fastFood;
    }

    public int m_38744_() { return nutrition; }
    public float m_38745_() { return saturationModifier; }

    public static class Builder {
        private int nutrition;
        private float saturationModifier;
        private boolean isMeat;
        private boolean canAlwaysEat;
        private boolean fastFood;

        public Builder m_38760_(int nutrition) { this.nutrition = nutrition; return this; }
        public Builder m_38758_(float modifier) { this.saturationModifier = modifier; return this; }
        /**
         * Every instance built here has isMeat, canAlwaysEat and fastFood false, as this Builder
         * cannot set them; Minecraft's can.
         */
        public FoodProperties m_38767_() { return new FoodProperties(nutrition, saturationModifier, isMeat, canAlwaysEat, fastFood); }
    }
}
