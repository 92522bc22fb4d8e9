package dev.evrevik.inkwright.client.hud;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

/**
 * THE WEFT BAR'S LOOK — how one bar is painted, where {@link Bars} supplies the
 * colour helpers.
 *
 * <p>Two geometries share one anatomy: the <b>gauge</b>, drawn by
 * {@link WeftGhost}, and the <b>HUD</b>, drawn by {@link WeftBarOverlay} along the
 * bottom of the screen. Both are drawn by {@link #draw}, so the bar exists exactly
 * once.
 */
final class WeftBarStyle {

    /** A geometry: total size, and where the live track sits in it. */
    static final class Size {
        final int width;
        final int height;
        /** Track origin within the frame, and its size. */
        final int trackLeft;
        final int trackTop;
        final int trackWidth;
        final int trackHeight;

        private Size(int width, int height, int trackLeft, int trackTop, int trackWidth, int trackHeight) {
            this.width = width;
            this.height = height;
            this.trackLeft = trackLeft;
            this.trackTop = trackTop;
            this.trackWidth = trackWidth;
            this.trackHeight = trackHeight;
        }
    }

    /** The gauge geometry and the slimmer HUD geometry. */
    static final Size GAUGE = new Size(212, 32, 11, 11, 190, 11);
    /**
     * Both tracks have equal side margins: 11 + 190 + 11 = 212 and 9 + 152 + 9 = 170.
     */
    static final Size HUD = new Size(170, 26, 9, 9, 152, 9);

    /** Distance kept between the HUD bar's bottom edge and the screen's bottom, clearing the hotbar. */
    static final int BOTTOM_MARGIN = 57;

    /** The HUD's scale at this screen width: full size when it fits, shrunk otherwise. */
    static float hudScale(int screenWidth) {
        // Keeps 4 pixels on each side. A 120-pixel screen gives 112 / 170, about 0.66.
        return Math.min(1.0F, (float) Math.max(1, screenWidth - 8) / HUD.width);
    }

    /**
     * The HUD's left edge, centered. At full scale the offset is rounded down to a
     * whole pixel.
     */
    static float hudLeft(int screenWidth, float scale) {
        // At full scale this is integer division, so a 321-pixel screen puts the bar at (321 -
        // 170) / 2 = 75.
        return scale >= 1.0F ? (screenWidth - HUD.width) / 2 : (screenWidth - HUD.width * scale) / 2f;
    }

    /** The HUD's top edge: above the bottom margin by the bar's scaled height. */
    static float hudTop(int screenHeight, float scale) {
        // A 240-pixel screen at full scale gives 240 - 57 - 26 = 157. A screen too short for the
        // margin pins the bar to the top.
        return Math.max(0, screenHeight - BOTTOM_MARGIN - Math.round(HUD.height * scale));
    }

    private static final ResourceLocation FRAME = new ResourceLocation(
            "inkwright", "textures/gui/weft_frame.png");
    /**
     * The blit turns these into UVs by dividing by the texture size, so they must match the
     * image's pixel size. The source region is squeezed into the geometry's width and height.
     */
    private static final int TEXTURE_WIDTH = 2061;
    private static final int TEXTURE_HEIGHT = 763;
    private static final int SOURCE_X = 16;
    private static final int SOURCE_Y = 190;
    private static final int SOURCE_WIDTH = 2030;
    private static final int SOURCE_HEIGHT = 332;

    // The level's texture, and the region of it that fills the track.
    private static final ResourceLocation ENERGY = new ResourceLocation(
            "inkwright", "textures/gui/weft_energy.png");
    /**
     * The same rule applies here: these must match the energy image's pixel size.
     */
    private static final int ENERGY_TEXTURE_WIDTH = 2172;
    private static final int ENERGY_TEXTURE_HEIGHT = 724;
    private static final int ENERGY_SOURCE_X = 43;
    private static final int ENERGY_SOURCE_Y = 315;
    private static final int ENERGY_SOURCE_WIDTH = 2086;
    private static final int ENERGY_SOURCE_HEIGHT = 113;

