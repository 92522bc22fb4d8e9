/*
 * Lets the player draw strokes for a figure and its rune slots, then sends them to the server
 * once. m_6375_ starts a stroke on button 0, m_7979_ appends dragged points to live, and m_6348_
 * ends the stroke and calls commit. commit picks the owning field, normalises the points to that
 * field's radius and stores the resampled stroke under the field's index in strokes. Enter sends
 * and Backspace undoes. m_7856_ rebuilds the field geometry from the window size but keeps
 * strokes, which are stored in field radii and so redraw at the new size.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.CarveStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import org.lwjgl.glfw.GLFW;

/**
 * A canvas holding one large centre field for the figure's strokes and one smaller field for each
 * rune slot. Dragging inside a field records a stroke for that field.
 */
public class CarvingScreen extends Screen {

    /**
     * Each kept stroke is resampled to this many points before it is stored and sent.
     */
    private static final int SEND_POINTS = 32;
    /**
     * A release with fewer recorded points than this is treated as a tap and discarded.
     */
    private static final int MIN_POINTS = 4;
    /** Strokes shorter than this, in field radii, are dropped. */
    private static final float MIN_LENGTH = 0.08f;
    private static final int COLOR_FIELD = 1441320896;
    private static final int COLOR_RUNE_FIELD = 787009472;
    private static final int COLOR_INK = -3914705;
    private static final int COLOR_INK_LIVE = -1148337;
    private static final int COLOR_RUNE_INK = -2520458;

    /**
     * Clamped to 0 to 6 in the constructor; it also sets how many rune lists strokes holds, which
     * is one more than this value.
     */
    private final int runeSlots;
    /**
     * Used only for the cost line, where it is shown halved against a fixed 3.
     */
    private final int bestCase;
    private final List<Field> runeFields = new ArrayList<>();

    /**
     * Finished strokes in field-radius units, one list per field; created at the first layout and
     * kept on later ones.
     */
    private final List<List<Stroke>> strokes = new ArrayList<>();
    /**
     * Screen-space {x, y} points of the stroke currently being drawn.
     */
    private final List<double[]> live = new ArrayList<>();
    private boolean drawing;
    /**
     * Set by the first successful send so that a second Enter sends nothing.
     */
    private boolean sent;

    /** Screen-space circle that owns strokes: the centre figure or one rune slot. */
    private static final class Field {
        private final int cx;
        private final int cy;
        private final int radius;

        private Field(int cx, int cy, int radius) {
            this.cx = cx;
            this.cy = cy;
            this.radius = radius;
        }

        boolean contains(double x, double y) {
            double dx = x - cx;
            double dy = y - cy;
            // Comparing squared distances avoids a square root; a point exactly on the rim counts
            // as inside.
            return dx * dx + dy * dy <= (double) radius * radius;
        }
    }

    private Field figureField;

    private CarvingScreen(int runeSlots, int bestCase) {
        super(Component.m_237115_("screen.inkwright.carving"));
        this.runeSlots = Mth.m_14045_(runeSlots, 0, 6);
        this.bestCase = bestCase;
    }

    public static void open(int runeSlots, int bestCase) {
        Minecraft.m_91087_().m_91152_(new CarvingScreen(runeSlots, bestCase));
    }

