package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.DraftStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;
import dev.evrevik.inkwright.common.network.ProfileStrokesPacket;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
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
 * The drawing panel for profiling a spell: trace the spell's figure with the mouse. While drawing, the
 * figure so far is sent to the server as a draft; Enter sends the finished strokes, Backspace undoes the
 * last stroke.
 */
public class ProfileScreen extends Screen {

    private static final int SEND_POINTS = 16;                 // the fixed point budget a drawing is sent at
    private static final int DRAFT_POINTS = 12;                // far fewer for the as-you-draw preview
    private static final int MIN_POINTS = 4;                   // a stroke with fewer points is ignored
    private static final float MIN_LENGTH = 0.08F;             // and a stroke with barely any path is ignored
    /**
     * 1_000_000_00 is 100,000,000 ns, so an unforced draft goes out at most once every 0.1 s.
     */
    private static final long DRAFT_INTERVAL_NANOS = 1_000_000_00;   // keep the as-you-draw preview flowing but cheap
    /**
     * 5_000_000_00 is 500,000,000 ns, so an idle panel re-sends its draft every 0.5 s.
     */
    private static final long HEARTBEAT_NANOS = 5_000_000_00;        // re-send the draft while the panel is idle
    private static final int COLOR_FRAME = 0xFFB78A43;
    private static final int COLOR_INK = 0xFFF08D6D;
    private static final int COLOR_INK_LIVE = 0xFFFFCE88;

    /**
     * The spell this panel is drawing the figure of, or {@code null} if none was named. Used only for the
     * title.
     */
    @Nullable
    private final Spell figure;
    /** Completed strokes, in the panel's normalised coordinates (each in {@code [-1, 1]}). */
    private final List<Stroke> drawn = new ArrayList<>();
    /** The stroke being drawn this press, as normalised points. */
    private final List<float[]> live = new ArrayList<>();
    /**
     * sent stops close from also sending an abandon packet. drafted means the server holds a draft
     * that close must clear.
     */
    private boolean drawing, sent, drafted;
    private long lastDraft;
    private int centreX, centreY, half;

    private ProfileScreen(@Nullable Spell figure) {
        super(Component.m_237115_("screen.inkwright.profile"));
        this.figure = figure;
    }

    /** Open the drawing panel for {@code spellId}'s figure, or without a named spell if it is {@code null}. */
    public static void open(@Nullable ResourceLocation spellId) {
        Spell figure = spellId == null ? null : ModSpells.byId(spellId);
        Minecraft.m_91087_().m_91152_(new ProfileScreen(figure));
    }

    @Override
    protected void m_7856_() {
        // The drawable square's half-width is never under 40 px. On a 427×240 screen: min 240 / 2
        // − 30 = 90. The +6 on centreY leaves room for the title drawn 26 px above the square.
        half = Math.max(40, Math.min(f_96543_, f_96544_) / 2 - 30);
        centreX = f_96543_ / 2;
        centreY = f_96544_ / 2 + 6;
    }

