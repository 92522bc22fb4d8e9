package dev.evrevik.inkwright.client.hud;

import net.minecraft.client.gui.GuiGraphics;

/**
 * Shared drawing for gauge bars: a framed, recessed bed with side caps and
 * optional quarter marks, and fills shaded row by row rather than drawn as
 * one flat rectangle.
 */
public final class Bars {

    /** Inner width of every gauge bar. */
    public static final int WIDTH = 96;

    private static final int FRAME = 0xFFB78A43;
    private static final int RECESS = 0xE6121A1D;
    private static final int SHADOW = 0x55000000;
    private static final int QUARTER = 0x6672D2D7;

    private Bars() {
    }

    /**
     * The frame for a bar whose fill is WIDTH wide: border, side caps, dark
     * recess with a shadowed top row, and optional quarter marks.
     */
    public static void frame(GuiGraphics graphics, int x, int y, int height, boolean quarters) {
        // A 1 px border surrounds the WIDTH-wide bed, and the caps add 2 px more on each side.
        // With WIDTH 96 the frame spans x-3 to x+WIDTH+3, 102 px in all.
        graphics.m_280509_(x - 1, y - 1, x + WIDTH + 1, y + height + 1, FRAME);
        graphics.m_280509_(x, y, x + WIDTH, y + height, 0xFF0C1518);
        graphics.m_280509_(x - 3, y - 1, x - 1, y + height + 1, FRAME);
        graphics.m_280509_(x + WIDTH + 1, y - 1, x + WIDTH + 3, y + height + 1, FRAME);
        // The translucent recess goes over the opaque dark base, so it blends with that base
        // rather than with whatever is behind the bar.
        graphics.m_280509_(x, y, x + WIDTH, y + height, RECESS);
        graphics.m_280509_(x, y, x + WIDTH, y + 1, SHADOW);
        if (quarters) {
            // Marks sit at 1/4, 2/4 and 3/4, which is x+24, x+48 and x+72 for WIDTH 96, and stop
            // one pixel short of the top and bottom.
            for (int quarter = 1; quarter < 4; quarter++) {
                int qx = x + Math.round(WIDTH * quarter / 4F);
                graphics.m_280509_(qx, y + 1, qx + 1, y + height - 1, QUARTER);
            }
        }
    }

    /**
     * A fill inside a frame drawn by {@link #frame}: each row shaded (bright
     * top, dark middle, lighter bottom), with one brightened edge column at
     * its end.
     */
    public static void level(GuiGraphics graphics, int x, int y, int height, float fraction, int colour) {
        // The fraction is clamped to 0..1, and 0.5 fills 48 px. Anything under about 0.005 rounds
        // to 0 and draws nothing.
        int filled = Math.round(WIDTH * Math.max(0F, Math.min(1F, fraction)));
        if (filled <= 0) {
            return;
        }
        for (int row = 0; row < height; row++) {
            float into = row;
            // 1.32 lifted top · 0.46−0.04r mid · 0.62 bottom, lighter than mid.
            float factor;
            // A 5-row bar gets factors 1.32, 0.42, 0.38, 0.34 and 0.62. A one-row bar gets only
            // the top factor. Middle factors fall below 0 on very tall bars, and shade clamps
            // those channels to 0.
            if (row == 0) {
                factor = 1.32F;
            } else if (row == height - 1) {
                factor = 0.62F;
            } else {
                factor = 0.46F - 0.04F * into;
            }
            graphics.m_280509_(x, y + row, x + filled, y + row + 1, shade(colour, factor));
        }
        // Needs at least two pixels, so a one-pixel fill isn't all edge.
        if (filled >= 2) {
            graphics.m_280509_(x + filled - 1, y, x + filled, y + height, shade(colour, 1.45F));
        }
    }

    /** The colour's RGB channels scaled by a factor, keeping its alpha. */
    public static int shade(int argb, float factor) {
        // Channels clamp at 255, so factors above 1 saturate: 0xFF9EDBFF times 1.32 gives red 209
        // and green and blue 255.
        int red = clamp255(Math.round(((argb >> 16) & 0xFF) * factor));
        int green = clamp255(Math.round(((argb >> 8) & 0xFF) * factor));
        int blue = clamp255(Math.round((argb & 0xFF) * factor));
        return (argb & 0xFF000000) | (red << 16) | (green << 8) | blue;
    }

    /** The colour with its alpha replaced by the given fraction of full opacity. */
    public static int fade(int argb, float factor) {
        // The factor is clamped to 0..1, and 0.3 gives alpha 77.
        int alpha = clamp255(Math.round(255 * Math.max(0F, Math.min(1F, factor))));
        return (alpha << 24) | (argb & 0xFFFFFF);
    }

    private static int clamp255(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
