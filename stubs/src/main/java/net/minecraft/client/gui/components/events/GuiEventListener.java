// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.events.GuiEventListener: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.components.events;

/**
 * Every input handler defaults to false, meaning not handled. Only the two focus methods must be
 * implemented.
 */
public interface GuiEventListener {
    default boolean m_6375_(double mouseX, double mouseY, int button) { return false; }

    default boolean m_6348_(double mouseX, double mouseY, int button) { return false; }

    default boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) { return false; }

    default boolean m_6050_(double mouseX, double mouseY, double delta) { return false; }

    default boolean m_7933_(int key, int scanCode, int modifiers) { return false; }

    default boolean m_7920_(int key, int scanCode, int modifiers) { return false; }

    default boolean charTyped(char c, int modifiers) { return false; }

    default boolean m_5953_(double mouseX, double mouseY) { return false; }

    void setFocused(boolean focused);

    boolean m_93696_();
}
