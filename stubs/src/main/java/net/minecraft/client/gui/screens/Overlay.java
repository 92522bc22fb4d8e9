// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.Overlay: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.screens;

import net.minecraft.client.gui.components.Renderable;

public abstract class Overlay implements Renderable {
}
