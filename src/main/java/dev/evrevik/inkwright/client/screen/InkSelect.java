package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.render.Flashing;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.IntConsumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

/**
 * The ink selection language. Selectable rows carry one quill-stroke focus band
 * with an anchored fading tail; moving the mouse ONTO a row inks that row fresh at
 * the cursor, keyboard moves FLOOR it and re-anchor the stroke to the row start,
 * and Enter confirms the current row. Losing focus dries a stain that sinks out.
 */
public final class InkSelect {

    /** The band's eat-in: quill stroke inked onto parchment. */
    static final float WICK_MS = 150f;
    /** Tip glide / drag from the previous band. */
    static final float GLIDE_MS = 120f;
    /** Lost-focus stain sink-out (long wet tail). */
    static final float DRY_MS = 700f;
    /** How long a lost band can still seed the next focus's glide. */
    private static final long CATCH_MS = 90;
    /** Selection-tick cadence floor: scroll-wheel smear must not machine-gun. */
    private static final long TICK_REST_MS = 70;
    /** Focus sentinel: no row (0 is a legal row/widget id, so -1 cannot be). */
    private static final int NONE = Integer.MIN_VALUE;

    /** The shared weft ink every surface draws its mood with. */
    public static final int WEFT_INK = 0x72D2D7;
    public static final int WEFT_ALPHA = 0x40;

    /**
     * Frozen time: a non-negative value replaces the clock for the animations;
     * -1 is live time.
     */
    private static long frozen = -1;
    /** Real-time selection-tick throttle, unaffected by the frozen clock. */
    private static long lastTick;

    private final int rgb;
    private final int alpha;
    private boolean quiet;
    private boolean buttons;
    /** rowId -> [x0, y0, x1, y1] as last registered. */
    private final Map<Integer, int[]> rows = new HashMap<>();
    private long frame;
    private final Map<Integer, Long> seen = new HashMap<>(); // rowId -> last frame seen
    private int focus = NONE;
    private boolean keys;
    private double lastMouseX = Double.NaN, lastMouseY = Double.NaN;
    private int mouseX;
    private int mouseY;
    private int hover = NONE; // row under the cursor this frame
    /** Guest-to-host band lerp (from the previous focus's last drawn band). */
    private float[] from;     // [x0, y0, x1, y1, spread, anchor]
    private float fromSpread; // the previous band's spread, for the WICK_MS eat-in
    /** WICK_MS spread/anchor sweep start. */
    private long changedAt;
    private float anchor;       // anchor x inside the row (mouse x or row start)
    /** Overlap memory across a null-band gap (focus passing THROUGH no row). */
    private float[] lostBand;
    private long lostAt;
    /** Committed cursor pool. */
    private int pool = NONE;
    private float[] poolFrom; // [x0, y0, x1, y1] of the destination rect we glide FROM
    private long poolAt;
    /** Dry stains inked on focus change: [x0, y0, x1, y1, droppedAt, anchorX]. */
    private final List<float[]> stains = new ArrayList<>();
    /** Shared instance used by widget buttons, reset per screen. */
    private static InkSelect shared;
    private static Screen sharedScreen;
    private static GuiGraphics sharedFrame;
    private static int sharedOrder;

    public InkSelect(int rgb, int alpha) {
        // Bits above the colour are masked off; alpha is carried separately.
        this.rgb = rgb & 0xFFFFFF;
        this.alpha = alpha;
    }

    public InkSelect() {
        this(WEFT_INK, WEFT_ALPHA);
    }

    /** Mute the accompanying selection tick (pitch/sweep language still used). */
    public InkSelect quiet() {
        this.quiet = true;
        return this;
    }

    // ---- Frozen-time clock ----

    /** Sweep-clock "now": live real-time, or the frozen value. */
    static long now() {
        // Any non-negative value is a frozen time, including 0.
        return frozen >= 0 ? frozen : System.nanoTime() / 1_000_000L;
    }

