// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.attributes.RangedAttribute: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.attributes;

public class RangedAttribute extends Attribute {
    private final double minValue;
    private final double maxValue;

    public RangedAttribute(String descriptionId, double defaultValue, double min, double max) {
        super(descriptionId, defaultValue);
        if (min > max) throw new IllegalArgumentException("Minimum value cannot be bigger than maximum value!");
        // This stub gives one message for either side of the range; Minecraft throws separate
        // messages for below minimum and above maximum.
        if (defaultValue < min || defaultValue > max) throw new IllegalArgumentException("Default value must lie within the range");
        this.minValue = min;
        this.maxValue = max;
    }

    public double m_147362_() { return maxValue; }

    @Override
    public double m_6740_(double value) {
        return Double.isNaN(value) ? minValue : Math.max(minValue, Math.min(maxValue, value));
    }
}
