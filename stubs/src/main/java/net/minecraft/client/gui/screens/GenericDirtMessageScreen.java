// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.GenericDirtMessageScreen: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class GenericDirtMessageScreen extends Screen {
    public GenericDirtMessageScreen() {
        super(Component.m_237119_());
    }
}