    /** Freeze the clock at the given millis. */
    public static void freezeClock(long millis) {
        frozen = millis;
    }

    /** The current sweep clock: the frozen value if set, else live time. */
    public static long clock() {
        return now();
    }

    /** Resume real time. */
    public static void thawClock() {
        frozen = -1;
    }

    // ---- Frame protocol: begin -> row(...) per selectable row -> paint ----

    /** Open a frame; the pointer position is authoritative for [mouseX, mouseY]. */
    public void begin(int mouseX, int mouseY) {
        frame++;
        // Track real pointer MOVEMENT: the mouse claims the boundary only on motion
        // (keys and mouse coexist; position alone is never read as intent).
        if (mouseX != lastMouseX || mouseY != lastMouseY) {
            // The first frame only records the position: NaN differs from any int, so the branch
            // is taken, but an initial position is not treated as motion and does not clear
            // keyboard mode.
            if (!Double.isNaN(lastMouseX)) keys = false; // only real motion reclaims
            lastMouseX = mouseX;
            lastMouseY = mouseY;
        }
        this.mouseX = mouseX;
        this.mouseY = mouseY;
        this.hover = NONE;
    }

    /** Register one frame's row rect; hover wins automatically by containment. */
    public void row(int rowId, int x0, int y0, int x1, int y1) {
        rows.put(rowId, new int[]{x0, y0, x1, y1});
        seen.put(rowId, frame);
        if (mouseX >= x0 && mouseX < x1 && mouseY >= y0 && mouseY < y1) hover = rowId;
    }

    /** Presentation: focus bookkeeping, stroke paint, stain paint, pool paint. */
    public void paint(GuiGraphics g, int chosenRow) {
        // Focus follows the last INTENT: hover in pointer mode, floor in key mode
        // (wheel/hover must not steal it).
        if (!keys && hover != focus) focusOn(hover, mouseX);
        int[] clip = bounds();
        if (clip == null) return; // no rows this frame
        // The whole paint batches into one z slot.
        long t = now();
        g.m_286007_(() -> {
            paintStains(g, t, clip);
            paintPool(g, chosenRow < 0 ? NONE : chosenRow, t, clip);
            paintBand(g, t, clip);
        });
    }

    // ---- Caller surface ----

    /** Is {@code rowId} the current focus (hover-when-mouse/floor-when-keys)? */
    public boolean lit(int rowId) {
        return focus == rowId;
    }

    /** The current focused row id, or -1 while unfocused. */
    public int focus() {
        return focus == NONE ? -1 : focus;
    }

    /** True once a keyboard move has CLAIMED the boundary. */
    public boolean keyboard() {
        return keys;
    }

    /**
     * Drive the keyboard model over a column of {@code count} selectable rows:
     * Up/Down MOVE the floor (delegating to {@link #move}), Enter/KP-Enter CONFIRMS
     * the current floor via {@code confirmed} + the quill click. Returns whether the
     * key was owned (so callers can short-circuit). Rows must have been registered
     * via {@link #row} for the current frame.
     */
    public boolean key(int keyCode, int count, IntConsumer confirmed) {
        if (keyCode == 265 || keyCode == 264) { // UP / DOWN
            move(keyCode == 264 ? 1 : -1, count);
            return true;
        }
        if (keyCode == 257 || keyCode == 335) { // ENTER / KP_ENTER
            // Enter is owned only while focus is a row index in [0, count); otherwise the key is
            // left to the caller.
            if (focus == NONE || focus < 0 || focus >= count) return false;
            quill();
            confirmed.accept(focus);
            return true;
        }
        return false;
    }

