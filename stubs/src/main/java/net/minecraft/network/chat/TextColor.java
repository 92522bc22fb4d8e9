// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.TextColor: only what Inkwright uses; not the real class.
package net.minecraft.network.chat;

import net.minecraft.ChatFormatting;

public final class TextColor {
    private final int value;
    private final String name;

    private TextColor(int value, String name) {
        this.value = value & 0xFFFFFF;
        this.name = name;
    }

    /** fromLegacyFormat(format): null for a format that is not a colour */
    public static TextColor m_131270_(ChatFormatting format) {
        Integer color = format.m_126665_();
        return color == null ? null : new TextColor(color, format.m_126666_());
    }

    /** fromRgb(rgb) */
    public static TextColor m_131266_(int rgb) {
        return new TextColor(rgb, null);
    }

    /** serialize(): a colour name, or #RRGGBB */
    public String m_131274_() {
        return name != null ? name : String.format("#%06X", value);
    }

    /** parseColor(text) */
    public static TextColor m_131268_(String text) {
        if (text.startsWith("#")) {
            try {
                return m_131266_(Integer.parseInt(text.substring(1), 16));
            } catch (NumberFormatException e) {
                return null;
            }
        }
        ChatFormatting f = ChatFormatting.m_126657_(text);
        return f == null ? null : m_131270_(f);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof TextColor t && t.value == value;
    }

    @Override
    public int hashCode() {
        return value;
    }

    @Override
    public String toString() {
        return m_131274_();
    }
}
