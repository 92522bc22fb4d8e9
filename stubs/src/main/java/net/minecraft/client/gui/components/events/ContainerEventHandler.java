// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.ContainerEventHandler: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.components.events;

import java.util.List;
import java.util.Optional;
import javax.annotation.Nullable;

/**
 * Mouse presses go to the first child that accepts them, walking a copy of the list so children
 * can change during the click. That child becomes focused, and dragging starts for button 0. Keys
 * and typed characters go only to the focused child.
 */
public interface ContainerEventHandler extends GuiEventListener {
    List<? extends GuiEventListener> children();

    @Nullable
    GuiEventListener getFocused();

    void setFocused(@Nullable GuiEventListener focused);

    boolean isDragging();

    void setDragging(boolean dragging);

    default Optional<GuiEventListener> childAt(double mouseX, double mouseY) {
        for (GuiEventListener child : children()) {
            if (child.m_5953_(mouseX, mouseY)) return Optional.of(child);
        }
        return Optional.empty();
    }

    @Override
    default boolean m_6375_(double mouseX, double mouseY, int button) {
        for (GuiEventListener child : List.copyOf(children())) {
            if (child.m_6375_(mouseX, mouseY, button)) {
                setFocused(child);
                if (button == 0) setDragging(true);
                return true;
            }
        }
        return false;
    }

    @Override
    default boolean m_6348_(double mouseX, double mouseY, int button) {
        setDragging(false);
        GuiEventListener focused = getFocused();
        return focused != null && focused.m_6348_(mouseX, mouseY, button);
    }

    @Override
    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        GuiEventListener focused = getFocused();
        return focused != null && isDragging() && button == 0 && focused.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    default boolean m_6050_(double mouseX, double mouseY, double delta) {
        return childAt(mouseX, mouseY).filter(child -> child.m_6050_(mouseX, mouseY, delta)).isPresent();
    }

    @Override
    default boolean m_7933_(int key, int scanCode, int modifiers) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.m_7933_(key, scanCode, modifiers);
    }

    @Override
    default boolean m_7920_(int key, int scanCode, int modifiers) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.m_7920_(key, scanCode, modifiers);
    }

    @Override
    default boolean charTyped(char c, int modifiers) {
        GuiEventListener focused = getFocused();
        return focused != null && focused.charTyped(c, modifiers);
    }
}
