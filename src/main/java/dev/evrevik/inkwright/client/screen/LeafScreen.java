/*
 * Runs a page screen where the player drags across a round field to draw a line, which is scaled
 * into unit space around the field's centre and sent to the server as a CloseLeafPacket when the
 * button is released. While the screen is open, the leaf's strokes plus the line in progress are
 * resampled and sent as a DraftStrokesPacket, throttled while dragging and re-sent on a heartbeat;
 * closing sends an empty draft if any draft went out. The leaf comes from a binder slot, a loose
 * leaf or a pinned leaf entity, and only a binder leaf can be swapped for another laid slot by
 * wheel or number key. The layout fields set in m_7856_ are shared by drawing, normalising and
 * probeLine.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.binder.BinderClient;
import dev.evrevik.inkwright.client.binder.BinderInput;
import dev.evrevik.inkwright.client.render.binder.BinderLook;
import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.binder.Leaf;
import dev.evrevik.inkwright.common.binder.PinnedLeafEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.CloseLeafPacket;
import dev.evrevik.inkwright.common.network.DraftStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The page screen for a leaf: the player traces a line in the leaf's field to
 * close it. Scroll wheel, or a number key 1-6, turns to another laid leaf.
 */
public final class LeafScreen extends Screen {

    /**
     * SEND_POINTS and DRAFT_POINTS are resample counts for the committed line and for each draft
     * stroke, the intervals throttle drafts to 100 ms and force one after 500 ms, MIN_POINTS is
     * the raw point count below which a line is neither judged nor drafted, and TURN_MS is the
     * curl length in InkSelect.clock() units.
     */
    private static final int SEND_POINTS = 32;
    private static final int DRAFT_POINTS = 20;
    private static final long DRAFT_INTERVAL_NANOS = 100_000_000L;
    private static final long HEARTBEAT_NANOS = 500_000_000L;
    private static final int MIN_POINTS = 4;
    private static final float TURN_MS = 70f;

    private static final int COLOR_FIELD = 0x5C4A4034;
    private static final int COLOR_INK = 0xFF34201A;

    private final Binders.Source source;
    private final int entityId;
    /**
     * leaf and slot change when the page is turned; slot stays -1 for loose and pinned leaves,
     * which hides the page number and blocks turning.
     */
    private Leaf leaf;
    private int slot;

    /**
     * Pixel layout from m_7856_; radius is the pixel length of one unit, so the field's rim sits
     * at distance 1 in stroke space.
     */
    private int cx;
    private int cy;
    private int radius;
    private int halfW;
    private int halfH;

    /**
     * Raw screen points of the line in progress, each {x, y}; sent blocks any new line after one
     * commit, drafted records that a clearing draft is owed, and twitchAt holds the millisecond
     * time of the last rejected line, or -1.
     */
    private final List<double[]> live = new ArrayList<>();
    private boolean drawing;
    private boolean sent;
    private long lastDraft;
    private boolean drafted;
    private long lastScratch;
    private long twitchAt = -1;

    /**
     * turnedAt is -1 until the first turn; probeAt is the next point index probeLine will feed.
     */
    private long turnedAt = -1;
    private boolean turnLeft;
    private int probeAt;

    private LeafScreen(Binders.Source source, int entityId, Leaf leaf, int slot) {
        super(Component.m_237115_("screen.inkwright.leaf"));
        this.source = source;
        this.entityId = entityId;
        this.leaf = leaf;
        this.slot = slot;
    }

