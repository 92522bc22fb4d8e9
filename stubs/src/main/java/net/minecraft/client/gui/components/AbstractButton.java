// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.components.AbstractButton: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.components;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * Keys handled here fire onPress without any press sound, and the button body draws nothing.
 */
public abstract class AbstractButton extends AbstractWidget {
    public AbstractButton(int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
    }

    public abstract void onPress();

    @Override
    public void m_5716_(double mouseX, double mouseY) {
        onPress();
    }

    @Override
    public boolean m_7933_(int key, int scanCode, int modifiers) {
        if (!f_93623_ || !f_93624_) return false;
        if (key == 257 || key == 32 || key == 335) {
            onPress();
            return true;
        }
        return false;
    }

    @Override
    protected void m_87963_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
    }
}
