// Stand-in for Minecraft 1.20.1's net.minecraft.util.valueproviders.UniformInt: only what Inkwright uses; not the real class.
package net.minecraft.util.valueproviders;

import net.minecraft.util.RandomSource;

public class UniformInt extends IntProvider {
    private final int min;
    private final int max;

    private UniformInt(int min, int max) {
        this.min = min;
        this.max = max;
    }

    /** of(min, max), both inclusive */
    public static UniformInt m_146622_(int min, int max) {
        if (max < min) throw new IllegalArgumentException("Max must be at least min, min_inclusive: " + min + ", max_inclusive: " + max);
        return new UniformInt(min, max);
    }

    @Override
    public int m_214085_(RandomSource random) {
        return random.m_216339_(min, max);
    }

    @Override
    public String toString() {
        return "[" + min + "-" + max + "]";
    }
}
