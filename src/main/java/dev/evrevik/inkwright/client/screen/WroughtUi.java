package dev.evrevik.inkwright.client.screen;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;

/**
 * Shared chrome for the vault screens: dark plates with brass rims and a small diamond mark.
 * Screens build their frames and buttons from here so the surfaces read as one.
 */
public final class WroughtUi {
    /**
     * Alpha 0xF2, unlike the other colours here, leaves the ground slightly translucent.
     */
    public static final int GROUND = 0xF20C1518;          // the page behind the work.
    public static final int PANEL = 0xFF1C2224;           // a raised plate's fill.
    public static final int WELL = 0xFF121A1D;            // a sunken well's fill.
    public static final int RAISED = 0xFF292C2B;
    public static final int BRASS = 0xFFB78A43;           // the rim and the worked mark.
    public static final int BRASS_DIM = 0xFF66502F;       // a dormant rim.
    public static final int BRASS_LIGHT = 0xFFF2CE7D;     // highlights and lit rims.
    public static final int TEXT = 0xFFE9E0CF;
    public static final int MUTED = 0xFFB3B9B6;
    public static final int WEFT = 0xFF72D2D7;            // the header's diamond.
    public static final int ICHOR = 0xFFB0D978;

    private WroughtUi() { }

    /**
     * A raised plate: a drop shadow, a dim brass rim, a gradient fill, a light line along the top
     * and a dark line along the bottom, and brass corner marks. Does nothing below 8 by 8.
     */
    public static void frame(GuiGraphics g, int x, int y, int w, int h) {
        // The inner lines inset 4 from each side, so below 8 they would have no span.
        if (w < 8 || h < 8) {
            return;
        }
        g.m_280509_(x - 2, y - 2, x + w + 2, y + h + 2, 0x9903090B); // the shadow.
        g.m_280509_(x, y, x + w, y + h, BRASS_DIM);
        // The ground shows in a two-pixel band between the rim and the gradient, and the corner
        // marks sit in that band.
        g.m_280509_(x + 1, y + 1, x + w - 1, y + h - 1, GROUND);
        g.m_280024_(x + 3, y + 3, x + w - 3, y + h - 3, 0xFF262925, PANEL);
        g.m_280509_(x + 4, y + 4, x + w - 4, y + 5, 0xFF37403E); // the top edge catching the light.
        g.m_280509_(x + 4, y + h - 5, x + w - 4, y + h - 4, 0xFF11191B);
        corner(g, x + 2, y + 2, 1, 1);
        // Each mark is an L of three pixels at inset 2. dx and dy send its arms along the two
        // edges, away from the corner.
        corner(g, x + w - 3, y + 2, -1, 1);
        corner(g, x + 2, y + h - 3, 1, -1);
        corner(g, x + w - 3, y + h - 3, -1, -1);
    }

    /** A recessed well: a dim rim, a dark gradient fill and a shadow line under its top edge. */
    public static void well(GuiGraphics g, int x, int y, int w, int h) {
        if (w < 4 || h < 4) {
            return;
        }
        g.m_280509_(x, y, x + w, y + h, BRASS_DIM);
        g.m_280024_(x + 1, y + 1, x + w - 1, y + h - 1, WELL, 0xFF192123);
        g.m_280509_(x + 2, y + 2, x + w - 2, y + 3, 0xFF0A1114);
    }

    /** A band holding a title: a dark strip with a brass rule beneath and the diamond mark leading it. */
    public static void header(GuiGraphics g, Font font, Component title, int x, int y, int w) {
        // The band is 20 pixels plus the one-pixel rule, 21 in all. The radius-4 diamond spans x +
        // 6 to x + 14, clear of the title at x + 21.
        g.m_280509_(x, y, x + w, y + 20, WELL);
        g.m_280509_(x, y + 20, x + w, y + 21, BRASS);
        diamond(g, x + 10, y + 10, 4, WEFT);
        g.m_280614_(font, title, x + 21, y + 6, BRASS_LIGHT, false);
    }

