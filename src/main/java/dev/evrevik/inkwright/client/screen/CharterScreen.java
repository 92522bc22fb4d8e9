/*
 * Shows a college charter as a letter with an optional signature pad. A packet calls open, which
 * checks the indices and installs the screen. Init sizes the sheet from the wrapped line counts,
 * places the signature box under the text, then adds the buttons; render draws the text in the
 * same vertical order that init summed. Press, drag and release gather clamped points into live,
 * and release quantises them into a saved stroke; settle then rebuilds the Signature and enables
 * the hold-to-sign button, whose commit sends it and closes. ChalkCursor reads drawing() and
 * signatureBox() to keep its chalk off the pad.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.student.CampusNetwork;
import dev.evrevik.inkwright.common.student.CollegeCharter;
import dev.evrevik.inkwright.common.student.Signature;
import dev.evrevik.inkwright.common.student.StudentRole;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.lwjgl.glfw.GLFW;

/**
 * A college's charter as a screen: the letter, a note on the reader's standing,
 * and, for anyone not sworn to another college, a box to sign in.
 *
 * Declining is just closing it.
 */
public final class CharterScreen extends Screen {

    /** Ink for the standing note and the signature. */
    private static final int INK = 0xFF34201A;

    private static final int TEXT = 0xFF3B2B1E;
    private static final int WARNING = 0xFF7A2A1A;

    /**
     * Pencil grey is used for the heading and for the prompt under the signature box.
     */
    private static final int PENCIL = 0xFF6E5E4C;

    /** The shade the college name is darkened toward. */
    private static final int DARK = 0x20140C;

    /**
     * Not used for display; it is only passed back in the sign packet.
     */
    private final int entityId;
    private final StudentRole role;
    private final CollegeCharter.Standing standing;
    /**
     * Null when the sworn index was out of range; the sworn-elsewhere note then names the role's
     * own school instead.
     */
    private final School sworn;

    /**
     * Each stroke holds interleaved quantised x, y pairs relative to the box, so a re-layout that
     * moves or resizes the box redraws them in place. At most 24 are kept.
     */
    private final List<int[]> strokes = new ArrayList<>();
    private Signature signature = Signature.EMPTY;

    /** What is being drawn right now and is not in {@link #strokes} yet. */
    private final List<double[]> live = new ArrayList<>();
    /**
     * True from a left press on the box until its release.
     */
    private boolean drawing;

    // Sheet centre and half extents; the frame is drawn from these
    private int cx, cy, halfW, halfH;
    /**
     * Height ends as width divided by four, rounded down.
     */
    private int boxX, boxY, boxW, boxH;
    private int textTop;
    private List<FormattedCharSequence> body = List.of(), note = List.of(), warning = List.of();
    /**
     * Null whenever signing is not allowed, so every use checks for null first.
     */
    private HoldToCommit.Button signButton;

    private CharterScreen(int entityId, StudentRole role, CollegeCharter.Standing standing, School sworn) {
        super(Component.m_237115_("charter.inkwright.heading"));
        this.entityId = entityId;
        this.role = role;
        this.standing = standing;
        this.sworn = sworn;
    }

    /** Packet entry point. */
    public static void open(int entityId, int roleIndex, int standingIndex, int swornIndex) {
        // An unknown role or standing shows nothing at all.
        StudentRole role = StudentRole.byIndex(roleIndex);
        CollegeCharter.Standing[] standings = CollegeCharter.Standing.values();
        if (role == null || standingIndex < 0 || standingIndex >= standings.length) {
            return;
        }
        School sworn = swornIndex >= 0 && swornIndex < School.values().length
                ? School.values()[swornIndex] : null;
        Minecraft.m_91087_().m_91152_(
                new CharterScreen(entityId, role, standings[standingIndex], sworn));
    }

    /** Anyone not already sworn to another college may sign. */
    private boolean maySign() {
        return standing != CollegeCharter.Standing.SWORN_ELSEWHERE;
    }

