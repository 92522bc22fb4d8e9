/*
 * Modal screen offering three fixed prices as rows. Choosing a row by mouse or keys only sets
 * chosen. The price is sent to the server when the HoldToCommit on the confirm strip calls commit,
 * which then closes the screen. Layout is computed on each init into left, top, rowsTop and
 * confirmTop, and drawing, hit tests, confirmBox and rowCentre all derive from those fields.
 * Releasing the mouse or Enter, dragging a mouse hold off the strip, switching price, or
 * reconsidering all call release on the hold.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.TruthChoicePacket;
import dev.evrevik.inkwright.common.toll.TruthBargain.Price;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * Offers the three prices and keeps the choice. Picking a row only selects a
 * price; it is spent by holding the confirm button, and until the hold
 * completes the choice can still be taken back.
 */
public class TruthScreen extends Screen {
    /**
     * ARGB colours: the ground is mostly opaque, while the frame and rule are faint white.
     */
    private static final int COLOR_GROUND = 0xE6060608;
    private static final int COLOR_FRAME = 0x40FFFFFF;
    private static final int COLOR_RULE = 0x24FFFFFF;
    private static final int BONE = 0xF4F2EC;
    private static final int BONE_INK = 0x1C;
    private static final int COLOR_WHITE = 0xFFF4F2EC;
    private static final int COLOR_CRACK = 0xFF0A0A0C;
    private static final int COLOR_TITLE = 0xFFF4F2EC;
    private static final int COLOR_SAID = 0xFF9A9A94;
    private static final int COLOR_NAME = 0xFFE8E6E0;
    private static final int COLOR_NAME_DIM = 0xFF5C5C58;
    private static final int COLOR_COST = 0xFF8C8C86;
    private static final int COLOR_COST_DIM = 0xFF4A4A46;
    private static final int COLOR_CONFIRM = 0xFFB03A2E;
    private static final int COLOR_BACK = 0xFF6A6A64;

    /**
     * Each row slot takes 50 pixels, the 46-pixel row plus a 4-pixel gap.
     */
    private static final int PANEL_WIDTH = 300;
    private static final int ROW_HEIGHT = 46;
    private static final int ROW_GAP = 4;
    /** How long the panel takes to fade in. */
    private static final float FADE_MILLIS = 420f;

    /**
     * Order here sets the row order, the keyboard indices and the positions rowCentre reports.
     */
    private static final List<Price> OFFERED = List.of(
            Price.BODY, Price.CHANNEL, Price.DEATH);

    /**
     * Open time in milliseconds; the fade-in is measured from it.
     */
    private final long opened = System.currentTimeMillis();
    /**
     * Null until a row is chosen; the confirm strip is drawn and clickable only while it is set.
     */
    private @Nullable Price chosen;
    private final InkSelect ink = new InkSelect(BONE, BONE_INK).quiet();
    /**
     * commit runs when the hold completes.
     */
    private final HoldToCommit hold = new HoldToCommit(this::commit);
    /**
     * Taken once per screen and passed unchanged to paintCracking on every frame.
     */
    private final long seed = System.nanoTime();

    /**
     * Recomputed on each layout; rendering and hit tests read them.
     */
    private int left, top, rowsTop, confirmTop;

    public static void open() {
        Minecraft.m_91087_().m_91152_(new TruthScreen());
    }

    private TruthScreen() {
        super(Component.m_237115_("screen.inkwright.truth.title"));
    }

    @Override
    protected void m_7856_() {
        // 74 for the title area, 50 per row and 40 below, so three rows give a panel 264 tall.
        // confirmTop is then top + 74 + 150 + 12 = top + 236, and the drawn bottom (confirmTop +
        // 28) matches the height.
        int height = 74 + OFFERED.size() * (ROW_HEIGHT + ROW_GAP) + 40;
        left = (this.f_96543_ - PANEL_WIDTH) / 2;
        top = (this.f_96544_ - height) / 2;
        rowsTop = top + 74;
        confirmTop = rowsTop + OFFERED.size() * (ROW_HEIGHT + ROW_GAP) + 12;
    }

