// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.FloatTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class FloatTag extends NumericTag {
    private final float value;

    private FloatTag(float value) {
        this.value = value;
    }

    /** valueOf(value) */
    public static FloatTag m_128566_(float value) {
        // Always makes a new tag, while Minecraft returns one shared tag whenever the value is
        // 0.0F.
        return new FloatTag(value);
    }

    static FloatTag readPayload(DataInput in) throws IOException {
        return new FloatTag(in.readFloat());
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeFloat(value);
    }

    @Override
    public byte m_7060_() {
        return 5;
    }

    @Override
    public FloatTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof FloatTag t && t.value == value;
    }

    @Override
    public int hashCode() {
        return Float.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "f";
    }
}