    @Override
    protected void m_7856_() {
        final int buttonHeight = 20;
        final int pad = 14;

        // Capped at 160 and shrunk on narrow windows: a width of 300 gives 138, and innerW is then
        // 248.
        halfW = Math.min(160, f_96543_ / 2 - 12);
        int innerW = halfW * 2 - pad * 2;
        body = f_96547_.m_92923_(Component.m_237115_("charter.inkwright." + role.id() + ".text"), innerW);
        warning = maySign()
                ? f_96547_.m_92923_(Component.m_237115_("charter.inkwright.warning"), innerW) : List.of();
        Component said = switch (standing) {
            case UNSWORN -> null;
            case SWORN_HERE -> Component.m_237115_("charter.inkwright.sworn_here");
            case SWORN_ELSEWHERE -> Component.m_237110_("charter.inkwright.sworn_elsewhere",
                    Component.m_237115_(
                            sworn == null ? role.school().translationKey() : sworn.translationKey()));
        };
        note = said == null ? List.of() : f_96547_.m_92923_(said, innerW);

        // no fixed heights: the heading, the body, the warning and the signature decide

        int wanted = 10 + 11 + 12 + 6
                + body.size() * 10 + 4
                + (note.isEmpty() ? 0 : note.size() * 10 + 4)
                + (warning.isEmpty() ? 0 : warning.size() * 10 + 6)
                + (maySign() ? 11 + 11 + 33 : 0) + 8;
        // With 8 body lines, 2 warning lines, no note and signing allowed, wanted is 39 + 84 + 26
        // + 55 + 8 = 212, so half is 106; in a window 240 high the cap is (240 - 48) / 2 = 96, so
        // halfH becomes 96. It never drops below 40.
        halfH = Math.max(40, Math.min((wanted + 1) / 2, (f_96544_ - buttonHeight - 28) / 2));
        cx = f_96543_ / 2;
        cy = 10 + halfH;

        // Repeats the first four terms of wanted: top margin, heading, college name and gap.
        textTop = cy - halfH + 10 + 11 + 12 + 6;

        // Walks past the paragraphs with the same steps that render uses, so the box starts right
        // under the last line.
        int y = textTop + body.size() * 10 + 4;
        if (!note.isEmpty()) y += note.size() * 10 + 4;
        if (!warning.isEmpty()) y += warning.size() * 10 + 6;
        // the signature box takes the room the paragraphs leave, between 16 and 44 high
        boxH = Mth.m_14045_(cy + halfH - 8 - 11 - y, 16, 44);
        // kept at four to one
        boxW = Math.min(innerW, boxH * 4);
        boxH = boxW / 4;
        boxX = cx - boxW / 2;
        boxY = y;

        // The buttons sit 9 pixels below the sheet's bottom edge.
        int by = cy + halfH + 9;
        if (maySign()) {
            // sign, clear and leave side by side
            int bw = 106, gap = 6;
            // Three buttons and two gaps make 330 pixels, centred on cx.
            int all = bw * 3 + gap * 2;
            int left = cx - all / 2;
            signButton = m_142416_(WroughtUi.holdButton(
                    left, by, bw, buttonHeight,
                    Component.m_237115_("charter.inkwright.sign"), this::send));
            m_142416_(WroughtUi.button(left + bw + gap, by, bw, buttonHeight,
                    Component.m_237115_("charter.inkwright.clear"), b -> clear()));
            m_142416_(WroughtUi.button(left + (bw + gap) * 2, by, bw, buttonHeight,
                    Component.m_237115_("charter.inkwright.leave"), b -> m_7379_()));
            // The sign button's f_93623_ follows signature.signed() here and again in settle after
            // each stroke change.
            signButton.f_93623_ = signature.signed();
        } else {
            signButton = null;
            m_142416_(WroughtUi.button(cx - 46, by, 92, buttonHeight,
                    Component.m_237115_("charter.inkwright.leave"), b -> m_7379_()));
        }
    }

    /** The game keeps running while the charter is open. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    private void send() {
        // Checked again here because the hold button can also be driven from the keyboard.
        if (!maySign() || !signature.signed()) {
            return;
        }
        CampusNetwork.sign(entityId, role.ordinal(), signature);
        m_7379_();
    }

    private void clear() {
        // Drops saved strokes and any stroke in progress, so the sign button goes back to
        // following an empty signature.
        strokes.clear();
        live.clear();
        drawing = false;
        settle();
    }

    private void settle() {
        // The only place the signature is rebuilt, so each change to strokes must be followed by
        // this call.
        signature = Signature.of(strokes);
        if (signButton != null) {
            signButton.f_93623_ = signature.signed();
        }
    }

    /**
     * A 3-pixel margin, one less than the 4 ChalkCursor uses, so the chalk is already off when a
     * press can start a stroke.
     */
    private boolean onLine(double mouseX, double mouseY) {
        // a little generous around the box
        return mouseX >= boxX - 3 && mouseX <= boxX + boxW + 3
                && mouseY >= boxY - 3 && mouseY <= boxY + boxH + 3;
    }

