// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.EditBox: only what Inkwright uses; not the real class. Holds and edits its text for real; drawing does nothing.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Text is held and edited with a single cursor and no selection. Every change is clipped to
 * maxLength, which defaults to 32, and reported to the responder. Typed or inserted text drops
 * control characters and the section sign. Drawing and m_94120_ do nothing.
 */
public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private int cursor;
    private boolean editable = true;
    @Nullable
    private Consumer<String> responder;
    @Nullable
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String m_94155_() {
        return value;
    }

    public void m_94144_(String text) {
        String clipped = text.length() > maxLength ? text.substring(0, maxLength) : text;
        this.value = clipped;
        this.cursor = clipped.length();
        changed();
    }

    public void m_94199_(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) {
            value = value.substring(0, maxLength);
            cursor = Math.min(cursor, value.length());
            changed();
        }
    }

    public void m_94151_(Consumer<String> responder) {
        this.responder = responder;
    }

    public void m_257771_(Component hint) {
        this.hint = hint;
    }

    public void setEditable(boolean editable) {
        this.editable = editable;
    }

    public void m_94120_() {
    }

    public void insertText(String text) {
        String inserted = text.replaceAll("[\\p{Cntrl}\u00a7]", "");
        int room = maxLength - value.length();
        if (room <= 0) return;
        if (inserted.length() > room) inserted = inserted.substring(0, room);
        value = value.substring(0, cursor) + inserted + value.substring(cursor);
        cursor += inserted.length();
        changed();
    }

    private void changed() {
        if (responder != null) responder.accept(value);
    }

    private boolean canConsumeInput() {
        return f_93624_ && m_93696_() && editable;
    }

    @Override
    public boolean charTyped(char c, int modifiers) {
        if (!canConsumeInput()) return false;
        if (c >= ' ' && c != 127 && c != '\u00a7') {
            insertText(Character.toString(c));
            return true;
        }
        return false;
    }

    /**
     * Only single-character backspace and delete, left and right, and home and end are handled.
     * Keys with modifiers get no word jumps, selection or clipboard handling.
     */
    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!canConsumeInput()) return false;
        switch (key) {
            case 259 -> {
                if (cursor > 0) {
                    value = value.substring(0, cursor - 1) + value.substring(cursor);
                    cursor--;
                    changed();
                }
                return true;
            }
            case 261 -> {
                if (cursor < value.length()) {
                    value = value.substring(0, cursor) + value.substring(cursor + 1);
                    changed();
                }
                return true;
            }
            case 262 -> {
                cursor = Math.min(value.length(), cursor + 1);
                return true;
            }
            case 263 -> {
                cursor = Math.max(0, cursor - 1);
                return true;
            }
            case 268 -> {
                cursor = 0;
                return true;
            }
            case 269 -> {
                cursor = value.length();
                return true;
            }
            default -> {
                return false;
            }
        }
    }

    /**
     * Whatever the mouse button, focus is set from whether the click lands inside. The cursor is
     * not moved to the click point.
     */
    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        boolean inside = clicked(mouseX, mouseY);
        setFocused(inside);
        return inside;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
