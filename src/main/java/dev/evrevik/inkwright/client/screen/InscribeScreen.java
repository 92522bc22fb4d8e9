package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.vfx.EffekWarm;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.CastStrokesPacket;
import dev.evrevik.inkwright.common.network.DraftStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The writing surface: the <b>figure</b> disc at centre, the rune fields on a ring inside it, and
 * four proviso fields at the figure's quarters. Each mark is normalised into the field it was
 * drawn in.
 */
public class InscribeScreen extends Screen {

    /** Resample depth of a committed mark. */
    private static final int SEND_POINTS = 32;

    /** Resample depth of the live mark in a draft. */
    private static final int DRAFT_POINTS = 20;

    /** A draft goes out at most this often. */
    private static final long DRAFT_INTERVAL_NANOS = 100_000_000L; // 100 ms

    /** While the pen is still, the draft is re-sent this often — no drag event follows a stop. */
    private static final long HEARTBEAT_NANOS = 500_000_000L; // half a second

    /** A mark with fewer points, or a shorter normalised length, is no mark at all. */
    private static final int MIN_POINTS = 4;
    /**
     * Measured in mark radii, not pixels. In a figure of radius 160 a mark needs about 13 px of
     * path, and in a rune of radius 32 only about 2.6 px.
     */
    private static final float MIN_LENGTH = 0.08f;

    // Palette.
    private static final int COLOR_FIELD = 0x5C4A4034;      // ring around the figure
    private static final int COLOR_RUNE_FIELD = 0x8C34405C; // ring around each rune
    private static final int COLOR_RUNE_WASH = 0x124A6A9A;  // wash inside a rune ring
    private static final int COLOR_INK = 0xFF34201A;        // the figure's ink
    private static final int COLOR_RUNE_INK = 0xFF141E36;   // the runes' ink
    /** The provisos' ring, wash and ink. */
    private static final int COLOR_PROVISO_FIELD = 0x8C545A64;
    private static final int COLOR_PROVISO_WASH = 0x14707680;
    private static final int COLOR_PROVISO_INK = 0xFF2A2E36;
    /** A provisos block is four slots, at quarters. */
    private static final int PROVISO_SLOTS = 4;

    /** The spell this writing is for, if the screen was opened with one; its sigil is drawn
     *  faintly over the figure as a guide. Null otherwise. */
    @Nullable private final Spell guide;

    /** A faint reference only — the weakest ink on the page, over the figure it coaches. */
    private static final int COLOR_GUIDE = 0xFF6A645A;

    /**
     * Fixed at construction in 0..6. The strokes list is sized from it once, and every slot index
     * depends on it.
     */
    private final int runeSlots;
    private final List<Field> runeFields = new ArrayList<>(); // the ring, in slot order
    /** The provisos' four quarters. */
    private final List<Field> provisoFields = new ArrayList<>();
    private Field figureField;
    private int pageHalfWidth;
    private int pageHalfHeight;

    /** A mark's own paper — a disc, or a band between two radii, that a stroke must lie in to
     *  belong to the slot it is drawn in. Marks are normalised against the origin and scaled by
     *  {@code markRadius}.
     *
     *  <p>A band anchors its origin where its first mark lands, until it is released; a disc
     *  always keeps its centre as the origin. */
    private static final class Field {
        /**
         * inner is 0 for a disc, and that is how anchor tells the two kinds apart.
         */
        private final int cx, cy, inner, outer, markRadius;
        private double originX, originY;
        private boolean anchored;

        private Field(int cx, int cy, int inner, int outer, int markRadius) {
            this.cx = cx;
            this.cy = cy;
            this.inner = inner;
            this.outer = outer;
            this.markRadius = markRadius;
            this.originX = cx;
            this.originY = cy;
        }

        static Field disc(int cx, int cy, int radius) {
            return new Field(cx, cy, 0, radius, radius);
        }

        static Field band(int cx, int cy, int inner, int outer) {
            // A band's marks scale by half its width, never under 12 px: inner 40 and outer 80
            // give 20.
            return new Field(cx, cy, inner, outer, Math.max(12, (outer - inner) / 2));
        }

        boolean contains(double x, double y) {
            double dx = x - cx, dy = y - cy;
            double d2 = dx * dx + dy * dy;
            // Both bounds are inclusive, so a point on either rim counts as inside. The squares
            // are compared in double.
            return d2 <= (double) outer * outer && d2 >= (double) inner * inner;
        }

