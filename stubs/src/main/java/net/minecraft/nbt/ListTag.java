// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.ListTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ListTag extends CollectionTag<Tag> {
    private final List<Tag> list;
    private byte type;

    public ListTag() {
        this(new ArrayList<>(), (byte) 0);
    }

    private ListTag(List<Tag> list, byte type) {
        this.list = list;
        this.type = type;
    }

    /**
     * There is no depth limit or byte quota here, unlike Minecraft, which checks both on each list
     * it reads, so in this stub only compounds bound how deep nesting goes.
     */
    static ListTag readPayload(DataInput in, int depth) throws IOException {
        byte elementType = in.readByte();
        int n = in.readInt();
        if (elementType == 0 && n > 0) throw new IOException("Missing type on ListTag");
        List<Tag> values = new ArrayList<>(Math.max(n, 0));
        for (int i = 0; i < n; i++) values.add(NbtIo.readPayload(elementType, in, depth + 1));
        return new ListTag(values, elementType);
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        type = list.isEmpty() ? 0 : list.get(0).m_7060_();
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) t.writePayload(out);
    }

    @Override
    public byte m_7060_() {
        return TAG_LIST;
    }

    @Override
    public byte m_7264_() {
        return type;
    }

    @Override
    public ListTag m_6426_() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) copy.add(t.m_6426_());
        return new ListTag(copy, type);
    }

    private boolean accepts(Tag tag) {
        if (tag.m_7060_() == 0) return false;
        if (type == 0) {
            type = tag.m_7060_();
            return true;
        }
        return type == tag.m_7060_();
    }

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public Tag get(int i) {
        return list.get(i);
    }

    @Override
    public Tag set(int i, Tag tag) {
        Tag old = list.get(i);
        if (tag.m_7060_() == 0) throw new UnsupportedOperationException("Trying to add an end tag to a list");
        // A one-element list may change its element type here, while Minecraft's set keeps the
        // existing type and throws on any mismatch.
        if (list.size() == 1) {
            type = tag.m_7060_();
        } else if (type != tag.m_7060_()) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
        list.set(i, tag);
        return old;
    }

    @Override
    public void add(int i, Tag tag) {
        if (!accepts(tag)) {
            throw new UnsupportedOperationException("Trying to add tag of type " + tag.m_7060_() + " to list of " + type);
        }
        list.add(i, tag);
    }

    @Override
    public Tag remove(int i) {
        Tag old = list.remove(i);
        if (list.isEmpty()) type = 0;
        return old;
    }

    @Override
    public void clear() {
        list.clear();
        type = 0;
    }

    /** getCompound(i) */
    public CompoundTag m_128728_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof CompoundTag c) return c;
        return new CompoundTag();
    }

    /** getList(i) */
    public ListTag m_128744_(int i) {
        if (i >= 0 && i < list.size() && list.get(i) instanceof ListTag l) return l;
        return new ListTag();
    }

    /** getInt(i) */
    public int m_128763_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof IntTag t ? t.m_7047_() : 0;
    }

    /** getDouble(i) */
    public double m_128772_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof DoubleTag t ? t.m_7061_() : 0.0;
    }

    /** getFloat(i) */
    public float m_128775_(int i) {
        return i >= 0 && i < list.size() && list.get(i) instanceof FloatTag t ? t.m_7057_() : 0.0F;
    }

    /** getString(i) */
    public String m_128778_(int i) {
        if (i < 0 || i >= list.size()) return "";
        Tag t = list.get(i);
        return t.m_7060_() == TAG_STRING ? t.m_7916_() : t.toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof ListTag l && l.list.equals(list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