    /**
     * Keyboard move by {@code delta}, clamped to the rows; with no floor yet it
     * lands on the first row (down) or the last (up).
     */
    public void move(int delta, int count) {
        if (count <= 0) return;
        // With no floor, down starts from -1 and up from count, so one step lands on row 0 or row
        // count-1. With count 5, up lands on row 4.
        int base = focus != NONE && focus >= 0 ? focus : (delta > 0 ? -1 : count);
        int next = Mth.m_14045_(base + delta, 0, count - 1);
        this.keys = true;
        if (next != focus) {
            int[] r = rows.get(next);
            // Every keyboard move anchors 6 px in from the new row's start.
            focusOn(next, r != null ? r[0] + 6 : this.anchor);
        }
    }

    /** Programmatic floor set. */
    public void focusKey(int rowId) {
        this.keys = true;
        if (rowId != focus) {
            int[] r = rows.get(rowId);
            focusOn(rowId, r != null ? r[0] + 6 : this.anchor);
        }
    }

    /**
     * The per-widget call: widgets hand themselves over instead of checking their
     * own hover. Registers the geometry, drives shared focus from the widget's lit
     * state, and paints focus/held ink in this widget's draw slot. A new
     * GuiGraphics opens a new frame.
     */
    public static void button(AbstractWidget w, GuiGraphics g, int vanillaMouseX, int vanillaMouseY, boolean held) {
        Minecraft mc = Minecraft.m_91087_();
        // A different screen gets a new instance, which drops the previous screen's stains, pool
        // and focus.
        if (mc.f_91080_ != sharedScreen || shared == null) {
            shared = new InkSelect();
            shared.buttons = true;
            sharedScreen = mc.f_91080_;
        }
        InkSelect ink = shared;
        // Frames are detected by GuiGraphics identity; the first widget drawn with a new instance
        // advances the frame and restarts the draw-order count.
        if (g != sharedFrame) { // new pass: open the frame on first touch
            sharedFrame = g;
            ink.frame++;
            sharedOrder = 0;
        }
        int x0 = w.m_252754_(), y0 = w.m_252907_();
        int x1 = x0 + w.m_5711_(), y1 = y0 + w.m_93694_();
        // The key changes whenever the widget moves or is resized, so focus does not follow a
        // moved widget. For example, x0 = 10, y0 = 20, width 100 gives 79190 + 620 + 100 = 79910.
        int key = x0 * 7919 + y0 * 31 + w.m_5711_(); // stable per widget slot
        int order = sharedOrder++;
        ink.rows.put(key, new int[]{x0 + 1, y0 + 1, x1 - 1, y1 - 1});
        ink.seen.put(key, ink.frame);
        boolean keyboard = mc.m_264529_().m_264505_();
        // Keyboard mode follows the widget's focus, pointer mode its hover; a
        // disabled widget is never lit.
        boolean lit = lit(w);
        // Draw order is passed as the tick voice, so each widget's tick pitch follows its position
        // in the draw pass.
        if (lit && key != ink.focus) ink.focusOn(key, keyboard ? x0 + 6 : vanillaMouseX, order);
        else if (!lit && key == ink.focus) ink.focusOn(NONE, 0);
        int[] clip = {x0 + 1, y0 + 1, x1 - 1, y1 - 1};
        long t = now();
        // Held ink is an instant, fully settled pool over the widget.
        g.m_286007_(() -> {
            ink.paintStains(g, t, clip); // the wet line sinks out where it ran
            if (held) ink.poolAt(g, clip, clip, 1f);
            ink.paintBand(g, t, clip); // the LIVE band always wins the slot
        });
    }

    /** Whether a widget is currently lit: keyboard UI -> its focus, else hover. */
    public static boolean lit(AbstractWidget w) {
        return w.f_93623_ && (Minecraft.m_91087_().m_264529_().m_264505_()
                ? w.m_93696_() : w.m_274382_());
    }

    // ---- focus model ----

    private void focusOn(int rowId, float anchorX) {
        focusOn(rowId, anchorX, rowId);
    }

