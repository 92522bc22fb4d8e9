// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ShortTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ShortTag extends NumericTag {
    private final short value;

    private ShortTag(short value) {
        this.value = value;
    }

    /** valueOf(value) */
    public static ShortTag m_129258_(short value) {
        // Always allocates a new tag, unlike the game, which hands back cached instances for
        // values from -128 to 1024.
        return new ShortTag(value);
    }

    static ShortTag readPayload(DataInput in) throws IOException {
        return new ShortTag(in.readShort());
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public byte m_7060_() {
        return 2;
    }

    @Override
    public ShortTag m_6426_() {
        return this;
    }

    @Override
    public Number m_8103_() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ShortTag t && t.value == value;
    }

    @Override
    public int hashCode() {
        return Short.hashCode(value);
    }

    @Override
    public String toString() {
        return value + "s";
    }
}