    /** Recess behind the level. */
    private static final int COLOR_RECESS = 0xFF070D15;
    /** Quarter graduations, at low alpha. */
    private static final int COLOR_MARK = 0x66344451;
    /** The dashes drawn along an uninitiated track. */
    private static final int COLOR_INERT = 0x66404A47;
    /** The spent band between the level and the ghost. */
    private static final int COLOR_SPENT = 0xFFC98A5E;
    /** Drips beneath the track at high damage. */
    private static final int COLOR_WEEP = 0xCC7A2E24;
    /** The breaks cut through the track. */
    private static final int COLOR_BREAK = 0xFF06070A;
    /** The price wash over the part of the level a cast would take. */
    private static final int COLOR_PRICE = 0xFFE8FAFC;
    /** The part of a price beyond the level that the stone covers. */
    private static final int COLOR_STONE = 0xFFF2C25A;
    /** The part of a price beyond the level that nothing covers. */
    private static final int COLOR_SHORT = 0xFFE0453A;

    /** The five breaks as fractions of the track width, and the direction each one leans. */
    private static final float[] BREAKS = {0.34F, 0.61F, 0.18F, 0.79F, 0.47F};
    /**
     * Breaks are drawn in array order, so a rung of n shows the first n positions, not the
     * leftmost n. Each lean is indexed by that order, and the fifth break stands upright.
     */
    private static final int[] LEAN = {1, -1, 1, -1, 0};

    private WeftBarStyle() {
    }

    /** Draw without a price wash and with the moving pulse enabled. */
    static void draw(GuiGraphics graphics, Size size, int left, int top, float shown, float ghost,
            float strain, int rung, boolean initiated, float phase) {
        // A price of 0 skips the wash, so covered and calm have no effect here.
        draw(graphics, size, left, top, shown, ghost, strain, rung, initiated, phase, 0f, 0f, false);
    }

    /**
     * Paint one bar at local origin (left, top). {@code shown} is the level
     * (0..1), {@code ghost} the trailing ghost, {@code strain} (0..1) darkens the
     * level, {@code rung} the damage 0..5, {@code initiated} whether anything
     * beyond the bare track is drawn, {@code phase} the time in seconds the glints
     * move by. {@code price} is the cost of a cast as a fraction (0 = none),
     * {@code covered} how much beyond the level the stone pays, and {@code calm}
     * stops the price wash from pulsing.
     */
    static void draw(GuiGraphics graphics, Size size, int left, int top, float shown, float ghost,
            float strain, int rung, boolean initiated, float phase,
            float price, float covered, boolean calm) {
        int tx = left + size.trackLeft;
        int ty = top + size.trackTop;

        // Paint order is the layering. The track, spent band, level, glints and price wash go
        // under the frame, and the breaks and drips go over it.
        track(size, graphics, tx, ty);
        if (initiated) {
            int fill = pixels(size, shown);
            int ghostFill = pixels(size, ghost);
            // Strain darkens the level, down to 55% brightness at full strain.
            float drained = 1f - 0.45f * Mth.m_14036_(strain, 0f, 1f);
            // Nothing is drawn when the ghost is at or below the level.
            if (ghostFill > fill) {
                spent(size, graphics, tx + fill, tx + ghostFill, ty);
            }
            if (fill > 0) {
                level(size, graphics, tx, ty, fill, drained);
                glints(size, graphics, tx, ty, fill, drained, phase);
            }
            // The price wash pulses gently unless calm.
            if (price > 0.0005F) {
                // When not calm, the wash alpha swings between 0.38 and 0.62.
                price(size, graphics, tx, ty, shown, price, covered,
                        calm ? 0.50f : 0.50f + 0.12f * Mth.m_14031_(phase * 3f));
            }
        } else {
            // A faint dashed line rather than a blank track.
            for (int x = 3; x < size.trackWidth - 3; x += 7) {
                // Each dash is 3 pixels long, one every 7, starting 3 pixels in. The last dash is
                // cut short 3 pixels from the end.
                graphics.m_280509_(tx + x, ty + size.trackHeight / 2, tx + Math.min(x + 3, size.trackWidth - 3),
                        ty + size.trackHeight / 2 + 1, COLOR_INERT);
            }
        }

        // The frame over the fill.
        graphics.m_280411_(FRAME, left, top, size.width, size.height,
                (float) SOURCE_X, (float) SOURCE_Y, SOURCE_WIDTH, SOURCE_HEIGHT,
                TEXTURE_WIDTH, TEXTURE_HEIGHT);

        if (initiated) {
            // Rungs above five still draw only five breaks.
            int breaks = Mth.m_14045_(rung, 0, BREAKS.length);
            for (int i = 0; i < breaks; i++) {
                // A single break is drawn shorter than the full track height.
                breakAt(size, graphics, tx + Math.round(size.trackWidth * BREAKS[i]), ty, i,
                        breaks == 1);
            }
            // From four breaks on, the track drips beneath them.
            if (breaks >= 4) {
                weep(size, graphics, tx, ty, breaks);
            }
        }
    }