        /** Anchor this band where the mark landed, once until released. A disc never offsets. */
        void anchor(double x, double y) {
            if (inner == 0) return;
            // Only the first mark after a release moves the origin. Later marks share it and keep
            // their places relative to it.
            if (!anchored) {
                originX = x;
                originY = y;
                anchored = true;
            }
        }

        /**
         * Back to the centre, so the next mark in this band anchors afresh.
         */
        void release() {
            anchored = false;
            originX = cx;
            originY = cy;
        }
    }

    /** strokes.get(0) = the figure; strokes.get(1..runeSlots) = the runes; the rest, the provisos. */
    private final List<List<Stroke>> strokes = new ArrayList<>();
    private final List<double[]> live = new ArrayList<>(); // [x,y] raw points of the mark being drawn
    private boolean drawing;
    private boolean sent;

    /** The last draft went out at this nanoTime — see {@link #draft(boolean)}. */
    private long lastDraft;
    /** Something was drafted, so closing must send a clear. */
    private boolean drafted;

    /**
     * @param runeSlots how many rune slots the figure offers, clamped to 0..6
     * @param guide     the id of the spell this writing is for, or null for none
     */
    private InscribeScreen(int runeSlots, @Nullable ResourceLocation guide) {
        super(Component.m_237115_("screen.inkwright.inscribe"));
        this.runeSlots = Mth.m_14045_(runeSlots, 0, 6);
        this.guide = guide == null ? null : ModSpells.byId(guide);
    }

    /** Open the writing surface with no guide. */
    public static void open(int runeSlots) {
        open(runeSlots, null);
    }

    /** Open the writing surface, carrying the spell it is writing for. Null means no guide. */
    public static void open(int runeSlots, @Nullable ResourceLocation guide) {
        Minecraft.m_91087_().m_91152_(new InscribeScreen(runeSlots, guide));
    }