    /** A thin dim rule with a small brass block at its centre. */
    public static void rule(GuiGraphics g, int x, int y, int w) {
        g.m_280509_(x, y, x + w, y + 1, BRASS_DIM);
        // A 6 by 3 block that straddles the rule by one pixel above and below its centre.
        g.m_280509_(x + w / 2 - 3, y - 1, x + w / 2 + 3, y + 2, BRASS);
    }

    /** The worked mark itself: a small diamond with a bright centre pixel. */
    public static void diamond(GuiGraphics g, int cx, int cy, int radius, int color) {
        for (int row = -radius; row <= radius; row++) {
            // Row width is 2 × (radius − |row|) + 1, so radius 4 gives 9 at the middle and 1 at
            // the tips.
            int half = radius - Math.abs(row);
            g.m_280509_(cx - half, cy + row, cx + half + 1, cy + row + 1, color);
        }
        // The centre pixel is always brass light, whatever colour is passed.
        g.m_280509_(cx, cy, cx + 1, cy + 1, BRASS_LIGHT);
    }

    /** A button in the shared chrome: a dim rim at rest, a bright one when lit. */
    public static Button button(int x, int y, int w, int h, Component label, Button.OnPress action) {
        // The same chrome as a tab that is never selected.
        return new WroughtButton(x, y, w, h, label, action, false);
    }

    /** A tab for choosing between surfaces: {@code selected} keeps its rim bright and marks it as chosen. */
    public static Button tab(int x, int y, int w, int h, Component label, Button.OnPress action, boolean selected) {
        return new WroughtButton(x, y, w, h, label, action, selected);
    }

    private static void corner(GuiGraphics g, int x, int y, int dx, int dy) {
        g.m_280509_(x, y, x + 1, y + 1, BRASS_LIGHT);
        g.m_280509_(x + dx, y, x + dx + 1, y + 1, BRASS);
        g.m_280509_(x, y + dy, x + 1, y + dy + 1, BRASS);
    }

    /** A button that must be held to commit its action. See {@link HoldToCommit}. */
    public static HoldToCommit.Button holdButton(int x, int y, int w, int h, Component label, Runnable commit) {
        return new HoldToCommit.Button(x, y, w, h, label, commit);
    }

    /** The button chrome shared by the vault screens: a rim, a gradient face and a centred label. */
    static class WroughtButton extends Button {
        private final boolean selected;

        WroughtButton(int x, int y, int w, int h, Component label, Button.OnPress action, boolean selected) {
            super(x, y, w, h, label, action, f_252438_);
            this.selected = selected;
        }

        @Override
        protected void m_87963_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
            int x = m_252754_();
            int y = m_252907_();
            boolean lit = InkSelect.lit(this);
            // When f_93623_ is false the rim is grey, whether lit or selected. Otherwise either
            // state brightens it.
            int rim = !f_93623_ ? 0xFF525451 : (lit || selected ? BRASS_LIGHT : BRASS_DIM);
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, rim);
            g.m_280024_(x + 1, y + 1, x + f_93618_ - 1, y + f_93619_ - 1,
                    !f_93623_ ? 0xFF303533 : 0xFF393B37, !f_93623_ ? 0xFF222828 : 0xFF232827);
            g.m_280509_(x + 2, y + 2, x + f_93618_ - 2, y + 3, 0xFF3F4743);
            // Selection is passed on only while f_93623_ is true.
            InkSelect.button(this, g, mouseX, mouseY, selected && f_93623_);
            this.paintOver(g, mouseX, mouseY);
            Font font = Minecraft.m_91087_().f_91062_;
            // The width passed is never below 1, even for a button 10 pixels wide or narrower.
            String label = font.m_92834_(m_6035_().getString(), Math.max(1, f_93618_ - 10));
            // Drawn last, so the label sits above the chrome and whatever paintOver adds. (h − 8)
            // / 2 gives 6 for a 20-pixel button.
            g.m_280137_(font, label, x + f_93618_ / 2, y + (f_93619_ - 8) / 2, f_93623_ ? TEXT : 0xFF7D8581);
        }

        /** A hook for a screen's own mark over the chrome. Called after the fill, before the label. */
        protected void paintOver(GuiGraphics g, int mouseX, int mouseY) { }

        @Override
        public void m_7435_(SoundManager sounds) {
            // Replaces the default button click.
            InkSelect.quill();
        }
    }
}