    /**
     * Clamped while drawing rather than refused when it runs off the line, so a
     * stroke that leaves the box follows its edge instead of dropping points.
     */
    private double[] clamp(double mouseX, double mouseY) {
        return new double[]{
                Mth.m_14008_(mouseX, boxX, boxX + boxW),
                Mth.m_14008_(mouseY, boxY, boxY + boxH)};
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // Only a left press inside the margin starts a stroke; any other press goes to super so
        // the buttons still work.
        if (button == 0 && maySign() && onLine(mouseX, mouseY)) {
            drawing = true;
            live.clear();
            live.add(clamp(mouseX, mouseY));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (drawing && button == 0) {
            double[] at = clamp(mouseX, mouseY);
            double[] last = live.get(live.size() - 1);
            // Manhattan distance must exceed 1: a move from (10, 10) to (11, 10) adds nothing, one
            // to (11, 11) adds a point.
            if (Math.abs(at[0] - last[0]) + Math.abs(at[1] - last[1]) > 1) {
                live.add(at);
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (drawing && button == 0) {
            drawing = false;
            // A click without movement leaves one point, so it is discarded, yet settle still
            // runs.
            if (live.size() >= 2) {
                // quantised as it is laid down, relative to the box
                int[] stroke = new int[live.size() * 2];
                for (int i = 0; i < live.size(); i++) {
                    double[] p = live.get(i);
                    stroke[i * 2] = Signature.quantiseX((p[0] - boxX) / boxW);
                    stroke[i * 2 + 1] = Signature.quantiseY((p[1] - boxY) / boxH);
                }
                // Past 24 strokes, new ones are dropped without notice.
                if (strokes.size() < 24) {
                    strokes.add(stroke);
                }
            }
            live.clear();
            settle();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int keyCode, int scanCode, int modifiers) {
        // Enter presses and holds the sign button rather than clicking it
        if (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER) {
            // Enter is consumed even when the button is inactive or absent, so super never sees
            // it.
            if (signButton != null && signButton.f_93623_) {
                signButton.hold().press(false);
            }
            return true;
        }
        // backspace takes back the last stroke
        if (keyCode == GLFW.GLFW_KEY_BACKSPACE && !strokes.isEmpty()) {
            strokes.remove(strokes.size() - 1);
            settle();
            return true;
        }
        return super.m_7933_(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean m_7920_(int keyCode, int scanCode, int modifiers) {
        if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                && signButton != null) {
            // Release is sent whenever the button exists, even if no press preceded it.
            signButton.hold().release();
            return true;
        }
        return super.m_7920_(keyCode, scanCode, modifiers);
    }

    /** Whether a stroke is being drawn right now. */
    public boolean drawing() {
        // ChalkCursor reads this so the chalk stays off while a stroke is in progress.
        return drawing;
    }

    public HoldToCommit.Button signButton() {
        return signButton;
    }

    @Override
    public void m_88315_(GuiGraphics gfx, int mouseX, int mouseY, float partialTick) {
        // Background, frame, sheet and text come first; super draws the buttons last, on top.
        m_280273_(gfx);
        WroughtUi.frame(gfx, cx - halfW - 5, cy - halfH - 5, halfW * 2 + 10, halfH * 2 + 10);

        // the sheet and the signature, over the frame
        gfx.m_286007_(() -> renderSheet(gfx));

        int y = cy - halfH + 10;
        gfx.m_280653_(f_96547_, Component.m_237115_("charter.inkwright.heading"), cx, y, PENCIL);

        Component college = Component.m_237115_(role.school().translationKey())
                .m_130940_(ChatFormatting.BOLD);
        // Each channel of the role colour moves 45% of the way toward DARK.
        gfx.m_280614_(f_96547_, college, cx - f_96547_.m_92852_(college) / 2, y + 11,
                0xFF000000 | toward(role.color(), DARK, 0.45f), false);

        int tx = cx - halfW + 14;
        int ty = textTop;
        for (FormattedCharSequence line : body) {
            gfx.m_280649_(f_96547_, line, tx, ty, TEXT, false);
            ty += 10;
        }
        ty += 4;
        for (FormattedCharSequence line : note) {
            gfx.m_280649_(f_96547_, line, tx, ty, INK, false);
            ty += 10;
        }
        // These increments match init's layout, so the text ends where the signature box begins.
        if (!note.isEmpty()) ty += 4;
        for (FormattedCharSequence line : warning) {
            gfx.m_280649_(f_96547_, line, tx, ty, WARNING, false);
            ty += 10;
        }

        if (maySign()) {
            Component prompt = Component.m_237115_(signature.signed()
                    ? "charter.inkwright.signed" : "charter.inkwright.sign_here");
            // The prompt sits 2 pixels under the box and changes once the signature counts as
            // signed.
            gfx.m_280614_(f_96547_, prompt, cx - f_96547_.m_92852_(prompt) / 2, boxY + boxH + 2, PENCIL, false);
        }

        super.m_88315_(gfx, mouseX, mouseY, partialTick);
    }

    /**
     * The sheet, the rule under the heading, and where signing is allowed the
     * signing line with its cross, the saved strokes and the stroke being drawn.
     */
    private void renderSheet(GuiGraphics gfx) {
        Weft.page(gfx, cx, cy, halfW, halfH);

        // One pixel below heading and college name, five above the first body line.
        int rule = cy - halfH + 10 + 11 + 12 + 1;
        Weft.stroke(gfx, cx - 40, rule, cx + 40, rule, 0x8C4A4034, 0.6f);

        if (!maySign()) {
            return;
        }
        // The baseline lies at 78% of the box height, and the cross is two 5-pixel diagonals 4
        // pixels in from the left edge and 5 above the line.
        float base = boxY + boxH * 0.78f;
        Weft.stroke(gfx, boxX, base, boxX + boxW, base, 0xB04A4034, 0.7f);
        float cross = boxX + 4;
        Weft.stroke(gfx, cross - 2.5f, base - 5 - 2.5f, cross + 2.5f, base - 5 + 2.5f, 0xB04A4034, 0.7f);
        Weft.stroke(gfx, cross - 2.5f, base - 5 + 2.5f, cross + 2.5f, base - 5 - 2.5f, 0xB04A4034, 0.7f);

        // Drawn from the quantised signature rather than the raw points, so the sheet shows
        // exactly what send would pass on.
        for (int s = 0; s < signature.strokes(); s++) {
            for (int p = 1; p < signature.points(s); p++) {
                Weft.stroke(gfx,
                        lineX(signature.x(s, p - 1)), lineY(signature.y(s, p - 1)),
                        lineX(signature.x(s, p)), lineY(signature.y(s, p)),
                        INK, 1f);
            }
        }
        if (live.size() < 2) {
            return;
        }
        for (int i = 1; i < live.size(); i++) {
            double[] a = live.get(i - 1);
            double[] b = live.get(i);
            Weft.wet(gfx, (float) a[0], (float) a[1], (float) b[0], (float) b[1], INK);
        }
        // The nib marks the newest point of the wet stroke.
        double[] tip = live.get(live.size() - 1);
        Weft.nib(gfx, (float) tip[0], (float) tip[1], INK);
    }

    /** The signature box as x, y, width and height. */
    public int[] signatureBox() {
        // A fresh array each call; ChalkCursor reads its four entries as x, y, width and height.
        return new int[]{boxX, boxY, boxW, boxH};
    }

    /** A quantised point back to where it is laid down on this sheet. */
    private float lineX(int q) {
        // A value of 0 maps to the box's left edge and 255 to its right; with boxW 160, q 128
        // lands at boxX + 80.3.
        return boxX + (float) q * boxW / 255f;
    }

    private float lineY(int q) {
        return boxY + (float) q * boxH / 63f;
    }

    /**
     * Linear per channel and alpha is dropped, so callers add it back; red 192 toward 32 at 0.45
     * gives 192 - 72 = 120.
     */
    private static int toward(int color, int target, float amount) {
        int r = Math.round(((color >> 16) & 255) + (((target >> 16) & 255) - ((color >> 16) & 255)) * amount);
        int g = Math.round(((color >> 8) & 255) + (((target >> 8) & 255) - ((color >> 8) & 255)) * amount);
        int b = Math.round((color & 255) + ((target & 255) - (color & 255)) * amount);
        return (r << 16) | (g << 8) | b;
    }
}
