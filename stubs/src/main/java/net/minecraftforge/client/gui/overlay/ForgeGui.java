// Stand-in for Forge 47's net.minecraftforge.client.gui.overlay.ForgeGui: only what Inkwright uses; not the real class.
package net.minecraftforge.client.gui.overlay;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;

/** The in-game HUD that draws the overlays in GuiOverlayManager's order. */
public class ForgeGui extends Gui {
    public ForgeGui(Minecraft mc) {
        super(mc);
    }
}