    private void focusOn(int rowId, float anchorX, int order) {
        long t = now();
        // The old band is sampled before focus moves so the stain and the glide source start
        // exactly where it was last drawn.
        float[] band = band(t); // still full: the last frame closed before any dispatch
        if (band != null) stain(band, t); // the lost focus dries where LEFT
        if (rowId == NONE) {
            this.lostBand = band;
            this.lostAt = t;
            this.focus = NONE;
            return;
        }
        // Guest-to-host: from MAY be null (a legal state). A row gap INSIDE the
        // catch window recalls the lost band.
        float[] src = band != null ? band : (lostBand != null && t - lostAt < CATCH_MS ? lostBand : null);
        // Guests never cross distant widgets: a far jump starts a fresh band.
        int[] r = rows.get(rowId);
        // Only the shared button instance refuses far glides; a row list always glides from the
        // previous band.
        if (src != null && r != null && buttons && !near(src, r)) src = null;
        this.from = src;
        // The previous band's spread seeds the eat-in, floored so carried-over
        // focus still sweeps instead of popping at full spread.
        this.fromSpread = src == null ? 0f : Math.max(0.6f, src[4]);
        this.changedAt = t;
        this.anchor = anchorX;
        this.focus = rowId;
        this.lostBand = null;
        tick(order); // selection tick
    }

    /** Band near its destination: within a column the rects differ by the box
     *  HEIGHT itself even at travel 1, so the tolerance is generous. */
    private static boolean near(float[] band, int[] r) {
        float h = r[3] - r[1];
        float w = r[2] - r[0];
        float dy = Math.abs((band[1] + band[3]) / 2f - (r[1] + r[3]) / 2f);
        float dx = Math.abs((band[0] + band[2]) / 2f - (r[0] + r[2]) / 2f);
        // With rows 20 tall, dy may be up to 36, so the adjacent row (centre 20 away) glides but
        // one two rows away (40) starts fresh.
        return dy <= h * 1.8f && dx <= w * 1.3f;
    }

    /** The live frame's band: [x0, y0, x1, y1, spread, anchor], or null. */
    private float[] band(long t) {
        if (focus == NONE) return null;
        int[] r = rows.get(focus);
        Long at = seen.get(focus);
        // A row last seen one frame back still counts, because focus changes are dispatched before
        // the current frame has re-registered its rows; only rows missing for two or more frames
        // drop the band.
        if (r == null || at == null || at < frame - 1) return null; // scrolled out
        float age = t - changedAt;
        // When Flashing.reduced() is true the band shows at full spread without the WICK_MS sweep.
        float spread = Flashing.reduced() ? 1f : Mth.m_14179_(ease(age / WICK_MS), fromSpread, 1f);
        // The anchor is clamped into the row so that a mouse x left outside the row still spreads
        // from inside it.
        float a = Mth.m_14036_(anchor, r[0], r[2]);
        // Spread shrinks both sides toward the anchor. For a row 0..100 with anchor 30 and spread
        // 0.5, the band is 15..65.
        float x0 = a - (a - r[0]) * spread;
        float x1 = a + (r[2] - a) * spread;
        float y0 = r[1], y1 = r[3];
        if (from != null) { // one ease drives tip, drag, edges, and anchor
            float glide = ease(age / GLIDE_MS);
            x0 = Mth.m_14179_(glide, from[0], x0);
            x1 = Mth.m_14179_(glide, from[2], x1);
            y0 = Mth.m_14179_(glide, from[1], y0);
            y1 = Mth.m_14179_(glide, from[3], y1);
            a = Mth.m_14179_(glide, from[5], a); // the warm edge SWEEPS, never snaps
        }
        return new float[]{x0, y0, x1, y1, spread, a};
    }

    private void stain(float[] band, long t) {
        // At most 8 stains are kept; the oldest is dropped first.
        if (stains.size() >= 8) stains.remove(0); // cap a scroll-wheel smear
        stains.add(new float[]{band[0], band[1], band[2], band[3], t, band[5]});
    }