    @Override
    protected void m_7856_() {
        // A half-drawn stroke is dropped here because its points are in screen pixels and the
        // fields are about to be moved.
        drawing = false;
        live.clear();
        runeFields.clear();
        // Only the first layout creates the lists, so strokes drawn earlier survive a resize.
        if (strokes.isEmpty()) {
            // Index 0 holds the figure's strokes; each following index one rune field, in field order.
            for (int i = 0; i < runeSlots + 1; i++) {
                strokes.add(new ArrayList<>());
            }
        }

        // The figure field in the centre, rune fields evenly spaced on an orbit inside it.
        int cx = this.f_96543_ / 2;
        int cy = this.f_96544_ / 2;
        // The figure radius is a third of the shorter side less 8, but at least 70: an 854 by 480
        // window gives 480 / 3 - 8 = 152.
        int figureRadius = Math.max(70, Math.min(this.f_96543_, this.f_96544_) / 3 - 8);
        this.figureField = new Field(cx, cy, figureRadius);
        // Rune fields sit at 46% of the figure radius, each with a radius of 20% of it and at
        // least 18; for 152 that is an orbit of 70 and a radius of 30.
        int orbit = Math.round(figureRadius * 0.46f);
        int runeRadius = Math.max(18, Math.round(figureRadius * 0.20f));
        for (int i = 0; i < runeSlots; i++) {
            // Slots start at the top (-90 degrees, with y pointing down) and step evenly
            // clockwise, so 3 slots sit at -90, 30 and 150 degrees; the max guards the division
            // even though the loop does not run with no slots.
            double angle = Math.toRadians(-90.0 + 360.0 * i / Math.max(1, runeSlots));
            int rx = cx + (int) Math.round(Math.cos(angle) * orbit);
            int ry = cy + (int) Math.round(Math.sin(angle) * orbit);
            runeFields.add(new Field(rx, ry, runeRadius));
        }
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        drawing = true;
        live.clear();
        live.add(new double[] {mouseX, mouseY});
        return true; // a left click always starts a stroke
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (!drawing || button != 0) {
            return super.m_7979_(mouseX, mouseY, button, dx, dy);
        }
        // Manhattan-distance dedup: cheap, and one pixel of jitter never adds a point.
        double[] last = live.get(live.size() - 1);
        if (Math.abs(mouseX - last[0]) + Math.abs(mouseY - last[1]) > 1.5) {
            live.add(new double[] {mouseX, mouseY});
        }
        return true;
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (!drawing || button != 0) {
            return super.m_6348_(mouseX, mouseY, button);
        }
        drawing = false;
        commit();
        live.clear();
        return true;
    }

    private void commit() {
        if (live.size() < MIN_POINTS) {
            return; // a tap is not a stroke
        }
        // Rune fields are tried first and must hold every point, so a stroke that starts in a rune
        // field but leaves it falls through to the figure test.
        int index = -1;
        for (int i = 0; i < runeFields.size(); i++) {
            if (holds(runeFields.get(i))) {
                index = i + 1; // 0 is the figure
                break;
            }
        }
        double[] mid = live.get(live.size() / 2);
        // The figure field needs only the first point inside; the rest of the stroke may leave the
        // circle.
        if (index < 0 && figureField.contains(live.get(0)[0], live.get(0)[1])) {
            index = 0;
        }
        if (index < 0) {
            return; // not inside any field
        }
        // normalise returns null for a stroke shorter than MIN_LENGTH, and then nothing is stored.
        Stroke stroke = normalise(fieldAt(index));
        if (stroke != null) {
            strokes.get(index).add(stroke.resample(SEND_POINTS));
        }
    }

    private boolean holds(Field field) {
        for (double[] point : live) {
            if (!field.contains(point[0], point[1])) {
                return false;
            }
        }
        return true;
    }

