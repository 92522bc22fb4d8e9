// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class LongTag extends NumericTag {
    private final long value;

    private LongTag(long value) {
        this.value = value;
    }

    /** valueOf(value) */
    public static LongTag m_128882_(long value) {
        // Always allocates a new tag, unlike the game, which hands back cached instances for
        // values from -128 to 1024.
        return new LongTag(value);
    }

    static LongTag readPayload(DataInput in) throws IOException {
        return new LongTag(in.readLong());
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public byte m_7060_() {
        return 4;
    }

    @Override
    public LongTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongTag t && t.value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "L";
    }
}
