// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    public static final ByteTag f_128259_ = new ByteTag((byte) 0);
    public static final ByteTag f_128260_ = new ByteTag((byte) 1);

    /** valueOf(boolean) */
    public static ByteTag m_128273_(boolean value) {
        return value ? f_128260_ : f_128259_;
    }

    /** valueOf(value) */
    public static ByteTag m_128266_(byte value) {
        // Makes a new tag on every call, unlike Minecraft, which returns a cached instance for
        // each of the 256 byte values.
        return new ByteTag(value);
    }

    static ByteTag readPayload(DataInput in) throws IOException {
        return new ByteTag(in.readByte());
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeByte(value);
    }

    @Override
    public byte m_7060_() {
        return 1;
    }

    @Override
    public ByteTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteTag t && t.value == value;
    }

    @Override
    public int hashCode() {
        return Byte.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "b";
    }
}