    private int[] bounds() {
        int[] box = null;
        for (var e : rows.entrySet()) {
            Long at = seen.get(e.getKey());
            if (at == null || at != frame) continue; // ghost rows clip nothing
            int[] r = e.getValue();
            if (box == null) {
                box = r.clone();
            } else {
                box[0] = Math.min(box[0], r[0]);
                box[1] = Math.min(box[1], r[1]);
                box[2] = Math.max(box[2], r[2]);
                box[3] = Math.max(box[3], r[3]);
            }
        }
        return box;
    }

    // ---- paint ----

    private void paintBand(GuiGraphics g, long t, int[] clip) {
        float[] b = band(t);
        if (b != null) ink(g, b[0], b[1], b[2], b[3], b[5], rgb, alpha, clip);
    }

    private void paintStains(GuiGraphics g, long t, int[] clip) {
        float dry = Flashing.reduced() ? DRY_MS * 0.25f : DRY_MS;
        for (int i = stains.size() - 1; i >= 0; i--) {
            float[] s = stains.get(i);
            float age = (t - s[4]) / dry;
            // A negative age occurs when the clock was frozen before the stain was dropped; such
            // stains are discarded rather than drawn.
            if (age >= 1f || age < 0f) {
                stains.remove(i);
                continue;
            }
            // Quadratic fade: with alpha 0x40, a fresh stain draws at 20 and one halfway dry draws
            // at 5.
            float left = (1f - age) * (1f - age);
            int a = Math.round(alpha * 0.32f * left);
            if (a > 0) ink(g, s[0], s[1], s[2], s[3], s[5], rgb, a, clip);
        }
    }

    /** The committed pool, gliding toward the chosen row. */
    private void paintPool(GuiGraphics g, int chosenRow, long t, int[] clip) {
        // The previous rect is captured before the pool changes. With no previous pool it is null
        // and the pool appears in place.
        if (chosenRow != pool) { // one latch, one sweep
            this.poolFrom = poolRect(t); // capture WHERE it was before the target moves
            this.poolAt = t;
            this.pool = chosenRow;
        }
        if (pool == NONE) return;
        int[] r = rows.get(pool); // only rows registered this frame
        Long at = seen.get(pool);
        // The latch updates even when the chosen row is absent this frame; only the drawing is
        // skipped.
        if (r == null || at == null || at != frame) return;
        float glide = poolFrom == null ? 1f : ease((t - poolAt) / GLIDE_MS);
        float[] p = poolRect(t);
        if (p == null) return;
        poolAt(g, new int[]{Math.round(p[0]), Math.round(p[1]), Math.round(p[2]), Math.round(p[3])},
                clip, glide);
    }

    /** The committed rect eased toward the chosen row (GLIDE_MS one-ease). */
    private float[] poolRect(long t) {
        if (pool == NONE) return null;
        int[] r = rows.get(pool);
        if (r == null) return null;
        float glide = poolFrom == null ? 1f : ease((t - poolAt) / GLIDE_MS);
        float[] f = poolFrom == null ? new float[]{r[0], r[1], r[2], r[3]} : poolFrom;
        return new float[]{
                Mth.m_14179_(glide, f[0], r[0]), Mth.m_14179_(glide, f[1], r[1]),
                Mth.m_14179_(glide, f[2], r[2]), Mth.m_14179_(glide, f[3], r[3])};
    }

