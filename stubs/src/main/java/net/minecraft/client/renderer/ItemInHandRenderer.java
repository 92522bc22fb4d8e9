// Stand-in for Minecraft 1.20.1's net.minecraft.client.renderer.ItemInHandRenderer: only what Inkwright uses; not the real class.
package net.minecraft.client.renderer;

/** First-person hand drawing; nothing is drawn here. */
public class ItemInHandRenderer {
    public ItemInHandRenderer() {
    }
}