    /** The recess the level sits in, with its edge shading and quarter graduations. */
    private static void track(Size size, GuiGraphics graphics, int tx, int ty) {
        // Two overlapping rectangles, each inset 2 pixels on one axis, leave the corners
        // unpainted.
        graphics.m_280509_(tx + 2, ty, tx + size.trackWidth - 2, ty + size.trackHeight, COLOR_RECESS);
        graphics.m_280509_(tx, ty + 2, tx + size.trackWidth, ty + size.trackHeight - 2, COLOR_RECESS);
        // Darker top edge and lighter bottom edge.
        graphics.m_280509_(tx + 2, ty, tx + size.trackWidth - 2, ty + 1, 0xFF03070C);
        graphics.m_280509_(tx + 2, ty + size.trackHeight - 1, tx + size.trackWidth - 2, ty + size.trackHeight,
                0xFF111B23);
        // Graduations on the quarters, at the top and bottom of the track.
        for (int q = 1; q < 4; q++) {
            // On the 152-pixel track the marks fall at 38, 76 and 114.
            int mx = tx + Math.round(size.trackWidth * q / 4f);
            graphics.m_280509_(mx, ty + 1, mx + 1, ty + 3, COLOR_MARK);
            graphics.m_280509_(mx, ty + size.trackHeight - 3, mx + 1, ty + size.trackHeight - 1, COLOR_MARK);
        }
    }

    /**
     * The level: the matching left part of the energy texture, tinted by
     * {@code drained}, with a bright edge at its leading end.
     */
    private static void level(Size size, GuiGraphics graphics, int tx, int ty, int fill, float drained) {
        // The source window grows with the fill, so the texture is cropped, not squeezed.
        int src = Math.max(1, Math.round((float) (ENERGY_SOURCE_WIDTH * fill) / size.trackWidth));
        // Flush first, so fills already queued are not drawn with the tint set next.
        graphics.m_280262_();
        float shade = drained;
        graphics.m_280246_(shade, shade, shade, 1f);
        try {
            // At half fill on the HUD, 76 pixels, the source window is round(2086 × 76 / 152) =
            // 1043 texels, half the source width.
            graphics.m_280411_(ENERGY, tx, ty, fill, size.trackHeight,
                    (float) ENERGY_SOURCE_X, (float) ENERGY_SOURCE_Y, src, ENERGY_SOURCE_HEIGHT,
                    ENERGY_TEXTURE_WIDTH, ENERGY_TEXTURE_HEIGHT);
            // Flush while the tint is still set, so the queued blit is drawn tinted.
            graphics.m_280262_();
        } finally {
            // The reset runs even on failure. Without it, every later draw would keep the tint.
            graphics.m_280246_(1f, 1f, 1f, 1f);
        }
        // The bright edge at the fill's leading end, shaded like the body.
        graphics.m_280509_(tx + fill - 1, ty + 3, tx + fill, ty + size.trackHeight - 3,
                Bars.shade(WeftBarOverlay.COLOR_FILL, 1.1F * shade));
    }

    /** The band between the current level and the ghost: what was just spent. */
    private static void spent(Size size, GuiGraphics graphics, int from, int to, int ty) {
        graphics.m_280509_(from, ty + 3, to, ty + size.trackHeight - 3, Bars.fade(COLOR_SPENT, 0.28F));
        graphics.m_280509_(from, ty + size.trackHeight / 2, to, ty + size.trackHeight / 2 + 1,
                Bars.fade(COLOR_SPENT, 0.42F));
    }