    @Override
    protected void m_7856_() {
        // A half-drawn mark is dropped, since its raw points belong to the old layout.
        drawing = false;
        live.clear();
        runeFields.clear();
        provisoFields.clear();
        // Strokes already written survive a re-init (a resize); only the layout is rebuilt.
        if (strokes.isEmpty()) {
            // runeSlots is final, so this size never changes: one figure, then runeSlots runes,
            // then four provisos.
            for (int i = 0; i < runeSlots + 1 + PROVISO_SLOTS; i++) strokes.add(new ArrayList<>());
        }

        // The figure dominates — a broad sketch disc at centre.
        int cx = f_96543_ / 2;
        int cy = f_96544_ / 2;
        // At least 70 px, otherwise a third of the shorter side: 854 by 480 gives 160.
        int figureRadius = Math.max(70, Math.min(f_96543_, f_96544_) / 3);
        figureField = Field.disc(cx, cy, figureRadius);

        // The runes sit evenly on a ring inside the figure, starting at the top.
        int ringRadius = Math.round(figureRadius * 0.46f);
        int runeRadius = Math.max(18, Math.round(figureRadius * 0.20f));
        for (int i = 0; i < runeSlots; i++) {
            // An angle of -90 puts slot 0 at the top, since screen y grows downward, and the rest
            // follow clockwise.
            double angle = Math.toRadians(-90 + 360.0 * i / Math.max(1, runeSlots));
            runeFields.add(Field.disc(cx + (int) Math.round(Math.cos(angle) * ringRadius),
                    cy + (int) Math.round(Math.sin(angle) * ringRadius), runeRadius));
        }

        // Four provisos on the figure's rim at the quarters, sized as a rune.
        for (int i = 0; i < PROVISO_SLOTS; i++) {
            // In order top, right, bottom, left. Each centre lies on the figure's rim, so half of
            // every proviso field is outside the figure.
            double angle = Math.toRadians(-90 + 90.0 * i);
            provisoFields.add(Field.disc(cx + (int) Math.round(Math.cos(angle) * figureRadius),
                    cy + (int) Math.round(Math.sin(angle) * figureRadius), runeRadius));
        }

        // The page holds every field, margined a little past the outermost.
        int extent = figureRadius + runeRadius;
        // extent reaches the provisos' outer edge, and the page height stays between 2 and 8 px
        // past it.
        pageHalfHeight = Mth.m_14045_(cy - 30, extent + 2, extent + 8);
        // Never more than 24 px wider than the height, and never closer than 8 px to the screen's
        // side edges.
        pageHalfWidth = Math.min(pageHalfHeight + 24, cx - 8);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) return super.m_6375_(mouseX, mouseY, button);
        // The pen went down: start a new mark here.
        drawing = true;
        live.clear();
        // The pen-down point is the mark's first point. A tap that never drags leaves one point,
        // and commit discards it.
        live.add(new double[] {mouseX, mouseY});
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (drawing && button == 0) {
            // live is never empty here, because drawing is only set once a point has been added.
            double[] last = live.get(live.size() - 1);
            // Moves of 1.5 px or less, summed across x and y, are skipped to thin the raw path. A
            // move of 1 by 0.5 adds nothing.
            if ((Math.abs(mouseX - last[0]) + Math.abs(mouseY - last[1])) > 1.5) {
                live.add(new double[] {mouseX, mouseY});
                // Unforced, so at most one draft goes out per 100 ms while dragging.
                draft(false);
            }
            return true;
        }
        // A drag without a pen-down owns no stroke.
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (drawing && button == 0) {
            // Cleared before commit, so the forced draft it sends holds only committed marks and
            // does not count this mark twice.
            drawing = false;
            commit();
            // Cleared only after commit, which reads live.
            live.clear();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private void commit() {
        if (live.size() < MIN_POINTS) {
            // A tap: forget it — no mark, no draft.
            return;
        }
        // A rune or proviso takes the mark only if the whole of it lies in its field.
        double[] mid = live.get(live.size() / 2);
        int placed = -1; // slot index: 0 = figure, 1..runeSlots = runes, then the provisos

        // Runes lie inside the figure, so they are tried before it. A rune or proviso needs every
        // point inside, while the figure needs only the start point. The first matching slot wins.
        for (int i = 0; i < runeFields.size(); i++) {
            if (holds(runeFields.get(i))) {
                placed = 1 + i;
                break;
            }
        }
        if (placed < 0) {
            for (int i = 0; i < provisoFields.size(); i++) {
                if (holds(provisoFields.get(i))) {
                    placed = 1 + runeSlots + i;
                    break;
                }
            }
        }
        // The figure is offered what is left — only the mark's start point need be inside it.
        if (placed < 0 && figureField.contains(live.get(0)[0], live.get(0)[1])) {
            placed = 0;
        }
        // A mark that fits nowhere is dropped, and no draft is sent.
        if (placed < 0) {
            return;
        }

        Field field = fieldAt(placed);
        // Anchor must come before normalise, which reads the origin. Discs ignore it.
        field.anchor(mid[0], mid[1]);
        Stroke stroke = normalise(field);
        if (stroke != null) {
            strokes.get(placed).add(stroke.resample(SEND_POINTS));
        }
        // Forced even when the mark was too short or landed outside the figure, because the draft
        // carries only the figure.
        draft(true);
    }

    /** Every point of the mark within this field. */
    private boolean holds(Field field) {
        for (double[] p : live) {
            if (!field.contains(p[0], p[1])) return false;
        }
        return true;
    }

    /** The live mark relative to the field's origin, in units of its mark radius; null if too short. */
    private Stroke normalise(Field field) {
        float[] xy = new float[live.size() * 2];
        for (int i = 0; i < live.size(); i++) {
            double[] p = live.get(i);
            // Units of mark radius: with radius 160, a point 80 px right of the origin becomes x
            // 0.5, and a disc's rim lies at distance 1.
            xy[i * 2] = (float) ((p[0] - field.originX) / field.markRadius);
            xy[i * 2 + 1] = (float) ((p[1] - field.originY) / field.markRadius);
        }
        Stroke stroke = Stroke.polyline(xy);
        return stroke.length() < MIN_LENGTH ? null : stroke;
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            send();
            return true;
        }
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE) {
            // Undo the last mark of the highest written slot, and re-offer what is left.
            for (int i = strokes.size() - 1; i >= 0; i--) {
                List<Stroke> field = strokes.get(i);
                if (!field.isEmpty()) {
                    field.remove(field.size() - 1);
                    // An emptied slot releases its field, so a band's next mark anchors anew.
                    if (field.isEmpty()) fieldAt(i).release();
                    draft(true);
                    break;
                }
            }
            // Backspace is consumed even when there is nothing to undo.
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    /**
     * Offer the figure written so far to the server. Rate-limited unless {@code force} is set.
     */
    private void draft(boolean force) {
        long now = System.nanoTime();
        // lastDraft starts at 0, so the first unforced draft always passes. Forced drafts also
        // reset the clock.
        if (!force && now - lastDraft < DRAFT_INTERVAL_NANOS) return;
        lastDraft = now;

        // The figure as it stands this instant: what is committed, plus a live mark begun in it.
        List<Stroke> figure = new ArrayList<>(strokes.get(0));
        // Only a live mark started in the figure is drafted; one started in a rune or proviso is
        // not.
        if (drawing && live.size() >= MIN_POINTS
                && inking() == 0) {
            Stroke live = normalise(figureField);
            if (live != null) figure.add(live.resample(DRAFT_POINTS));
        }
        // Set whenever a draft goes out, so closing sends the clear.
        drafted = true;
        InkwrightNetwork.sendToServer(new DraftStrokesPacket(true, figure));
    }

    /** Clear the server's draft if this screen sent one. */
    @Override
    public void m_7379_() {
        if (drafted) {
            drafted = false;
            InkwrightNetwork.sendToServer(new DraftStrokesPacket(false, List.of()));
        }
        super.m_7379_();
    }

    private void send() {
        // Sends once per screen, and only with at least one figure mark. Runes and provisos alone
        // send nothing.
        if (sent || strokes.get(0).isEmpty()) return;
        sent = true;
        EffekWarm.inscribed(strokes.get(0));

        // Drop unwritten marks so the server never sees empty slots.
        List<List<Stroke>> marks = new ArrayList<>();
        // Skipping empty slots shifts positions: runes written in slots 1 and 3 arrive as a list
        // of two, without their slot numbers.
        for (int i = 1; i <= runeSlots; i++) {
            if (!strokes.get(i).isEmpty()) marks.add(List.copyOf(strokes.get(i)));
        }
        List<List<Stroke>> provisos = new ArrayList<>();
        for (int i = runeSlots + 1; i < strokes.size(); i++) {
            if (!strokes.get(i).isEmpty()) provisos.add(List.copyOf(strokes.get(i)));
        }
        InkwrightNetwork.sendToServer(new CastStrokesPacket(List.copyOf(strokes.get(0)), marks, provisos));
        // Any draft clear goes out after the cast packet.
        m_7379_();
    }

    // --- reading the page's state -----------------------------------------------------------

    /** The figure's committed strokes. */
    public List<Stroke> figureSoFar() {
        // strokes is empty before the first layout. The returned view is read-only but follows
        // later changes.
        return strokes.isEmpty() ? List.of() : Collections.unmodifiableList(strokes.get(0));
    }

    /** The written marks of one kind: the runes if {@code amplifiers}, otherwise the provisos. */
    public List<List<Stroke>> marksSoFar(boolean amplifiers) {
        List<List<Stroke>> out = new ArrayList<>();
        int lo = amplifiers ? 1 : 1 + runeSlots;
        int hi = amplifiers ? 1 + runeSlots : strokes.size();
        // The size check keeps the result empty before the slots exist.
        for (int i = lo; i < hi && i < strokes.size(); i++) {
            if (!strokes.get(i).isEmpty()) out.add(List.copyOf(strokes.get(i)));
        }
        return out;
    }

    /** Whether a mark is under the pen right now. */
    public boolean penDown() {
        return drawing;
    }

    /** The field a {@linkplain #strokes slot} index labels — 0 the figure, 1..n the ring, rest the provisos. */
    private Field fieldAt(int slot) {
        if (slot == 0) return figureField;
        // Provisos follow the runes: with 3 runes, slot 4 is proviso 0 and slot 7 is proviso 3.
        return slot <= runeSlots ? runeFields.get(slot - 1) : provisoFields.get(slot - 1 - runeSlots);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // A pen left unmoved fires no drag, so the draft is refreshed on time alone.
        if (System.nanoTime() - lastDraft > HEARTBEAT_NANOS) draft(true);

        m_280273_(graphics);
        // The frame goes round the page, not round the screen.
        WroughtUi.frame(graphics, figureField.cx - pageHalfWidth - 5, figureField.cy - pageHalfHeight - 5,
                pageHalfWidth * 2 + 10, pageHalfHeight * 2 + 10);
        graphics.m_286007_(() -> renderSheet(graphics));
        graphics.m_280653_(f_96547_,
                Component.m_237115_("screen.inkwright.inscribe.hint").m_130940_(ChatFormatting.DARK_GRAY),
                f_96543_ / 2, f_96544_ - 24, 0xFF808080);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void renderSheet(GuiGraphics g) {
        // Drawing order is layering: page, rings, guide, committed marks, then the live mark on
        // top.
        Weft.page(g, figureField.cx, figureField.cy, pageHalfWidth, pageHalfHeight);
        // The figure and each rune sit on their own drawn ring, so an empty slot still reads as a slot.
        ring(g, figureField.cx, figureField.cy, figureField.outer, COLOR_FIELD, formed(0));
        for (int i = 0; i < runeFields.size(); i++) {
            Field f = runeFields.get(i);
            Weft.wash(g, f.cx, f.cy, f.outer, COLOR_RUNE_WASH);
            ring(g, f.cx, f.cy, f.outer, COLOR_RUNE_FIELD, formed(1 + i));
        }
        for (int i = 0; i < provisoFields.size(); i++) {
            Field f = provisoFields.get(i);
            Weft.wash(g, f.cx, f.cy, f.outer, COLOR_PROVISO_WASH);
            ring(g, f.cx, f.cy, f.outer, COLOR_PROVISO_FIELD, formed(1 + runeSlots + i));
        }

        // The guide goes down first, in the figure field, so everything written lands on top of it.
        if (guide != null) {
            for (Stroke s : guide.sigil()) {
                // Drawn at the figure's centre and radius, at about a third of full strength.
                drawStroke(g, s, figureField, COLOR_GUIDE, 0.34f);
            }
        }

        // Marks are drawn in their own field.
        for (int i = 0; i < strokes.size(); i++) {
            Field field = fieldAt(i);
            int ink = i == 0 ? COLOR_INK : i <= runeSlots ? COLOR_RUNE_INK : COLOR_PROVISO_INK;
            for (Stroke s : strokes.get(i)) {
                drawStroke(g, s, field, ink, 1.0f);
            }
        }
        // The live mark is drawn from raw screen points in figure ink, whatever field it lies in.
        if (live.size() >= 2) {
            for (int i = 1; i < live.size(); i++) {
                double[] a = live.get(i - 1), b = live.get(i);
                Weft.wet(g, (float) a[0], (float) a[1], (float) b[0], (float) b[1], COLOR_INK);
            }
            double[] tip = live.get(live.size() - 1);
            Weft.nib(g, (float) tip[0], (float) tip[1], COLOR_INK);
        }
    }

    /** A field's ring, drawn as far along as {@code formed} says. */
    private void ring(GuiGraphics g, int cx, int cy, int radius, int ringColour, float formed) {
        Weft.field(g, cx, cy, radius, ringColour, formed);
    }

    /** A committed stroke, drawn in screen space from its field's origin and mark radius. */
    private void drawStroke(GuiGraphics g, Stroke s,
                                    Field field, int colour, float strength) {
        for (int i = 1; i < s.size(); i++) {
            Weft.stroke(g,
                    (float) field.originX + s.x(i - 1) * field.markRadius,
                    (float) field.originY + s.y(i - 1) * field.markRadius,
                    (float) field.originX + s.x(i) * field.markRadius,
                    (float) field.originY + s.y(i) * field.markRadius,
                    colour, strength);
        }
    }

    /** How far worked {@code index} reads as, 0..1 — from the marks placed, plus up to a quarter
     *  for the stroke under the pen as it lengthens. */
    private float formed(int index) {
        int placed = index < strokes.size() ? strokes.get(index).size() : 0;
        // Each mark adds a quarter: two marks read 0.5, and a live mark of 12 points adds 0.125
        // more.
        float read = placed / 4.0f; // four marks is full
        if (index == inking() && live.size() >= 2) {
            read += Math.min(1f, live.size() / 24f) * 0.25f;
        }
        return Math.min(1f, read);
    }

    /** The first slot whose field holds the live stroke's first point, or -1 if none. */
    private int inking() {
        if (live.isEmpty()) return -1;
        double[] p = live.get(0);
        // Runes and provisos lie over the figure, so they are tried before it.
        for (int i = 1; i < strokes.size(); i++) {
            if (fieldAt(i).contains(p[0], p[1])) return i;
        }
        return figureField.contains(p[0], p[1]) ? 0 : -1;
    }
}
