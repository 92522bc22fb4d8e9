// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Font: only what Inkwright uses; not the real class. Measures text plainly: every character is 6 px wide, a line is 9 px high.
package net.minecraft.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.util.FormattedCharSequence;
import org.joml.Matrix4f;

/**
 * Measures and wraps text on a fixed grid of 6 px per character and draws nothing, unlike
 * Minecraft's Font, which uses each glyph's own width and keeps styles when trimming or wrapping.
 */
public class Font {
    public static final int CHAR_WIDTH = 6;
    public final int f_92710_ = 9;
    public final int f_92718_ = 9;

    public enum DisplayMode {
        NORMAL,
        SEE_THROUGH,
        POLYGON_OFFSET
    }

    public Font() {
    }

    public int m_92895_(String text) {
        if (text == null) return 0;
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\u00a7' && i + 1 < text.length()) {
                i++;
                continue;
            }
            if (!Character.isLowSurrogate(c)) width += CHAR_WIDTH;
        }
        return width;
    }

    public int m_92852_(FormattedText text) {
        return m_92895_(text.getString());
    }

    public int m_92724_(FormattedCharSequence text) {
        return m_92895_(plain(text));
    }

    /**
     * Renders nothing; it only returns the end x, which is x plus the measured width.
     */
    public int m_271703_(String text, float x, float y, int colour, boolean shadow, Matrix4f pose, MultiBufferSource buffers,
                         DisplayMode mode, int backgroundColour, int packedLight) {
        return (int) x + m_92895_(text);
    }

    public String m_92834_(String text, int maxWidth) {
        StringBuilder out = new StringBuilder();
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            width += CHAR_WIDTH;
            if (width > maxWidth) break;
            out.append(text.charAt(i));
        }
        return out.toString();
    }

    public FormattedText m_92854_(FormattedText text, int maxWidth) {
        return Component.m_237113_(m_92834_(text.getString(), maxWidth));
    }

    public List<FormattedCharSequence> m_92923_(FormattedText text, int maxWidth) {
        List<FormattedCharSequence> lines = new ArrayList<>();
        for (String line : wrap(text.getString(), maxWidth)) lines.add(Component.m_237113_(line).m_7532_());
        return lines;
    }

    public static String plain(FormattedCharSequence text) {
        StringBuilder out = new StringBuilder();
        text.m_13731_((index, style, codePoint) -> {
            out.appendCodePoint(codePoint);
            return true;
        });
        return out.toString();
    }

    private List<String> wrap(String text, int maxWidth) {
        List<String> lines = new ArrayList<>();
        // Example: maxWidth 30 allows 5 characters, so "ab cdefghij" gives the lines "ab", "cdefg"
        // and "hij".
        int perLine = Math.max(1, maxWidth / CHAR_WIDTH);
        for (String paragraph : text.split("\n", -1)) {
            StringBuilder line = new StringBuilder();
            for (String word : paragraph.split(" ", -1)) {
                while (word.length() > perLine) {
                    if (line.length() > 0) {
                        lines.add(line.toString());
                        line.setLength(0);
                    }
                    lines.add(word.substring(0, perLine));
                    word = word.substring(perLine);
                }
                int needed = line.length() == 0 ? word.length() : line.length() + 1 + word.length();
                if (needed > perLine && line.length() > 0) {
                    lines.add(line.toString());
                    line.setLength(0);
                }
                if (line.length() > 0) line.append(' ');
                line.append(word);
            }
            lines.add(line.toString());
        }
        return lines;
    }
}
