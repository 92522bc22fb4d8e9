// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.Gui: only what Inkwright uses; not the real class. The in-game HUD draws nothing.
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;

public class Gui {
    protected final Minecraft minecraft;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }
}
