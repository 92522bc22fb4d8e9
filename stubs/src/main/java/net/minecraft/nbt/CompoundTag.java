// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.CompoundTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Pattern;

public class CompoundTag implements Tag {
    private static final Pattern SIMPLE_KEY = Pattern.compile("[A-Za-z0-9._+-]+");

    private final Map<String, Tag> tags;

    public CompoundTag() {
        // Entries keep insertion order here, unlike Minecraft, whose compound is backed by a
        // HashMap with no fixed order.
        this(new LinkedHashMap<>());
    }

    protected CompoundTag(Map<String, Tag> tags) {
        this.tags = tags;
    }

    /**
     * Only the depth is checked here, while Minecraft also charges every compound and key it reads
     * against an NbtAccounter byte quota.
     */
    static CompoundTag readPayload(DataInput in, int depth) throws IOException {
        if (depth > 512) throw new IOException("Tried to read NBT tag with too high complexity, depth > 512");
        Map<String, Tag> map = new LinkedHashMap<>();
        byte type;
        while ((type = in.readByte()) != 0) {
            String key = in.readUTF();
            map.put(key, NbtIo.readPayload(type, in, depth + 1));
        }
        return new CompoundTag(map);
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            out.writeByte(e.getValue().m_7060_());
            out.writeUTF(e.getKey());
            e.getValue().writePayload(out);
        }
        out.writeByte(0);
    }

    @Override
    public byte m_7060_() {
        return TAG_COMPOUND;
    }

    @Override
    public CompoundTag m_6426_() {
        Map<String, Tag> copy = new LinkedHashMap<>();
        for (Map.Entry<String, Tag> e : tags.entrySet()) copy.put(e.getKey(), e.getValue().m_6426_());
        return new CompoundTag(copy);
    }

    /** getAllKeys() */
    public Set<String> m_128431_() {
        return tags.keySet();
    }

    /** isEmpty() */
    public boolean m_128456_() {
        return tags.isEmpty();
    }

    /** put(key, tag) */
    public Tag m_128365_(String key, Tag tag) {
        if (tag == null) throw new IllegalArgumentException("Invalid null NBT value with key " + key);
        return tags.put(key, tag);
    }

    /** putByte */
    public void m_128344_(String key, byte v) {
        tags.put(key, ByteTag.m_128266_(v));
    }

    /** putShort */
    public void m_128376_(String key, short v) {
        tags.put(key, ShortTag.m_129258_(v));
    }

    /** putInt */
    public void m_128405_(String key, int v) {
        tags.put(key, IntTag.m_128679_(v));
    }

    /** putLong */
    public void m_128356_(String key, long v) {
        tags.put(key, LongTag.m_128882_(v));
    }

    /** putFloat */
    public void m_128350_(String key, float v) {
        tags.put(key, FloatTag.m_128566_(v));
    }

    /** putDouble */
    public void m_128347_(String key, double v) {
        tags.put(key, DoubleTag.m_128500_(v));
    }

    /** putString */
    public void m_128359_(String key, String v) {
        tags.put(key, StringTag.m_129297_(v));
    }

    /** putBoolean */
    public void m_128379_(String key, boolean v) {
        tags.put(key, ByteTag.m_128273_(v));
    }

    /** putByteArray */
    public void m_128382_(String key, byte[] v) {
        tags.put(key, new ByteArrayTag(v));
    }

    /** putIntArray */
    public void m_128385_(String key, int[] v) {
        tags.put(key, new IntArrayTag(v));
    }

    /** putLongArray */
    public void m_128388_(String key, long[] v) {
        tags.put(key, new LongArrayTag(v));
    }

    /** putUUID */
    public void m_128362_(String key, UUID id) {
        tags.put(key, NbtUtils.m_129226_(id));
    }

    /** getUUID */
    public UUID m_128342_(String key) {
        return NbtUtils.m_129233_(m_128423_(key));
    }

    /** hasUUID */
    public boolean m_128403_(String key) {
        Tag t = tags.get(key);
        return t instanceof IntArrayTag a && a.m_128648_().length == 4;
    }

    /** get(key) */
    public Tag m_128423_(String key) {
        return tags.get(key);
    }

    /** getTagType(key) */
    public byte m_128435_(String key) {
        Tag t = tags.get(key);
        return t == null ? 0 : t.m_7060_();
    }

    /** contains(key) */
    public boolean m_128441_(String key) {
        return tags.containsKey(key);
    }

    /** contains(key, type): type 99 accepts any number */
    public boolean m_128425_(String key, int type) {
        int actual = m_128435_(key);
        if (actual == type) return true;
        return type == TAG_ANY_NUMERIC && actual >= TAG_BYTE && actual <= TAG_DOUBLE;
    }

    private NumericTag number(String key) {
        return tags.get(key) instanceof NumericTag n ? n : null;
    }

    /** getByte */
    public byte m_128445_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7063_();
    }

    /** getShort */
    public short m_128448_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7053_();
    }

    /** getInt */
    public int m_128451_(String key) {
        NumericTag n = number(key);
        return n == null ? 0 : n.m_7047_();
    }

    /** getLong */
    public long m_128454_(String key) {
        NumericTag n = number(key);
        return n == null ? 0L : n.m_7046_();
    }

    /** getFloat */
    public float m_128457_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0F : n.m_7057_();
    }

    /** getDouble */
    public double m_128459_(String key) {
        NumericTag n = number(key);
        return n == null ? 0.0 : n.m_7061_();
    }

    /** getString */
    public String m_128461_(String key) {
        Tag t = tags.get(key);
        return t instanceof StringTag ? t.m_7916_() : "";
    }

    /** getByteArray */
    public byte[] m_128463_(String key) {
        return tags.get(key) instanceof ByteArrayTag t ? t.m_128227_() : new byte[0];
    }

    /** getIntArray */
    public int[] m_128465_(String key) {
        return tags.get(key) instanceof IntArrayTag t ? t.m_128648_() : new int[0];
    }

    /** getLongArray */
    public long[] m_128467_(String key) {
        return tags.get(key) instanceof LongArrayTag t ? t.m_128851_() : new long[0];
    }

    /** getCompound: a fresh (unattached) tag when absent */
    public CompoundTag m_128469_(String key) {
        return tags.get(key) instanceof CompoundTag c ? c : new CompoundTag();
    }

    /** getList(key, elementType): a fresh empty list when absent or of another element type */
    public ListTag m_128437_(String key, int elementType) {
        if (tags.get(key) instanceof ListTag l) {
            if (!l.isEmpty() && l.m_7264_() != elementType) return new ListTag();
            return l;
        }
        return new ListTag();
    }

    /** getBoolean */
    public boolean m_128471_(String key) {
        return m_128445_(key) != 0;
    }

    /** remove(key) */
    public void m_128473_(String key) {
        tags.remove(key);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof CompoundTag c && c.tags.equals(tags);
    }

    @Override
    public int hashCode() {
        return tags.hashCode();
    }

    @Override
    public String toString() {
        // Keys print in insertion order here, while Minecraft's string form sorts the keys first,
        // so the same compound can print differently.
        StringBuilder sb = new StringBuilder("{");
        for (Map.Entry<String, Tag> e : tags.entrySet()) {
            if (sb.length() > 1) sb.append(',');
            String key = e.getKey();
            sb.append(SIMPLE_KEY.matcher(key).matches() ? key : StringTag.m_129303_(key)).append(':').append(e.getValue());
        }
        return sb.append('}').toString();
    }

    /** Host-internal: an unmodifiable view of the entries. */
    public Map<String, Tag> entries() {
        return Collections.unmodifiableMap(tags);
    }
}
