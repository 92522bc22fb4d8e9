package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.render.Flashing;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractWidget;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * Press-and-hold confirmation: progress fills while held, drains when let go, and
 * runs the commit once it reaches full.
 */
public final class HoldToCommit {

    /** How long a hold must last before it commits, in milliseconds. */
    static final float FILL_MS = 1000.0F;

    /** How fast an abandoned binding un-winds: quicker than it was wound. */
    static final float DRAIN_MS = 350.0F;

    /**
     * The commit runs at most once for this object.
     */
    private final Runnable commit;

    private boolean held;
    private boolean byMouse;
    private boolean done;
    private float progress;
    /**
     * −1 marks "no frame yet", so the first update sees dt 0 instead of the whole clock value.
     */
    private long last = -1L;

    public HoldToCommit(Runnable commit) {
        this.commit = commit;
    }

    /** Starts holding; ignored once the hold has committed. */
    public void press(boolean mouse) {
        if (done) {
            return;
        }
        this.held = true;
        this.byMouse = mouse;
    }

    /** Stops holding. A hold in progress drains away. */
    public void release() {
        held = false;
    }

    public boolean held() {
        return held;
    }

    /** Whether the hold was made with the mouse, which is what lets a drift belay it. */
    public boolean byMouse() {
        // This is false once released, so a stale mouse flag cannot drop a later hold.
        return held && byMouse;
    }

    /**
     * Advances the winding, either way, and commits at the full. Call every frame.
     *
     * @return current fill, 0..1
     */
    public float update() {
        long now = InkSelect.now();
        if (last < 0) {
            last = now;
        }
        // Clamped at zero so a clock step backwards cannot wind progress the wrong way.
        float dt = Math.max(0, now - last);
        last = now;

        // Time is still tracked after the commit, but progress stays full and press() is ignored.
        if (done) {
            return 1.0F;
        }
        // A 16 ms frame adds 0.016 while held. Released at 0.7, the fill drains in about 245 ms.
        progress = Mth.m_14036_(progress + (held ? dt / FILL_MS : -dt / DRAIN_MS), 0.0F, 1.0F);
        if (progress >= 1.0F) {
            // done is set before the commit is handed off, so later frames cannot fire it again.
            this.done = true;
            this.held = false;
            InkSelect.quill();
            Minecraft.m_91087_().m_6937_(commit);
        }
        return progress;
    }

    public float progress() {
        return progress;
    }

    /** The keys a held glyph reads as a hand resting — Enter, Numpad Enter, Space. */
    public static boolean holdKey(int key) {
        return key == GLFW.GLFW_KEY_ENTER
                || key == GLFW.GLFW_KEY_KP_ENTER
                || key == GLFW.GLFW_KEY_SPACE;
    }

    // ---- Painting ----

    /**
     * Fills the held part of the box with a translucent tint and a jagged bright
     * edge at its front.
     */
    public void paint(GuiGraphics g, int x0, int y0, int x1, int y1, int rgb) {
        float p = this.progress;
        if (p <= 0) {
            return;
        }
        // Example: 100 px wide at p 0.5 puts the front at x0+50.
        int front = x0 + Math.round((x1 - x0) * p);
        g.m_286007_(() -> {
            g.m_280509_(x0, y0, Math.max(x0, front - 2), y1, InkSelect.argb(rgb, 144));
            for (int y = y0; y < y1; y++) {
                // Each row's edge is offset by 0..2 px, taken from its y, so the ragged edge stays
                // still from frame to frame.
                int jag = Math.floorMod((y * 0x45D9F3B) ^ (y >>> 1), 3);
                int fx = Math.max(x0, front - 2 + jag - 1);
                g.m_280509_(Math.max(x0, front - 2), y, Math.min(x1, fx + 1), y + 1,
                        InkSelect.argb(rgb, 144));
                if (fx < x1 && fx >= x0) {
                    g.m_280509_(fx, y, fx + 1, y + 1, 0xFFE8FBFB);
                }
            }
        });
    }

    /**
     * Fills the held part with white and draws cracks that spread as the hold grows;
     * with reduced flashing they appear only near the end.
     */
    public void paintCracking(GuiGraphics g, int x0, int y0, int x1, int y1,
                              int whiteArgb, int crackArgb, long seed) {
        float p = this.progress;
        if (p <= 0) {
            return;
        }
        int front = x0 + Math.round((x1 - x0) * p);
        g.m_286007_(() -> {
            g.m_280509_(x0, y0, front, y1, whiteArgb);
            // Normally the cracks are complete by 80% progress. With reduced flashing none show
            // until past 90%, and then all appear at once.
            float run = Flashing.reduced() ? (p > 0.9F ? 1.0F : 0.0F) : Mth.m_14036_(p * 1.25F, 0.0F, 1.0F);
            InkSelect.cracks(g, x0 + 1, y0, x1 - 1, y1, seed, 7, run, front, crackArgb);
        });
    }

    /** A button that commits on a completed hold instead of a click. */
    public static final class Button extends WroughtUi.WroughtButton {

        private final HoldToCommit hold;

        Button(int x, int y, int w, int h, Component label, Runnable commit) {
            // The click handler is empty; only a finished hold commits.
            super(x, y, w, h, label, b -> {}, false);
            this.hold = new HoldToCommit(commit);
        }

        public HoldToCommit hold() {
            return hold;
        }

        @Override
        public void m_5716_(double mouseX, double mouseY) {
            hold.press(true);
        }

        @Override
        public void m_7691_(double mouseX, double mouseY) {
            hold.release();
        }

        @Override
        public boolean m_7933_(int key, int scan, int modifiers) {
            // A key hold starts only when both widget flags are set. Releasing, below, works
            // regardless, so a key hold can always be let go.
            if (f_93623_ && f_93624_ && HoldToCommit.holdKey(key)) {
                hold.press(false);
                return true;
            }
            return false;
        }

        @Override
        public boolean m_7920_(int key, int scan, int modifiers) {
            if (HoldToCommit.holdKey(key)) {
                hold.release();
                return true;
            }
            return false;
        }

        @Override
        public void m_7435_(SoundManager sounds) {
            // No click sound on press.
        }

        @Override
        protected void paintOver(GuiGraphics g, int mouseX, int mouseY) {
            // update() is driven from painting, so the hold advances only while the button is
            // drawn.
            follow(this, hold, mouseX, mouseY);
            hold.paint(g, this.m_252754_() + 1, this.m_252907_() + 1,
                    this.m_252754_() + f_93618_ - 1, this.m_252907_() + f_93619_ - 1, 0x72D2D7);
        }
    }

    static void follow(AbstractWidget w, HoldToCommit hold, int mouseX, int mouseY) {
        // A mouse hold that drifts off the widget is dropped. A key hold is kept wherever the
        // pointer is.
        if (!w.f_93623_ || (hold.byMouse() && !w.m_5953_(mouseX, mouseY))) {
            hold.release();
        }
        hold.update();
    }
}
