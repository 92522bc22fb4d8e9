// Stand-in for Minecraft 1.20.1's net.minecraft.core.Rotations: only what Inkwright uses; not the real class.
package net.minecraft.core;

import net.minecraft.nbt.FloatTag;
import net.minecraft.nbt.ListTag;

public class Rotations {
    private final float x;
    private final float y;
    private final float z;

    public Rotations(float x, float y, float z) {
        this.x = Float.isInfinite(x) || Float.isNaN(x) ? 0.0F : x % 360.0F;
        this.y = Float.isInfinite(y) || Float.isNaN(y) ? 0.0F : y % 360.0F;
        this.z = Float.isInfinite(z) || Float.isNaN(z) ? 0.0F : z % 360.0F;
    }

    public Rotations(ListTag list) {
        this(list.m_128775_(0), list.m_128775_(1), list.m_128775_(2));
    }

    /** save() */
    public ListTag m_123155_() {
        ListTag list = new ListTag();
        list.add(FloatTag.m_128566_(x));
        list.add(FloatTag.m_128566_(y));
        list.add(FloatTag.m_128566_(z));
        return list;
    }

    public float m_123156_() {
        return x;
    }

    public float m_123157_() {
        return y;
    }

    public float m_123158_() {
        return z;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Rotations r && x == r.x && y == r.y && z == r.z;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(x) * 31 * 31 + Float.hashCode(y) * 31 + Float.hashCode(z);
    }
}