    /** Translucent wash + bright left edge + tapering wisps, scaled by settled progress. */
    private void poolAt(GuiGraphics g, int[] r, int[] clip, float settled) {
        int x0 = r[0], y0 = r[1], x1 = r[2], y1 = r[3];
        fill(g, x0, y0, x1, y1, argb(rgb, Math.round(alpha * 0.45f)), clip);
        fill(g, x0, y0, x0 + 2, y1, argb(rgb, Math.min(255, Math.round(alpha * 3.2f))), clip);
        int steps = 6;
        for (int i = 0; i < steps; i++) {
            // With alpha 0x40 the wisps run from 83 down to 19. At settled 0 the first wisp is
            // already 0 and the loop stops.
            int a = Math.round(alpha * (1.3f - i * 0.2f) * settled); // scales IN the dip
            if (a <= 0) break;
            int sx = x0 + 2 + i * 5;
            int inset = (hash(sx) & 1) + (i > 3 ? 1 : 0);
            fill(g, sx, y0 + inset, Math.min(x1, sx + 5), y1 - inset, argb(rgb, a), clip);
        }
    }

    // ---- primitives ----

    /** The band look: feathered body fading away from the anchor, dithered top, darker bottom edge. */
    static void ink(GuiGraphics g, float fx0, float fy0, float fx1, float fy1, float anchor, int rgb, int alpha, int[] clip) {
        int x0 = Math.round(fx0), x1 = Math.round(fx1), y0 = Math.round(fy0), y1 = Math.round(fy1);
        // A band needs at least 1 column and 3 rows: a dithered top, the body and the bottom edge.
        if (x1 - x0 < 1 || y1 - y0 < 3) return;
        // Reach is at least 1 so the distance below never divides by zero.
        float reach = Math.max(1f, Math.max(anchor - fx0, fx1 - anchor)); // distance to the farther end
        for (int x = x0; x < x1; x += 2) {
            int right = Math.min(x + 2, x1); // one weave cell: the broad stroke
            float mid = x + (right - x) / 2f;
            float d = Math.abs(mid - anchor) / reach;
            // The ink is strongest at the anchor and fades OUT toward its ends.
            float feather = Math.min(1f, Math.min(mid - fx0, fx1 - mid) / 5f);
            // At the far end (d = 1) the body keeps 55% of its alpha.
            float k = (1f - 0.45f * d * d) * Math.max(0f, feather);
            int a = Math.round(alpha * k);
            if (a <= 0) continue;
            int n = hash(x); // a quarter of the cells begin a pixel lower
            int top = y0 + ((n & 3) == 0 ? 1 : 0);
            fill(g, x, top, right, y1 - 1, argb(rgb, a), clip);
            fill(g, x, y1 - 1, right, y1, argb(rgb, Math.min(255, Math.round(a * 2.4f))), clip); // warm bottom
        }
    }

    /**
     * Dry hairline cracks: seeded strokes that walk inward from the top or bottom
     * edge and fork, drawn in full at amount 1.
     */
    static void cracks(GuiGraphics g, int x0, int y0, int x1, int y1,
                       long seed, int density, float amount, int limitX, int argb) {
        if (amount <= 0f) return;
        int w = x1 - x0, h = y1 - y0;
        // The walk is fully determined by the seed, so a row draws the same cracks every frame.
        long[] s = {seed * 0x9E3779B97F4A7C15L + 7146057691288625177L};
        int[] clip = {x0, y0, Math.min(x1, limitX), y1};
        for (int c = 0; c < density; c++) {
            int cx = x0 + 2 + (int) next(s, Math.max(1, w - 4));
            boolean fromTop = next(s, 2) == 0;
            int cy = fromTop ? y0 : y1 - 1;
            // A full-dry crack is h to 2h-1 pixels long.
            int length = h + (int) next(s, Math.max(1, h)); // ~H..2H at full dry
            int dir = next(s, 2) == 0 ? 1 : -1;
            int run = Math.round(length * Mth.m_14036_(amount, 0f, 1f));
            leg(g, cx, cy, dir, fromTop ? 1 : -1, run, length / 2, y0, y1, s, clip, argb);
        }
    }

