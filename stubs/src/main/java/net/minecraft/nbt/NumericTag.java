// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** getAsLong(); a fractional value rounds down. */
    public long m_7046_() {
        Number n = m_8103_();
        return n instanceof Double || n instanceof Float ? (long) Math.floor(n.doubleValue()) : n.longValue();
    }

    /** getAsInt() */
    public int m_7047_() {
        Number n = m_8103_();
        return n instanceof Double || n instanceof Float ? (int) Math.floor(n.doubleValue()) : n.intValue();
    }

    /** getAsShort() */
    public short m_7053_() {
        return (short) (m_7047_() & 0xFFFF);
    }

    /** getAsByte() */
    public byte m_7063_() {
        return (byte) (m_7047_() & 0xFF);
    }

    /** getAsDouble() */
    public double m_7061_() {
        return m_8103_().doubleValue();
    }

    /** getAsFloat() */
    public float m_7057_() {
        return m_8103_().floatValue();
    }

    /** getAsNumber() */
    public abstract Number m_8103_();

    @Override
    public String m_7916_() {
        return String.valueOf(m_8103_());
    }
}