    /**
     * The price of a cast: a wash over the part of the level it would take, with
     * a white cut line where it begins. A price beyond the level is shown past the
     * fill — the part the stone covers in one colour, the rest as a shortfall.
     */
    private static void price(Size size, GuiGraphics graphics, int tx, int ty, float shown, float price,
            float covered, float washAlpha) {
        int fill = pixels(size, shown);
        // hold is the level left after paying. With shown 0.5 and price 0.2 on the HUD, fill is 76
        // and hold is 46, so the wash covers pixels 46 to 76.
        int hold = pixels(size, Math.max(0f, shown - price));
        if (fill > hold) {
            graphics.m_280509_(tx + hold, ty + 2, tx + fill, ty + size.trackHeight - 2,
                    Bars.fade(COLOR_PRICE, washAlpha));
            // The cut edge: one line where the price starts.
            if (hold > 0) {
                graphics.m_280509_(tx + hold, ty + 1, tx + hold + 1, ty + size.trackHeight - 1, Bars.fade(0xFFFFFFFF, 0.9F));
            }
        }
        if (price > shown) {
            // With shown 0.3, price 0.6 and covered 0.2 on the HUD, fill is 46, need 91 and floor
            // 76. The stone spans 46 to 76 and the shortfall 76 to 91.
            int need = pixels(size, Math.min(1f, price));
            // The covered part reaches no further than the price itself.
            int floor = Math.min(need, pixels(size, Math.min(1f, shown + Math.max(0f, covered))));
            if (floor > fill) {
                graphics.m_280509_(tx + fill, ty + 3, tx + floor, ty + size.trackHeight - 3, Bars.fade(COLOR_STONE, 0.6F));
            }
            if (need > Math.max(fill, floor)) {
                graphics.m_280509_(tx + Math.max(fill, floor), ty + 3, tx + need, ty + size.trackHeight - 3,
                        Bars.fade(COLOR_SHORT, 0.55F));
            }
        }
    }

    /** Two dim glints travelling along the level, the second 53% of the track behind the first. */
    private static void glints(Size size, GuiGraphics graphics, int tx, int ty, int fill, float drained, float phase) {
        // 12 pixels per second, wrapping around the track.
        float travel = ((phase * 12f) % size.trackWidth + size.trackWidth) % size.trackWidth;
        glint(size, graphics, tx, ty, fill, Math.round(travel), drained);
        glint(size, graphics, tx, ty, fill, Math.round((travel + size.trackWidth * 0.53f) % size.trackWidth), drained);
    }

    private static void glint(Size size, GuiGraphics graphics, int tx, int ty, int fill, int centre, float drained) {
        // A glint spans 7 pixels, centre - 3 to centre + 3, clipped to the track start and the
        // fill end, so nothing lights past the level.
        int l = Math.max(0, centre - 3);
        int r = Math.min(fill, centre + 4);
        if (l >= r) {
            return;
        }
        // A dim streak along the middle of the level.
        graphics.m_280509_(tx + l, ty + size.trackHeight / 2, tx + r, ty + size.trackHeight / 2 + 1,
                Bars.fade(0xFFB4ECF4, 0.23f * drained));
        // The centre cell can lie outside the fill while part of the streak still shows.
        if (centre >= 0 && centre < fill) {
            // One brighter cell near the top at the glint's centre.
            graphics.m_280509_(tx + centre, ty + 3, tx + centre + 1, ty + 4, Bars.fade(WeftBarOverlay.COLOR_FILL, 0.35f * drained));
        }
    }

    /** One break: a one-pixel line down the track, stepping sideways every three rows by its lean. */
    private static void breakAt(Size size, GuiGraphics graphics, int cx, int ty, int which, boolean single) {
        int h = single ? size.trackHeight - 4 : size.trackHeight;
        int lean = LEAN[which % LEAN.length];
        for (int y = 0; y < h; y++) {
            // On the 9-pixel HUD track, a leaning break shifts one pixel at rows 3 and 6, ending 2
            // pixels from where it started.
            int dx = lean * (y / 3);
            graphics.m_280509_(cx + dx, ty + y, cx + dx + 1, ty + y + 1, COLOR_BREAK);
        }
    }

    /** Drips beneath the track under each break: one pixel long, two at five breaks. */
    private static void weep(Size size, GuiGraphics graphics, int tx, int ty, int breaks) {
        for (int i = 0; i < breaks; i++) {
            int cx = tx + Math.round(size.trackWidth * BREAKS[i]);
            int len = breaks >= 5 ? 2 : 1;
            graphics.m_280509_(cx, ty + size.trackHeight + 1, cx + 1, ty + size.trackHeight + 1 + len, COLOR_WEEP);
        }
    }

    /** Fraction → painted pixel count, clamped to the track. */
    private static int pixels(Size size, float fraction) {
        // Rounds to the nearest pixel, so 0.5 on the HUD track is 76.
        return Math.round(size.trackWidth * Mth.m_14036_(fraction, 0f, 1f));
    }
}
