// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.ChatScreen: only what Inkwright uses; not the real class. Enter hands the line to the player's connection.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.EditBox;
import net.minecraft.network.chat.Component;

/**
 * Enter sends the trimmed, non-empty line through the connection's sendLine and closes the screen.
 * There is no history or command handling, and the screen does not pause the game.
 */
public class ChatScreen extends Screen {
    protected EditBox input;
    private final String initial;

    public ChatScreen(String initial) {
        super(Component.m_237119_());
        this.initial = initial;
    }

    @Override
    protected void m_7856_() {
        input = new EditBox(f_96547_, 4, f_96544_ - 12, f_96543_ - 4, 12, Component.m_237119_());
        input.m_94199_(256);
        input.m_94144_(initial);
        addWidget(input);
        m_264313_(input);
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (key == 257 || key == 335) {
            String line = input.m_94155_().trim();
            if (!line.isEmpty() && f_96541_ != null && f_96541_.m_91403_() != null) f_96541_.m_91403_().sendLine(line);
            if (f_96541_ != null) f_96541_.m_91152_(null);
            return true;
        }
        return super.m_7933_(key, scanCode, modifiers);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