    /** Screen pixels to field radii around the field's centre (y down preserved). */
    private Stroke normalise(Field field) {
        // Each point becomes (x - cx, y - cy) / radius, so a point on the rim is at distance 1;
        // with centre x 400 and radius 150, x 475 maps to 0.5.
        float[] xy = new float[live.size() * 2];
        for (int i = 0; i < live.size(); i++) {
            double[] p = live.get(i);
            xy[i * 2] = (float) ((p[0] - field.cx) / field.radius);
            xy[i * 2 + 1] = (float) ((p[1] - field.cy) / field.radius);
        }
        Stroke stroke = Stroke.polyline(xy);
        return stroke.length() < MIN_LENGTH ? null : stroke;
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            send();
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            // Undo the last stroke of the highest-indexed field that has one.
            for (int i = strokes.size() - 1; i >= 0; i--) {
                List<Stroke> field = strokes.get(i);
                if (!field.isEmpty()) {
                    field.remove(field.size() - 1);
                    return true;
                }
            }
            return true; // nothing to undo
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private void send() {
        if (sent || strokes.get(0).isEmpty()) {
            return; // sends once, and only with at least one figure stroke
        }
        sent = true;
        // Empty rune lists are skipped, so the packet carries only the runes that were drawn, in
        // field order, without their slot positions.
        List<List<Stroke>> marks = new ArrayList<>();
        for (int i = 1; i < strokes.size(); i++) {
            if (!strokes.get(i).isEmpty()) {
                marks.add(List.copyOf(strokes.get(i)));
            }
        }
        InkwrightNetwork.sendToServer(new CarveStrokesPacket(List.copyOf(strokes.get(0)), marks));
        this.m_7379_();
    }

    private Field fieldAt(int index) {
        // Index 0 is the figure and index n is rune field n - 1, matching the layout of strokes.
        return index == 0 ? figureField : runeFields.get(index - 1);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        this.m_280273_(graphics);
        // The frame extends 12 pixels beyond the figure circle on every side, with the well inset
        // 5 pixels inside it.
        int reach = figureField.radius + 12;
        WroughtUi.frame(graphics, figureField.cx - reach, figureField.cy - reach, reach * 2, reach * 2);
        WroughtUi.well(graphics, figureField.cx - reach + 5, figureField.cy - reach + 5,
                reach * 2 - 10, reach * 2 - 10);
        ring(graphics, figureField.cx, figureField.cy, figureField.radius, COLOR_FIELD);
        for (Field rune : runeFields) {
            ring(graphics, rune.cx, rune.cy, rune.radius, COLOR_RUNE_FIELD);
        }
        // Stored strokes are scaled from field radii back to screen pixels using the current field
        // geometry.
        for (int i = 0; i < strokes.size(); i++) {
            Field field = fieldAt(i);
            int colour = i == 0 ? COLOR_INK : COLOR_RUNE_INK;
            for (Stroke stroke : strokes.get(i)) {
                drawStroke(graphics, stroke, field, colour);
            }
        }
        // The stroke in progress is drawn from its raw screen points in the live ink colour.
        if (live.size() >= 2) {
            for (int i = 1; i < live.size(); i++) {
                double[] a = live.get(i - 1);
                double[] b = live.get(i);
                segment(graphics, (float) a[0], (float) a[1], (float) b[0], (float) b[1], COLOR_INK_LIVE);
            }
        }
        // bestCase is halved for display, so 5 shows as 2.5 against the fixed 3.
        graphics.m_280653_(this.f_96547_,
                Component.m_237110_("screen.inkwright.carving.cost", bestCase / 2f, 3f)
                        .m_130940_(ChatFormatting.DARK_RED),
                this.f_96543_ / 2, figureField.cy - figureField.radius - 16, -5222336);
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("screen.inkwright.carving.hint").m_130940_(ChatFormatting.DARK_GRAY),
                this.f_96543_ / 2, this.f_96544_ - 24, -8355712);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void ring(GuiGraphics graphics, int cx, int cy, int radius, int colour) {
        // 96 dots spaced 3.75 degrees apart cover the full 360 degrees of the ring.
        for (int i = 0; i < 96; i++) {
            double angle = Math.toRadians(i * 3.75);
            int x = cx + (int) Math.round(Math.cos(angle) * radius);
            int y = cy + (int) Math.round(Math.sin(angle) * radius);
            graphics.m_280509_(x, y, x + 1, y + 1, colour);
        }
    }

    private void drawStroke(GuiGraphics graphics, Stroke stroke, Field field, int colour) {
        for (int i = 1; i < stroke.size(); i++) {
            segment(graphics, field.cx + stroke.x(i - 1) * field.radius,
                    field.cy + stroke.y(i - 1) * field.radius,
                    field.cx + stroke.x(i) * field.radius,
                    field.cy + stroke.y(i) * field.radius, colour);
        }
    }

    private void segment(GuiGraphics graphics, float x1, float y1, float x2, float y2, int colour) {
        float dx = x2 - x1;
        float dy = y2 - y1;
        // The step count grows with the segment length in pixels and is at least 1; since t runs
        // from 0 to steps inclusive, both end points get a dot spanning 2 pixels in x and y.
        int steps = Math.max(1, Mth.m_14165_(Math.sqrt(dx * dx + dy * dy)));
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int px = Math.round(x1 + dx * t);
            int py = Math.round(y1 + dy * t);
            graphics.m_280509_(px, py, px + 2, py + 2, colour);
        }
    }
}
