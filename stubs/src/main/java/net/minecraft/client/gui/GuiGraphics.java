// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.GuiGraphics: only what Inkwright uses; not the real class. Drawing does nothing.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

/**
 * Every draw call here has an empty body, so nothing is drawn. The pose stack is one fixed
 * instance. The scissor calls only keep a depth count that stops at zero and never clip. Text
 * draws with a shadow flag return x plus the font's measured width.
 */
public class GuiGraphics {
    private final Minecraft minecraft;
    private final PoseStack pose = new PoseStack();
    private int scissorDepth;

    public GuiGraphics(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public PoseStack m_280168_() {
        return pose;
    }

    public MultiBufferSource.BufferSource m_280091_() {
        return minecraft.m_91269_().m_110104_();
    }

    public void m_280262_() {
    }

    public void m_286007_(Runnable drawing) {
        drawing.run();
    }

    public void m_280246_(float r, float g, float b, float a) {
    }

    public void m_280588_(int x0, int y0, int x1, int y1) {
        scissorDepth++;
    }

    public void m_280618_() {
        if (scissorDepth > 0) scissorDepth--;
    }

    public void m_280509_(int x0, int y0, int x1, int y1, int colour) {
    }

    public void m_280024_(int x0, int y0, int x1, int y1, int colourTop, int colourBottom) {
    }

    public int m_280056_(Font font, String text, int x, int y, int colour, boolean shadow) {
        return x + font.m_92895_(text);
    }

    public int m_280614_(Font font, Component text, int x, int y, int colour, boolean shadow) {
        return x + font.m_92852_(text);
    }

    public int m_280649_(Font font, FormattedCharSequence text, int x, int y, int colour, boolean shadow) {
        return x + font.m_92724_(text);
    }

    public void m_280137_(Font font, String text, int x, int y, int colour) {
    }

    public void m_280653_(Font font, Component text, int x, int y, int colour) {
    }

    public void m_280364_(Font font, FormattedCharSequence text, int x, int y, int colour) {
    }

    public void m_280411_(ResourceLocation texture, int x, int y, int width, int height, float u, float v,
                          int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
    }

    public void m_280480_(ItemStack stack, int x, int y) {
    }

    public void m_280557_(Font font, Component text, int x, int y) {
    }
}
