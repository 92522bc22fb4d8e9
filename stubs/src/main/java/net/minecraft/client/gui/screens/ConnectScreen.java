// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.ConnectScreen: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class ConnectScreen extends Screen {
    public ConnectScreen() {
        super(Component.m_237119_());
    }
}