    @Override
    public boolean m_7043_() {
        // The game keeps running while this screen is open.
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics gg, int mouseX, int mouseY, float frameDelta) {
        // Fade progress runs from 0 to 1 over 420 ms.
        float t = Mth.m_14036_((System.currentTimeMillis() - opened) / FADE_MILLIS, 0f, 1f);
        // Eases out as 1 - (1 - t)^2: halfway, t 0.5 becomes 0.75, so the fade is quick at first
        // and slows at the end.
        t = 1f - (1f - t) * (1f - t);

        m_280273_(gg);
        int right = left + PANEL_WIDTH;
        int bottom = confirmTop + 28;
        gg.m_280509_(left, top, right, bottom, fade(COLOR_GROUND, t));
        frame(gg, left, top, right, bottom, fade(COLOR_FRAME, t));

        int centre = (left + right) / 2;
        gg.m_280653_(f_96547_, f_96539_,
                centre, top + 22, fade(COLOR_TITLE, t));
        gg.m_280653_(f_96547_,
                Component.m_237115_("screen.inkwright.truth.asks"),
                centre, top + 40, fade(COLOR_SAID, t));

        gg.m_280509_(left + 24, top + 58, right - 24, top + 59, fade(COLOR_RULE, t));

        // Row rectangles are registered with InkSelect before painting, inset 18 pixels from each
        // side.
        ink.begin(mouseX, mouseY);
        for (int index = 0; index < OFFERED.size(); index++) {
            int rowTop = rowsTop + index * (ROW_HEIGHT + ROW_GAP);
            ink.row(index, left + 18, rowTop, right - 18, rowTop + ROW_HEIGHT);
        }
        // paint receives the chosen row's index, or -1 when nothing is chosen.
        ink.paint(gg, chosen == null ? -1 : OFFERED.indexOf(chosen));

        for (int index = 0; index < OFFERED.size(); index++) {
            row(gg, OFFERED.get(index), index, t);
        }

        // The confirm strip and its labels are drawn without the fade.
        if (chosen != null) {
            boolean over = overConfirm(mouseX, mouseY);
            // A hold started by mouse ends once the cursor leaves the strip; a hold started by
            // keyboard is not checked here.
            if (hold.byMouse() && !over) {
                hold.release();
            }
            // Any fill above zero keeps the ring and label bright even when the cursor is off the
            // strip.
            float fill = hold.update();

            int confirmLeft = left + 24;
            int confirmRight = right - 24;
            int ring = over || fill > 0f ? 0x90FFFFFF : COLOR_FRAME;
            frame(gg, confirmLeft, confirmTop - 5, confirmRight, confirmTop + 14, ring);
            hold.paintCracking(gg, confirmLeft + 1, confirmTop - 4, confirmRight - 1,
                    confirmTop + 13, COLOR_WHITE, COLOR_CRACK, seed);

            gg.m_280653_(f_96547_,
                    Component.m_237115_("screen.inkwright.truth.confirm"),
                    centre, confirmTop, over || fill > 0f ? COLOR_CONFIRM : dim(COLOR_CONFIRM));
            gg.m_280653_(f_96547_,
                    Component.m_237115_("screen.inkwright.truth.reconsider"),
                    centre, confirmTop + 16, COLOR_BACK);
        } else {
            gg.m_280653_(f_96547_,
                    Component.m_237115_("screen.inkwright.truth.no_fourth"),
                    centre, confirmTop + 4, fade(COLOR_BACK, t));
        }
    }

