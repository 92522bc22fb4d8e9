// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.narration.NarratableEntry: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.narration;

public interface NarratableEntry {
}
