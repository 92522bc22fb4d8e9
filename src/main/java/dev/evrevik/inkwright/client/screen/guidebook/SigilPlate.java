package dev.evrevik.inkwright.client.screen.guidebook;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.util.Mth;

/**
 * A set of strokes being drawn on a loop — one stroke after another, in order, so a glyph reads
 * in the order it is written, then a short hold before the loop starts over.
 */
public final class SigilPlate {

    /**
     * Stroke time is max(5, length * 9) ticks. A stroke of length 2 takes 18 ticks; one of length
     * 0.3 would take 2.7, so it is raised to 5.
     */
    private static final float TICKS_PER_UNIT = 9.0f;
    private static final float MIN_STROKE_TICKS = 5.0f;
    private static final float HOLD_TICKS = 34.0f;
    private static final int PEN_POINTS = 64;

    private static final int COLOR_GHOST = 0x40ffffff;
    private static final int COLOR_INK = 0xffc4442f;
    private static final int COLOR_HEAD = 0xffee7a4f;
    private static final int COLOR_NUMBER = 0xff8a7355;
    private static final int COLOR_NUMBER_LIVE = 0xffe8dcc0;

    private final List<Stroke> strokes = new ArrayList<>();
    private final float[] durations;
    private final float loop;
    private final float midX;
    private final float midY;
    private final float span;

    /**
     * Lay the strokes out and time them, so {@link #render} only has to set points to pixels.
     *
     * @param figure the strokes to draw
     */
    public SigilPlate(List<Stroke> figure) {
        // Bounds come from the strokes as given, not from their resampled copies.
        float minX = Float.MAX_VALUE;
        float maxX = -Float.MAX_VALUE;
        float minY = Float.MAX_VALUE;
        float maxY = -Float.MAX_VALUE;
        this.durations = new float[figure.size()];
        float total = 0.0f;
        for (int i = 0; i < figure.size(); i++) {
            Stroke source = figure.get(i);
            for (int p = 0; p < source.size(); p++) {
                minX = Math.min(minX, source.x(p));
                maxX = Math.max(maxX, source.x(p));
                minY = Math.min(minY, source.y(p));
                maxY = Math.max(maxY, source.y(p));
            }
            durations[i] = Math.max(MIN_STROKE_TICKS, source.length() * TICKS_PER_UNIT);
            total += durations[i];
            strokes.add(source.resample(PEN_POINTS));
        }
        // With no strokes the bounds would still be the MAX_VALUE sentinels. A 2 by 2 box keeps
        // the centre and span finite.
        if (figure.isEmpty()) {
            minX = -1.0f;
            maxX = 1.0f;
            minY = -1.0f;
            maxY = 1.0f;
        }
        this.midX = (minX + maxX) * 0.5f;
        this.midY = (minY + maxY) * 0.5f;
        // The 0.2 floor stops render dividing by zero when every point coincides.
        this.span = Math.max(0.2f, Math.max(maxX - minX, maxY - minY));
        // Two strokes of 18 and 5 ticks give a loop of 18 + 5 + 34 = 57 ticks.
        this.loop = total + HOLD_TICKS;
    }

    /** True when there is nothing to draw. */
    public boolean isEmpty() {
        return strokes.isEmpty();
    }

    /**
     * Draw one cell's worth: each stroke as a faint ghost, the part of it drawn so far over that,
     * and its number beside its starting point.
     *
     * @param graphics the gui graphics
     * @param font     the font, for the stroke numbers
     * @param cx       the cell's centre, screen x
     * @param cy       its centre, screen y
     * @param half     half the cell's size, in pixels — the plate is sized to fill it
     * @param time     the animation clock, in ticks
     */
    public void render(GuiGraphics graphics, Font font, int cx, int cy, int half, float time) {
        if (strokes.isEmpty()) {
            return;
        }
        // The widest extent fills 82% of the cell. With half = 40, the span maps to 65.6 pixels.
        float scale = (half * 2.0f * 0.82f) / span;
        float now = loop <= 0.0f ? 0.0f : time % loop;
        float elapsed = 0.0f;
        for (int i = 0; i < strokes.size(); i++) {
            Stroke stroke = strokes.get(i);
            // Before a stroke's start time this is 0 and after its end it is 1, so strokes draw
            // strictly one after another.
            float done = Mth.m_14036_((now - elapsed) / durations[i], 0.0f, 1.0f);
            drawUpTo(graphics, stroke, cx, cy, scale, 1.0f, COLOR_GHOST, 1);
            if (done > 0.0f) {
                // The head colour marks only the stroke in progress; finished strokes turn to ink.
                boolean live = done < 1.0f;
                drawUpTo(graphics, stroke, cx, cy, scale, done, live ? COLOR_HEAD : COLOR_INK, 2);
            }
            // The number is placed beside the stroke's first point, shifted 3 pixels right and 4
            // up.
            int nx = Math.round(cx + (stroke.x(0) - midX) * scale) + 3;
            int ny = Math.round(cy + (stroke.y(0) - midY) * scale) - 4;
            graphics.m_280056_(
                    font,
                    String.valueOf(i + 1),
                    nx,
                    ny,
                    done > 0.0f && done < 1.0f ? COLOR_NUMBER_LIVE : COLOR_NUMBER,
                    false);
            elapsed += durations[i];
        }
    }

    /**
     * Draw one stroke up to a fraction of its length, as a run of straight segments.
     *
     * @param graphics the gui graphics
     * @param stroke   the stroke
     * @param cx       the cell's centre, screen x
     * @param cy       its centre, screen y
     * @param scale    pixels per unit
     * @param fraction how much of the stroke to draw
     * @param argb     its colour
     * @param thickness its pixel width
     */
    private void drawUpTo(
            GuiGraphics graphics, Stroke stroke, int cx, int cy, float scale, float fraction, int argb, int thickness) {
        // At least one segment is drawn, so the head appears as soon as done > 0. With 64 points
        // and fraction 0.5, round(31.5) = 32 segments.
        int last = Math.max(1, Math.round(fraction * (stroke.size() - 1)));
        for (int i = 1; i <= last; i++) {
            segment(
                    graphics,
                    cx + (stroke.x(i - 1) - midX) * scale,
                    cy + (stroke.y(i - 1) - midY) * scale,
                    cx + (stroke.x(i) - midX) * scale,
                    cy + (stroke.y(i) - midY) * scale,
                    argb,
                    thickness);
        }
    }

    /**
     * One stroke segment, stamped about once per pixel of its length so it reads as an unbroken line.
     */
    private void segment(GuiGraphics graphics, float x1, float y1, float x2, float y2, int argb, int thickness) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // At least one step, so a zero-length segment still stamps a dot and i / steps never
        // divides by zero.
        int steps = Math.max(1, Mth.m_14165_(Math.sqrt(dx * dx + dy * dy)));
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int px = Math.round(x1 + dx * t);
            int py = Math.round(y1 + dy * t);
            graphics.m_280509_(px, py, px + thickness, py + thickness, argb);
        }
    }
}
