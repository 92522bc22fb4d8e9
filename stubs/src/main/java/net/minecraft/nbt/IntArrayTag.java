// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.IntArrayTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class IntArrayTag extends CollectionTag<IntTag> {
    private int[] data;

    public IntArrayTag(int[] data) {
        this.data = data;
    }

    public IntArrayTag(List<Integer> values) {
        this.data = new int[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    /** getAsXArray(): the live array */
    public int[] m_128648_() {
        return data;
    }

    /**
     * Reads the array without charging its size to a byte quota, unlike Minecraft, which counts
     * every array it reads against an NbtAccounter limit.
     */
    static IntArrayTag readPayload(DataInput in) throws IOException {
        int n = in.readInt();
        int[] values = new int[n];
        for (int i = 0; i < n; i++) values[i] = in.readInt();
        return new IntArrayTag(values);
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (int v : data) out.writeInt(v);
    }

    @Override
    public byte m_7060_() {
        return 11;
    }

    @Override
    public byte m_7264_() {
        return 3;
    }

    @Override
    public IntArrayTag m_6426_() {
        return new IntArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public IntTag get(int i) {
        return IntTag.m_128679_(data[i]);
    }

    @Override
    public IntTag set(int i, IntTag tag) {
        int old = data[i];
        data[i] = tag.m_7047_();
        return IntTag.m_128679_(old);
    }

    @Override
    public void add(int i, IntTag tag) {
        int[] grown = new int[data.length + 1];
        System.arraycopy(data, 0, grown, 0, i);
        grown[i] = tag.m_7047_();
        System.arraycopy(data, i, grown, i + 1, data.length - i);
        data = grown;
    }

    @Override
    public IntTag remove(int i) {
        int old = data[i];
        int[] shrunk = new int[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, i);
        System.arraycopy(data, i + 1, shrunk, i, data.length - i - 1);
        data = shrunk;
        return IntTag.m_128679_(old);
    }

    @Override
    public void clear() {
        data = new int[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof IntArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[I;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]).append("");
        }
        return sb.append(']').toString();
    }
}
