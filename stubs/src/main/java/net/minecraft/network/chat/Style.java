// Stand-in for Minecraft 1.20.1's net.minecraft.network.chat.Style: only what Inkwright uses; not the real class.
package net.minecraft.network.chat;

import com.google.gson.JsonObject;
import java.util.Objects;
import net.minecraft.ChatFormatting;

/** Colour and emphasis of text; null means "inherit". Immutable. */
public final class Style {
    public static final Style f_131099_ = new Style(null, null, null, null, null, null);

    /**
     * This stub keeps only a colour and five emphasis flags. It has no click or hover events,
     * insertion or font, unlike the real Style. writeJson and readJson therefore drop any of those
     * JSON keys.
     */
    private final TextColor color;
    private final Boolean bold;
    private final Boolean italic;
    private final Boolean underlined;
    private final Boolean strikethrough;
    private final Boolean obfuscated;

    private Style(TextColor color, Boolean bold, Boolean italic, Boolean underlined, Boolean strikethrough, Boolean obfuscated) {
        this.color = color;
        this.bold = bold;
        this.italic = italic;
        this.underlined = underlined;
        this.strikethrough = strikethrough;
        this.obfuscated = obfuscated;
    }

    /** withColor(color) */
    public Style m_131148_(TextColor c) {
        return new Style(c, bold, italic, underlined, strikethrough, obfuscated);
    }

    /** withColor(format) */
    public Style m_131140_(ChatFormatting f) {
        return m_131148_(f == null ? null : TextColor.m_131270_(f));
    }

    /** withBold */
    public Style m_131136_(Boolean v) {
        return new Style(color, v, italic, underlined, strikethrough, obfuscated);
    }

    /** withItalic */
    public Style m_131155_(Boolean v) {
        return new Style(color, bold, v, underlined, strikethrough, obfuscated);
    }

    /** withUnderlined */
    public Style m_131162_(Boolean v) {
        return new Style(color, bold, italic, v, strikethrough, obfuscated);
    }

    /** withStrikethrough */
    public Style m_178522_(Boolean v) {
        return new Style(color, bold, italic, underlined, v, obfuscated);
    }

    /** withObfuscated */
    public Style m_178524_(Boolean v) {
        return new Style(color, bold, italic, underlined, strikethrough, v);
    }

    /** applyFormat(format) */
    public Style m_131157_(ChatFormatting f) {
        return switch (f) {
            case OBFUSCATED -> m_178524_(true);
            case BOLD -> m_131136_(true);
            case STRIKETHROUGH -> m_178522_(true);
            case UNDERLINE -> m_131162_(true);
            case ITALIC -> m_131155_(true);
            case RESET -> f_131099_;
            default -> m_131140_(f);
        };
    }

    /** applyFormats(formats...) */
    public Style m_131152_(ChatFormatting... formats) {
        Style s = this;
        for (ChatFormatting f : formats) s = s.m_131157_(f);
        return s;
    }

    void writeJson(JsonObject o) {
        if (color != null) o.addProperty("color", color.m_131274_());
        if (bold != null) o.addProperty("bold", bold);
        if (italic != null) o.addProperty("italic", italic);
        if (underlined != null) o.addProperty("underlined", underlined);
        if (strikethrough != null) o.addProperty("strikethrough", strikethrough);
        if (obfuscated != null) o.addProperty("obfuscated", obfuscated);
    }

    static Style readJson(JsonObject o) {
        return new Style(o.has("color") ? TextColor.m_131268_(o.get("color").getAsString()) : null,
                o.has("bold") ? o.get("bold").getAsBoolean() : null,
                o.has("italic") ? o.get("italic").getAsBoolean() : null,
                o.has("underlined") ? o.get("underlined").getAsBoolean() : null,
                o.has("strikethrough") ? o.get("strikethrough").getAsBoolean() : null,
                o.has("obfuscated") ? o.get("obfuscated").getAsBoolean() : null);
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Style s && Objects.equals(color, s.color) && Objects.equals(bold, s.bold)
                && Objects.equals(italic, s.italic) && Objects.equals(underlined, s.underlined)
                && Objects.equals(strikethrough, s.strikethrough) && Objects.equals(obfuscated, s.obfuscated);
    }

    @Override
    public int hashCode() {
        return Objects.hash(color, bold, italic, underlined, strikethrough, obfuscated);
    }

    @Override
    public String toString() {
        return "Style{color=" + color + ", bold=" + bold + ", italic=" + italic + "}";
    }
}