    private void row(GuiGraphics gg, Price price, int index, float t) {
        int rowTop = rowsTop + index * (ROW_HEIGHT + ROW_GAP);
        int rowLeft = left + 18;

        boolean selected = chosen == price;
        // With nothing chosen every row is lit; once a price is chosen, the other rows dim unless
        // InkSelect reports them lit.
        boolean lit = chosen == null || selected || ink.lit(index);
        // Translation keys come from the lower-case price name: BODY gives
        // screen.inkwright.truth.body.name, .cost and .keeps.
        String base = "screen.inkwright.truth." + price.name().toLowerCase(Locale.ROOT);

        gg.m_280614_(f_96547_, Component.m_237115_(base + ".name"),
                rowLeft + 12, rowTop + 9, fade(lit ? COLOR_NAME : COLOR_NAME_DIM, t), false);
        gg.m_280614_(f_96547_, Component.m_237115_(base + ".cost"),
                rowLeft + 12, rowTop + 22, fade(lit ? COLOR_COST : COLOR_COST_DIM, t), false);
        gg.m_280614_(f_96547_, Component.m_237115_(base + ".keeps"),
                rowLeft + 12, rowTop + 32, fade(lit ? COLOR_COST : COLOR_COST_DIM, t), false);
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only the left button selects, confirms or reconsiders.
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        int mx = (int) mouseX;
        int my = (int) mouseY;

        if (chosen != null) {
            // Pressing on the strip starts a mouse hold; the price is sent only when the hold
            // completes.
            if (overConfirm(mx, my)) {
                hold.press(true);
                return true;
            }
            // The reconsider line, 15 to 30 pixels below confirmTop, clears the choice and cancels
            // any hold.
            if (over(mx, my, left + 24, confirmTop + 15, left + PANEL_WIDTH - 24, confirmTop + 30)) {
                chosen = null;
                hold.release();
                return true;
            }
        }

        for (int index = 0; index < OFFERED.size(); index++) {
            int rowTop = rowsTop + index * (ROW_HEIGHT + ROW_GAP);
            if (over(mx, my, left + 18, rowTop,
                    left + PANEL_WIDTH - 18, rowTop + ROW_HEIGHT)) {
                choose(index);
                return true;
            }
        }
        // While a price is chosen, any other left click is consumed rather than passed on.
        return chosen != null || super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            // Letting go of the left button ends a mouse hold before it completes.
            hold.release();
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter starts a keyboard hold only when no row has focus or the focused row is the chosen
        // one. Otherwise it falls through to ink.key.
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && chosen != null && (ink.focus() < 0 || OFFERED.get(ink.focus()) == chosen)) {
            hold.press(false);
            return true;
        }
        // Backspace takes the choice back, as the reconsider line does.
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && chosen != null) {
            chosen = null;
            hold.release();
            return true;
        }
        // ink.key handles the remaining keys for the rows and reports a pick through choose.
        if (ink.key(keyCode, OFFERED.size(), this::choose)) {
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        // Releasing Enter ends a keyboard hold.
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            hold.release();
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    private void choose(int index) {
        // Switching to a different price cancels a hold in progress; choosing the same price again
        // leaves it running.
        if (chosen != OFFERED.get(index)) {
            hold.release();
        }
        chosen = OFFERED.get(index);
    }

    private void commit() {
        // Nothing is sent unless a price is chosen.
        if (chosen == null) {
            return;
        }
        InkwrightNetwork.sendToServer(new TruthChoicePacket(chosen));
        // Closes the screen right after the packet is sent.
        m_7379_();
    }

    private boolean overConfirm(int mx, int my) {
        return over(mx, my, left + 24, confirmTop - 5, left + PANEL_WIDTH - 24, confirmTop + 14);
    }

    /** Screen bounds of the confirm button: left, top, right, bottom. */
    public int[] confirmBox() {
        return new int[] {left + 24, confirmTop - 5, left + PANEL_WIDTH - 24, confirmTop + 14};
    }

    /**
     * Returns the centre of a row slot; for index 1, y is rowsTop + 50 + 23.
     */
    public int[] rowCentre(int index) {
        return new int[] {left + PANEL_WIDTH / 2, rowsTop + index * (ROW_HEIGHT + ROW_GAP) + ROW_HEIGHT / 2};
    }

    private static boolean over(int mx, int my, int x0, int y0, int x1, int y1) {
        // Bounds are half-open: the right and bottom edges fall outside, matching the filled
        // rectangles.
        return mx >= x0 && mx < x1 && my >= y0 && my < y1;
    }

    /**
     * One-pixel border drawn as four fills just inside the given rectangle.
     */
    private void frame(GuiGraphics gg, int x0, int y0, int x1, int y1, int argb) {
        gg.m_280509_(x0, y0, x1, y0 + 1, argb);
        gg.m_280509_(x0, y1 - 1, x1, y1, argb);
        gg.m_280509_(x0, y0, x0 + 1, y1, argb);
        gg.m_280509_(x1 - 1, y0, x1, y1, argb);
    }

    private static int fade(int argb, float t) {
        // Scales only the alpha byte by t and keeps the colour bytes. COLOR_FRAME's alpha 0x40
        // (64) becomes 32 at t 0.5.
        int a = (int) (((argb >>> 24) & 0xFF) * Mth.m_14036_(t, 0f, 1f));
        return (a << 24) | (argb & 0x00FFFFFF);
    }

    /** Darkens each colour channel to three fifths, keeping alpha. */
    private static int dim(int argb) {
        // COLOR_CONFIRM's red byte 0xB0 (176) becomes 105, because 176 * 3 / 5 truncates.
        return (argb & 0xFF000000)
                | (((argb >> 16) & 0xFF) * 3 / 5) << 16
                | (((argb >> 8) & 0xFF) * 3 / 5) << 8
                | ((argb & 0xFF) * 3 / 5);
    }
}
