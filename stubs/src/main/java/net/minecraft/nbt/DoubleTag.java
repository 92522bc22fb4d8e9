// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.DoubleTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class DoubleTag extends NumericTag {
    private final double value;

    private DoubleTag(double value) {
        this.value = value;
    }

    /** valueOf(value) */
    public static DoubleTag m_128500_(double value) {
        // Always makes a new tag, while Minecraft returns one shared tag whenever the value is
        // 0.0.
        return new DoubleTag(value);
    }

    static DoubleTag readPayload(DataInput in) throws IOException {
        return new DoubleTag(in.readDouble());
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeDouble(value);
    }

    @Override
    public byte m_7060_() {
        return 6;
    }

    @Override
    public DoubleTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DoubleTag t && t.value == value;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "d";
    }
}