    @Override
    public boolean m_7043_() {
        return false;   // single-player: the world keeps ticking under the panel
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button != 0) {
            return super.m_6375_(mouseX, mouseY, button);
        }
        drawing = true;
        live.clear();
        live.add(toNormalised(mouseX, mouseY));
        return true;
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dragX, double dragY) {
        if (drawing && button == 0) {
            float[] point = toNormalised(mouseX, mouseY);
            // live is never empty here, because the press that set drawing also added the first
            // point.
            float[] last = live.get(live.size() - 1);
            // Points that moved under 0.004 in summed x+y distance are dropped. At half = 90 that
            // is under half a pixel, so this mostly skips repeated positions.
            if (Math.abs(point[0] - last[0]) + Math.abs(point[1] - last[1]) > 0.004F) {
                live.add(point);
                draft(false);
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (drawing && button == 0) {
            drawing = false;
            Stroke stroke = buildLive();
            live.clear();
            if (stroke != null) {
                drawn.add(stroke.resample(SEND_POINTS));
            }
            // This is forced so the server sees the committed or discarded stroke at once. live is
            // already cleared, so the in-progress stroke is left out.
            draft(true);
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        if (key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) {
            send();
            return true;
        }
        if (key == GLFW.GLFW_KEY_BACKSPACE) {   // undo the last stroke
            // Backspace is consumed even with nothing to undo. It never touches the stroke still
            // being drawn.
            if (!drawn.isEmpty()) {
                drawn.remove(drawn.size() - 1);
                draft(true);
            }
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    private void send() {
        // Repeated Enter sends once. An empty drawing sends nothing and the panel stays open.
        if (sent || drawn.isEmpty()) {
            return;
        }
        // This must be set before closing, or close would follow the finished strokes with an
        // abandon packet.
        sent = true;
        InkwrightNetwork.sendToServer(new ProfileStrokesPacket(true, List.copyOf(drawn)));
        m_7379_();
    }

    @Override
    public void m_7379_() {
        if (!sent) {
            InkwrightNetwork.sendToServer(new ProfileStrokesPacket(false, List.of())); // abandon the profile
        }
        // drafted is reset so a second close does not send another clearing draft.
        if (drafted) {
            drafted = false;
            InkwrightNetwork.sendToServer(new DraftStrokesPacket(false, List.of()));
        }
        super.m_7379_();
    }

    /**
     * Send the figure as you draw it — every committed stroke plus the one in progress — as a draft, at
     * most once per interval unless forced.
     */
    private void draft(boolean force) {
        long now = System.nanoTime();
        if (!force && now - lastDraft < DRAFT_INTERVAL_NANOS) {
            return;
        }
        lastDraft = now;
        // This is a copy, so adding the live stroke leaves drawn unchanged.
        List<Stroke> figureSoFar = new ArrayList<>(drawn);
        // These are the same thresholds buildLive uses, so the draft never shows a stroke that
        // release would discard. The preview is sent at only DRAFT_POINTS.
        if (drawing && live.size() >= MIN_POINTS) {
            Stroke liveStroke = buildLivePreview();
            if (liveStroke.length() >= MIN_LENGTH) {
                figureSoFar.add(liveStroke.resample(DRAFT_POINTS));
            }
        }
        drafted = true;
        InkwrightNetwork.sendToServer(new DraftStrokesPacket(true, figureSoFar));
    }

    private float[] toNormalised(double mouseX, double mouseY) {
        // The result is the pixel offset from the square's centre in units of half. The square's
        // edges map to ±1, and with half = 90 a point 45 px right of centre gives x = 0.5.
        return new float[]{(float) (mouseX - centreX) / half, (float) (mouseY - centreY) / half};
    }

    /** The current stroke as a {@link Stroke}, or {@code null} if it is too small to be one. */
    @Nullable
    private Stroke buildLive() {
        if (live.size() < MIN_POINTS) {
            return null;
        }
        Stroke stroke = buildLivePreview();
        return stroke.length() < MIN_LENGTH ? null : stroke;
    }

    /** The current stroke as a {@link Stroke}, however small — for the as-you-draw preview. */
    private Stroke buildLivePreview() {
        // The points are interleaved as x0, y0, x1, y1, …, giving length 2 × points.
        float[] xy = new float[live.size() * 2];
        for (int i = 0; i < live.size(); i++) {
            xy[i * 2] = live.get(i)[0];
            xy[i * 2 + 1] = live.get(i)[1];
        }
        return Stroke.polyline(xy);
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // Rendering doubles as the heartbeat. force skips the 0.1 s limit, so a draft goes out at
        // least every 0.5 s.
        if (System.nanoTime() - lastDraft > HEARTBEAT_NANOS) {
            draft(true);
        }
        m_280273_(graphics);
        int left = centreX - half, top = centreY - half, right = centreX + half, bottom = centreY + half;
        WroughtUi.frame(graphics, left - 8, top - 8, half * 2 + 16, half * 2 + 16);
        WroughtUi.well(graphics, left - 3, top - 3, half * 2 + 6, half * 2 + 6);
        // A frame marking the drawable square.
        graphics.m_280509_(left, top, right, top + 1, COLOR_FRAME);
        graphics.m_280509_(left, bottom - 1, right, bottom, COLOR_FRAME);
        graphics.m_280509_(left, top, left + 1, bottom, COLOR_FRAME);
        graphics.m_280509_(right - 1, top, right, bottom, COLOR_FRAME);

        for (Stroke stroke : drawn) {
            stroke(graphics, stroke, COLOR_INK, 2);
        }
        // The live stroke needs two points to form a segment. It is drawn whatever its size,
        // unlike what gets committed.
        if (live.size() >= 2) {
            stroke(graphics, buildLivePreview(), COLOR_INK_LIVE, 2);
        }

        graphics.m_280653_(f_96547_,
                (figure == null ? Component.m_237115_("screen.inkwright.profile")
                        : Component.m_237110_("screen.inkwright.profile.title", Component.m_237115_(figure.translationKey())))
                        .m_130940_(ChatFormatting.GOLD),
                centreX, centreY - half - 26, 0xFFE8C878);
        graphics.m_280653_(f_96547_,
                Component.m_237115_("screen.inkwright.profile.hint").m_130940_(ChatFormatting.DARK_GRAY),
                centreX, centreY + half + 10, 0xFF808080);
        // Widgets render last, on top of the panel.
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private void stroke(GuiGraphics graphics, Stroke stroke, int argb, int thickness) {
        // Only consecutive points are joined, so a single-point stroke draws nothing.
        for (int i = 1; i < stroke.size(); i++) {
            segment(graphics, stroke.x(i - 1), stroke.y(i - 1), stroke.x(i), stroke.y(i), argb, thickness);
        }
    }

    private void segment(GuiGraphics graphics, float ax, float ay, float bx, float by, int argb, int thickness) {
        float x1 = centreX + ax * half, y1 = centreY + ay * half;
        float x2 = centreX + bx * half, y2 = centreY + by * half;
        float dx = x2 - x1, dy = y2 - y1;
        // At least one step, so a zero-length segment still plots a dot and i / steps never
        // divides by zero.
        int steps = Math.max(1, Mth.m_14165_(Math.sqrt(dx * dx + dy * dy)));
        // i runs to steps inclusive, so both endpoints get a square.
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int px = Math.round(x1 + dx * t), py = Math.round(y1 + dy * t);
            // Each dot is a thickness × thickness square with its top-left corner at the point.
            graphics.m_280509_(px, py, px + thickness, py + thickness, argb);
        }
    }
}