    /** Open the right page for whatever the player just targeted. */
    public static void open(BinderClient.CloseTarget target) {
        var mc = Minecraft.m_91087_();
        if (mc.f_91074_ == null || mc.f_91073_ == null) return;
        Leaf leaf = null;
        int slot = -1;
        switch (target.source()) {
            case BINDER -> {
                Binders.Slot s = Binders.find(mc.f_91074_.m_21206_(), target.leaf());
                if (s != null && s.state() == Binders.State.LAID) {
                    leaf = s.leaf();
                    slot = s.index();
                }
            }
            case LOOSE -> leaf = Binders.leafOf(mc.f_91074_.m_21206_());
            case PINNED -> {
                if (mc.f_91073_.m_6815_(target.entityId()) instanceof PinnedLeafEntity pinned) {
                    leaf = pinned.leaf();
                }
            }
        }
        // A leaf without a spell never opens, because commit needs the spell to judge a line.
        if (leaf == null || leaf.spell() == null) return;
        mc.m_91152_(new LeafScreen(target.source(), target.entityId(), leaf, slot));
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.25f, 0.5f));
    }

    /**
     * Clearing the line here drops a half-drawn line whenever layout runs, since its screen points
     * would no longer match the new centre and radius. Example at 854x480: cx=427, cy=240,
     * radius=max(70, 160)=160; halfW is capped at cx-8 so the page keeps 8 px clear of the screen
     * edge.
     */
    @Override
    protected void m_7856_() {
        drawing = false;
        live.clear();
        cx = f_96543_ / 2;
        cy = f_96544_ / 2;
        radius = Math.max(70, Math.min(f_96543_, f_96544_) / 3);
        halfH = Mth.m_14045_(cy - 22, radius + 10, radius + 22);
        halfW = Math.min(halfH + 12, cx - 8);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) {
        // Only a left press starts a line, and only while no line has been sent; after a commit,
        // presses fall through to super.
        if (button == 0 && !sent) {
            drawing = true;
            live.clear();
            live.add(new double[]{mx, my});
            return true;
        }
        return super.m_6375_(mx, my, button);
    }

    @Override
    public boolean m_7979_(double mx, double my, int button, double dx, double dy) {
        if (drawing && button == 0) {
            // live is never empty here, because drawing is only set by the press handler, which
            // adds the first point.
            double[] last = live.get(live.size() - 1);
            // Points closer than 1.5 px by summed x and y distance are skipped: a move from
            // (100,100) to (101,100.4) sums 1.4 and is ignored, to (101,101) sums 2 and is kept.
            if (Math.abs(mx - last[0]) + Math.abs(my - last[1]) > 1.5) {
                live.add(new double[]{mx, my});
                draft(false);
                // Scratch sound, spaced apart so it reads as a rasp, not a
                // drone.
                long now = System.currentTimeMillis();
                if (now - lastScratch > 140) {
                    lastScratch = now;
                    Minecraft.m_91087_().m_91106_()
                        .m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_12493_, 1.9f, 0.06f));
                }
            }
            return true;
        }
        return super.m_7979_(mx, my, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mx, double my, int button) {
        if (drawing && button == 0) {
            drawing = false;
            commit();
            live.clear();
            return true;
        }
        return super.m_6348_(mx, my, button);
    }

    private void commit() {
        // Under four raw points the release is ignored quietly, without the twitch message.
        if (sent || live.size() < MIN_POINTS) return;
        Stroke line = normalised(SEND_POINTS);
        Spell spell = leaf.spell();
        // A line that is too short, or judged a twitch, is rejected here
        // instead of being sent.
        if (line == null || spell == null || Binders.isTwitch(spell, leaf.strokes(), line)) {
            // drawing is already false when the release handler calls commit, so the forced draft
            // shows only the leaf's strokes and withdraws the rejected line from others' view.
            twitchAt = System.currentTimeMillis();
            draft(true);
            return;
        }
        // sent is set before the packet goes out so no second line can start; m_7379_ then also
        // sends the clearing draft.
        sent = true;
        InkwrightNetwork.sendToServer(new CloseLeafPacket(source, entityId, leaf.id(), line));
        // Show the drawn line at once, before the server answers.
        BinderLook.raced(leaf, line);
        m_7379_();
    }

    /**
     * Maps each pixel point to (x - cx) / radius, (y - cy) / radius: with cx=427, cy=240,
     * radius=160, pixel (587, 240) becomes (1, 0). A total length under 0.02 units, about 3 px at
     * radius 160, returns null instead of a resampled stroke.
     */
    @Nullable
    private Stroke normalised(int points) {
        float[] xy = new float[live.size() * 2];
        for (int i = 0; i < live.size(); i++) {
            xy[i * 2] = (float) ((live.get(i)[0] - cx) / radius);
            xy[i * 2 + 1] = (float) ((live.get(i)[1] - cy) / radius);
        }
        Stroke stroke = Stroke.polyline(xy);
        return stroke.length() < 0.02f ? null : stroke.resample(points);
    }

    // ---- turning pages ----

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Ignored while a line is being drawn, so the page cannot change under the pen.
        if (!drawing && delta != 0) {
            // Wheel down turns to the next page.
            turn(delta < 0 ? 1 : -1, -1);
            return true;
        }
        return super.m_6050_(mx, my, delta);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        // Keys 1 to 6 pick slot indices 0 to 5; key 3 asks for slot 2.
        if (key >= GLFW.GLFW_KEY_1 && key <= GLFW.GLFW_KEY_6 && !drawing) {
            turn(0, key - GLFW.GLFW_KEY_1);
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    /**
     * With to >= 0 the slot whose index equals to is chosen, and nothing happens if none is laid;
     * otherwise the current slot's position in the laid list, taken as 0 if it is absent, moves by
     * step and wraps. With three laid leaves at position 0, step -1 gives floorMod(-1, 3) = 2, the
     * last one. Turning to the slot already shown, as with a single laid leaf, does nothing.
     */
    private void turn(int step, int to) {
        var mc = Minecraft.m_91087_();
        // Only leaves laid in a binder can be turned.
        if (source != Binders.Source.BINDER || mc.f_91074_ == null) return;
        List<Binders.Slot> laid = BinderInput.laidInOffHand(mc.f_91074_);
        if (laid.isEmpty()) return;
        Binders.Slot next = null;
        if (to >= 0) {
            for (Binders.Slot s : laid) if (s.index() == to) next = s;
        } else {
            int at = 0;
            for (int i = 0; i < laid.size(); i++) if (laid.get(i).index() == slot) at = i;
            next = laid.get(Math.floorMod(at + step, laid.size()));
        }
        if (next == null || next.leaf() == null || next.index() == slot) return;

        // A higher slot index curls one way and a lower one the other; the forced draft then swaps
        // the broadcast to the new leaf's strokes.
        turnLeft = next.index() > slot;
        leaf = next.leaf();
        slot = next.index();
        turnedAt = InkSelect.clock();
        BinderInput.mark(leaf.id());
        live.clear();
        draft(true);
        mc.m_91106_().m_120367_(SimpleSoundInstance.m_119755_(SoundEvents.f_11713_, 1.3f, 0.45f));
    }

    // ---- the field, as others see it ----

    private void draft(boolean force) {
        // Unless forced, drafts go out at most once per 100 ms; each leaf stroke is cut to 20
        // points, and the live line is added only while drawing with at least four points.
        long now = System.nanoTime();
        if (!force && now - lastDraft < DRAFT_INTERVAL_NANOS) return;
        lastDraft = now;
        List<Stroke> figure = new ArrayList<>();
        for (Stroke s : leaf.strokes()) figure.add(s.resample(DRAFT_POINTS));
        if (drawing && live.size() >= MIN_POINTS) {
            Stroke line = normalised(DRAFT_POINTS);
            if (line != null) figure.add(line);
        }
        drafted = true;
        InkwrightNetwork.sendToServer(new DraftStrokesPacket(true, figure));
    }

    @Override
    public void m_7379_() {
        // The clearing draft is sent only when a draft went out, and only once.
        if (drafted) {
            drafted = false;
            InkwrightNetwork.sendToServer(new DraftStrokesPacket(false, List.of()));
        }
        super.m_7379_();
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Heartbeat: re-send the draft while nothing else changes.
        if (System.nanoTime() - lastDraft > HEARTBEAT_NANOS) draft(true);

        var mc = Minecraft.m_91087_();
        g.m_280509_(0, 0, f_96543_, f_96544_, 0x48000000);

        // Freshness uses the level's game time, or 0 when there is no level.
        long now = mc.f_91073_ == null ? 0 : mc.f_91073_.m_46467_();
        float fresh = leaf.freshness(now);
        long ms = InkSelect.clock();

        g.m_286007_(() -> {
            Weft.page(g, cx, cy, halfW, halfH);
            Weft.field(g, cx, cy, radius, COLOR_FIELD, 1f);
            // The leaf's own strokes, drawn over the field.
            LeafPage.glow(g, leaf.strokes(), cx, cy, radius, ms, fresh);
            LeafPage.figure(g, leaf.strokes(), cx, cy, radius, LeafPage.inkFor(fresh), 1f);

            // The live line is drawn straight from raw pixel points, not from the normalised
            // stroke.
            for (int i = 1; i < live.size(); i++) {
                double[] a = live.get(i - 1);
                double[] b = live.get(i);
                Weft.wet(g, (float) a[0], (float) a[1], (float) b[0], (float) b[1], COLOR_INK);
            }
            // Page-curl animation right after turning to another leaf.
            if (turnedAt >= 0) {
                // t runs from 0 to 1 over TURN_MS; the curl is drawn only while t < 1, over the
                // page from its left edge through the centre to its right edge.
                float t = (ms - turnedAt) / TURN_MS;
                if (t < 1f) LeafPage.curl(g, cx - halfW, cx, cx + halfW,
                    cy - halfH, cy + halfH, t, turnLeft);
            }
            Weft.nib(g, mouseX, mouseY, COLOR_INK);
        });

        Spell spell = leaf.spell();
        Component name = spell == null ? Component.m_237119_() : Component.m_237115_(spell.translationKey());
        g.m_280653_(this.f_96547_, name, cx, cy - halfH + 5, 0xFF3A2A20);
        if (slot >= 0) {
            // slot + 1 is shown, so slot 0 reads as page 1, matching key 1.
            g.m_280653_(this.f_96547_,
                Component.m_237110_("screen.inkwright.leaf.number", slot + 1),
                cx, cy + halfH - 13, 0xFF7A6448);
        }
        // The twitch notice stays for 900 ms after a rejected line.
        if (twitchAt >= 0 && System.currentTimeMillis() - twitchAt < 900) {
            g.m_280653_(this.f_96547_,
                Component.m_237115_("screen.inkwright.leaf.twitch"), cx, cy + halfH - 24, 0xFF8A3A24);
        }
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    // ---- read-back ----

    public int[] field() {
        // A new array of centre x, centre y and radius, for callers mapping unit points to pixels.
        return new int[]{cx, cy, radius};
    }

    public Leaf leaf() {
        return leaf;
    }

    /**
     * Feed a unit-space line through the mouse handlers, up to point
     * {@code upto}. Later calls continue from where the previous one stopped,
     * and the line is released once all of its points are in.
     */
    public void probeLine(Stroke unit, int upto) {
        // The first call presses at point 0 and sets probeAt to 1; each call drags points
        // probeAt..n-1, and the release comes once upto reaches the stroke's size. Example, 10
        // points fed with upto 4 then 10: press at 0, drags 1 to 3, then drags 4 to 9 and release
        // at 9. Drags under 1.5 px apart are still dropped by the drag handler.
        int n = Math.min(upto, unit.size());
        if (!drawing) {
            m_6375_(cx + unit.x(0) * radius, cy + unit.y(0) * radius, 0);
            probeAt = 1;
        }
        for (int i = probeAt; i < n; i++, probeAt++) {
            m_7979_(cx + unit.x(i) * radius, cy + unit.y(i) * radius, 0, 0, 0);
        }
        if (n >= unit.size()) {
            m_6348_(cx + unit.x(n - 1) * radius, cy + unit.y(n - 1) * radius, 0);
        }
    }
}