    /** Branch legs walk (integer slope, occasional kinks) and fork once. */
    private static void leg(GuiGraphics g, int x, int y, int dir, int down,
                            int run, int fork, int y0, int y1, long[] s, int[] clip, int argb) {
        int legLeft = 0; // 0 = begin a new plateau on this very pixel
        int across = dir;
        for (int i = 0; i < run; i++) {
            // legLeft starts at 0, so a direction is chosen on the very first cell.
            if (legLeft-- <= 0) { // pick a new direction for the next few cells
                legLeft = 2 + (int) next(s, 3); // runs of 2-4 cells
                // One third of the runs drop straight down; the rest kink toward dir or against it
                // equally often.
                across = next(s, 3) == 0 ? 0 : (next(s, 2) == 0 ? dir : -dir); // drops vs kinks
            }
            fill(g, x, y, x + 1, y + 1, argb, clip);
            x += across;
            int ny = y + down;
            // A leg stops at the box edge rather than clamping, so runs can end early.
            if (ny < y0 || ny > y1 - 1) break;
            y = ny;
            // The fork is mirrored, runs half the remaining length and is passed -1, so it never
            // forks again.
            if (i == fork && fork > 0) leg(g, x, y, -dir, down, (run - i) / 2, -1, y0, y1, s, clip, argb);
        }
    }

    private static long next(long[] s, int bound) {
        s[0] = s[0] * 6364136223846793005L + 1442695040888963407L;
        // The shift keeps the top 31 bits, which are non-negative; a bound below 1 is treated as
        // 1.
        return Math.floorMod(s[0] >>> 33, (long) Math.max(1, bound));
    }

    /** Already-dry: dense hairlines + a faint residue over the row (the idle cue). */
    public static void dry(GuiGraphics g, int x0, int y0, int x1, int y1, long seed) {
        // Residue + cracks are one unit in the same batch.
        g.m_286007_(() -> {
            fill(g, x0, y0, x1, y1, 0x0AC8B48A, null);
            cracks(g, x0 + 2, y0 + 1, x1 - 2, y1 - 1, seed, 4, 1f, x1, 0x40C8B48A);
        });
    }

    /** Clipped fill: zero-size and zero-alpha fills are skipped. */
    private static void fill(GuiGraphics g, int x0, int y0, int x1, int y1, int argb, int[] clip) {
        if (clip != null) {
            x0 = Math.max(x0, clip[0]);
            y0 = Math.max(y0, clip[1]);
            x1 = Math.min(x1, clip[2]);
            y1 = Math.min(y1, clip[3]);
        }
        if (x1 > x0 && y1 > y0 && (argb >>> 24) != 0) g.m_280509_(x0, y0, x1, y1, argb);
    }

    static int argb(int rgb, int alpha) {
        // Alpha is clamped to 0..255 so scaled values such as alpha * 3.2 cannot spill into the
        // colour bits.
        return (Mth.m_14045_(alpha, 0, 255) << 24) | (rgb & 0xFFFFFF);
    }

    /** Integer dither hash: per-column vaults and speckle. */
    private static int hash(int x) {
        int h = x * 73244475;
        h ^= h >>> 16;
        h *= 73244475;
        return h ^ (h >>> 16);
    }

    static float ease(float t) {
        float c = Mth.m_14036_(t, 0, 1);
        float u = 1f - c;
        // For example, halfway through, t = 0.5 gives 0.875.
        return 1f - u * u * u; // ease-out cubic
    }

    private void tick(int voice) {
        if (quiet) return;
        // Real-time rate floor, independent of the frozen clock.
        long real = System.nanoTime() / 1_000_000L;
        // lastTick is static, so the rate floor is shared by every instance.
        if (real - lastTick < TICK_REST_MS) return;
        lastTick = real;
        // Equal temperament: one semitone per order step, wrapping each octave.
        int step = Math.floorMod(voice, 12);
        float pitch = 0.9f * (float) Math.pow(2.0, step / 12.0);
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12215_.m_203334_(), pitch, 0.07f));
    }

    /** The confirm sound: one firm quill click. */
    public static void quill() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12493_, 1.5f, 0.3f));
    }
}
