// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class IntTag extends NumericTag {
    private final int value;

    private IntTag(int value) {
        this.value = value;
    }

    /** valueOf(value) */
    public static IntTag m_128679_(int value) {
        // Always makes a new tag, while Minecraft returns cached tags for values from -128 to
        // 1024.
        return new IntTag(value);
    }

    static IntTag readPayload(DataInput in) throws IOException {
        return new IntTag(in.readInt());
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeInt(value);
    }

    @Override
    public byte m_7060_() {
        return 3;
    }

    @Override
    public IntTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntTag t && t.value == value;
    }

    @Override
    public int hashCode() {
        return Integer.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "";
    }
}
