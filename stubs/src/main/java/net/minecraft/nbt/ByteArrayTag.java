// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ByteArrayTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class ByteArrayTag extends CollectionTag<ByteTag> {
    private byte[] data;

    public ByteArrayTag(byte[] data) {
        this.data = data;
    }

    public ByteArrayTag(List<Byte> values) {
        this.data = new byte[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    /** getAsXArray(): the live array */
    public byte[] m_128227_() {
        return data;
    }

    /**
     * Reads the array without charging its size to a byte quota, unlike Minecraft, which counts
     * every array it reads against an NbtAccounter limit.
     */
    static ByteArrayTag readPayload(DataInput in) throws IOException {
        int n = in.readInt();
        byte[] values = new byte[n];
        for (int i = 0; i < n; i++) values[i] = in.readByte();
        return new ByteArrayTag(values);
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (byte v : data) out.writeByte(v);
    }

    @Override
    public byte m_7060_() {
        return 7;
    }

    @Override
    public byte m_7264_() {
        return 1;
    }

    @Override
    public ByteArrayTag m_6426_() {
        return new ByteArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public ByteTag get(int i) {
        return ByteTag.m_128266_(data[i]);
    }

    @Override
    public ByteTag set(int i, ByteTag tag) {
        byte old = data[i];
        data[i] = tag.m_7063_();
        return ByteTag.m_128266_(old);
    }

    @Override
    public void add(int i, ByteTag tag) {
        byte[] grown = new byte[data.length + 1];
        System.arraycopy(data, 0, grown, 0, i);
        grown[i] = tag.m_7063_();
        System.arraycopy(data, i, grown, i + 1, data.length - i);
        data = grown;
    }

    @Override
    public ByteTag remove(int i) {
        byte old = data[i];
        byte[] shrunk = new byte[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, i);
        System.arraycopy(data, i + 1, shrunk, i, data.length - i - 1);
        data = shrunk;
        return ByteTag.m_128266_(old);
    }

    @Override
    public void clear() {
        data = new byte[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ByteArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        // Each element prints with a lowercase b suffix here, while Minecraft's string form writes
        // byte array elements with an uppercase B, as in [B;1B,2B].
        StringBuilder sb = new StringBuilder("[B;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]).append("b");
        }
        return sb.append(']').toString();
    }
}
