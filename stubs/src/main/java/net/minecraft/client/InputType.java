// Stand-in for Minecraft 1.20.1's net.minecraft.client.InputType: only what Inkwright uses; not the real class.
package net.minecraft.client;

public enum InputType {
    NONE,
    MOUSE,
    KEYBOARD_ARROW,
    KEYBOARD_TAB;

    public boolean m_264505_() {
        return this == KEYBOARD_ARROW || this == KEYBOARD_TAB;
    }
}
