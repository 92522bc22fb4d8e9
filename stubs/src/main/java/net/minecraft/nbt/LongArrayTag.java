// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.LongArrayTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

public class LongArrayTag extends CollectionTag<LongTag> {
    private long[] data;

    public LongArrayTag(long[] data) {
        this.data = data;
    }

    public LongArrayTag(List<Long> values) {
        this.data = new long[values.size()];
        for (int i = 0; i < data.length; i++) data[i] = values.get(i);
    }

    /** getAsXArray(): the live array */
    public long[] m_128851_() {
        return data;
    }

    /**
     * Reads the length and every value with no NbtAccounter byte budget, unlike the game, which
     * charges each read against one and so can refuse an oversized array.
     */
    static LongArrayTag readPayload(DataInput in) throws IOException {
        int n = in.readInt();
        long[] values = new long[n];
        for (int i = 0; i < n; i++) values[i] = in.readLong();
        return new LongArrayTag(values);
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeInt(data.length);
        for (long v : data) out.writeLong(v);
    }

    @Override
    public byte m_7060_() {
        return 12;
    }

    @Override
    public byte m_7264_() {
        return 4;
    }

    @Override
    public LongArrayTag m_6426_() {
        return new LongArrayTag(Arrays.copyOf(data, data.length));
    }

    @Override
    public int size() {
        return data.length;
    }

    @Override
    public LongTag get(int i) {
        return LongTag.m_128882_(data[i]);
    }

    @Override
    public LongTag set(int i, LongTag tag) {
        long old = data[i];
        data[i] = tag.m_7046_();
        return LongTag.m_128882_(old);
    }

    @Override
    public void add(int i, LongTag tag) {
        long[] grown = new long[data.length + 1];
        System.arraycopy(data, 0, grown, 0, i);
        grown[i] = tag.m_7046_();
        System.arraycopy(data, i, grown, i + 1, data.length - i);
        data = grown;
    }

    @Override
    public LongTag remove(int i) {
        long old = data[i];
        long[] shrunk = new long[data.length - 1];
        System.arraycopy(data, 0, shrunk, 0, i);
        System.arraycopy(data, i + 1, shrunk, i, data.length - i - 1);
        data = shrunk;
        return LongTag.m_128882_(old);
    }

    @Override
    public void clear() {
        data = new long[0];
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof LongArrayTag t && Arrays.equals(t.data, data);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(data);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[L;");
        for (int i = 0; i < data.length; i++) {
            if (i > 0) sb.append(',');
            sb.append(data[i]).append("L");
        }
        return sb.append(']').toString();
    }
}
