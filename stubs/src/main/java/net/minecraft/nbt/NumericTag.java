// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.NumericTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

public abstract class NumericTag implements Tag {
    /** getAsLong() */
    public abstract long m_7046_();

    /** getAsInt() */
    public abstract int m_7047_();

    /** getAsShort() */
    public abstract short m_7053_();

    /** getAsByte() */
    public abstract byte m_7063_();

    /** getAsDouble() */
    public abstract double m_7061_();

    /** getAsFloat() */
    public abstract float m_7057_();

    /** getAsNumber() */
    public abstract Number m_8103_();

    @Override
    public String m_7916_() {
        return String.valueOf(m_8103_());
    }
}
