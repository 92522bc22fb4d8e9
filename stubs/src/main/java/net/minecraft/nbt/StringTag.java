// Stand-in for Minecraft 1.20.1's net.minecraft.nbt.StringTag: only what Inkwright uses; not the real class.
package net.minecraft.nbt;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Objects;

public class StringTag implements Tag {
    private final String value;

    private StringTag(String value) {
        this.value = Objects.requireNonNull(value, "Null string not allowed");
    }

    /** valueOf(text) */
    public static StringTag m_129297_(String value) {
        // Always allocates, unlike the game, which returns one shared empty tag for an empty
        // string.
        return new StringTag(value);
    }

    static StringTag readPayload(DataInput in) throws IOException {
        return new StringTag(in.readUTF());
    }

    @Override
    public void writePayload(DataOutput out) throws IOException {
        out.writeUTF(value);
    }

    @Override
    public byte m_7060_() {
        return TAG_STRING;
    }

    @Override
    public StringTag m_6426_() {
        return this;
    }

    @Override
    public String m_7916_() {
        return value;
    }

    /** quoteAndEscape(text) */
    public static String m_129303_(String text) {
        // Always wraps the text in double quotes, unlike the game, which switches to single quotes
        // when a double quote is the first quote character in the text.
        StringBuilder sb = new StringBuilder("\"");
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '"') sb.append('\\');
            sb.append(c);
        }
        return sb.append('"').toString();
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof StringTag t && t.value.equals(value);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return m_129303_(value);
    }
}
