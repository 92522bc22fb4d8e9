package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.article.Article;
import dev.evrevik.inkwright.common.article.ArticleMarks;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.network.FileStrokesPacket;
import dev.evrevik.inkwright.common.network.InkwrightNetwork;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.util.Mth;

/**
 * Filing papers for one article: the seals on file are shown as a guide and drawn freehand, one
 * stroke per seal, for as many copies as required. Each finished stroke is resampled to a fixed
 * point count, and once every copy is drawn the strokes are sent as a {@link FileStrokesPacket}.
 */
public class FilingScreen extends Screen {

    /** Point count each drawn stroke is resampled to before sending. */
    private static final int SEND_POINTS = 32;
    /** A scribble is not a seal: a stroke with fewer live points than this is discarded. */
    private static final int MIN_POINTS = 4;
    /** A tap is not a seal either: a stroke shorter than this, in normalised units, is discarded. */
    private static final float MIN_LENGTH = 0.08f;

    private static final int COLOR_FUTURE = 0x6672D2D7;
    private static final int COLOR_DONE = 0x88B78A43;
    private static final int COLOR_CURRENT = 0xFFF2CE7D;
    private static final int COLOR_INK = 0xFF72D2D7;
    private static final int COLOR_INK_LIVE = 0xFFB9F2F0;

    private final Article article;
    private final boolean revoking;
    /** The article's seal strokes, from {@link ArticleMarks}. */
    private final List<Stroke> seal;
    private final int copies;

    /** Every stroke drawn this session, in order; {@code seal.size()} of them make a copy. */
    private final List<Stroke> drawn = new ArrayList<>();
    /** The stroke in progress, in normalised coordinates. */
    private final List<float[]> live = new ArrayList<>();
    private boolean drawing;
    /** Set once the packet is sent, so it is never sent twice. */
    private boolean sent;

    // Fitted layout.
    private int centreX;
    private int centreY;
    private int half;

    private FilingScreen(Article article, boolean revoking) {
        super(Component.m_237115_("screen.inkwright.filing"));
        this.article = article;
        this.revoking = revoking;
        this.seal = ArticleMarks.seal(article.path());
        // A revocation needs a single copy of the seal and a grant needs three, so total() is
        // three times the seal's stroke count.
        this.copies = revoking ? 1 : 3;
    }

    /** Opens the filing screen for an article, if the article has a seal. */
    public static void open(int articleOrdinal, boolean revoking) {
        // An out-of-range ordinal is clamped to the first or last article rather than throwing.
        Article article = Article.values()[Mth.m_14045_(
                articleOrdinal, 0, Article.values().length - 1)];
        // This check keeps seal.size() above zero, which doneInCopy and copyIndex divide by.
        if (ArticleMarks.seal(article.path()).isEmpty()) return; // unmarkable article, no screen
        Minecraft.m_91087_().m_91152_(new FilingScreen(article, revoking));
    }

    /**
     * The canvas half-width is never below 40 px. On a 320 by 240 screen it is 240 / 2 - 30 = 90.
     */
    @Override
    protected void m_7856_() {
        // Square canvas sized by the smaller screen dimension.
        half = Math.max(40, Math.min(this.f_96543_, this.f_96544_) / 2 - 30);
        centreX = this.f_96543_ / 2;
        // Shifted down 6 px to leave room for the title, counter and cost lines drawn above the
        // frame.
        centreY = this.f_96544_ / 2 + 6;
    }

    /** The game keeps running while this screen is open. */
    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        // A press after every copy is drawn starts nothing, and other buttons fall through to the
        // default handling.
        if (button == 0 && !finished()) {
            drawing = true;
            live.clear();
            live.add(toNormalised(mouseX, mouseY));
            return true;
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7979_(double mouseX, double mouseY, int button, double dx, double dy) {
        if (drawing && button == 0) {
            float[] point = toNormalised(mouseX, mouseY);
            float[] last = live.get(live.size() - 1);
            // Moves under 0.004 normalised units (Manhattan) are dropped, so MIN_POINTS counts
            // real movement and not repeated events at one spot. At half = 90 that is about a
            // third of a pixel.
            if (Math.abs(point[0] - last[0]) + Math.abs(point[1] - last[1]) > 0.004f) {
                live.add(point);
            }
            return true;
        }
        return super.m_7979_(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean m_6348_(double mouseX, double mouseY, int button) {
        if (drawing && button == 0) {
            drawing = false;
            Stroke stroke = buildLive();
            // Cleared before the null check so a rejected stroke leaves no preview behind.
            live.clear();
            if (stroke == null) return true; // too short to be a seal
            // Only the resampled form is kept, and that is what gets sent.
            drawn.add(stroke.resample(SEND_POINTS));
            // The last stroke of the last copy sends at once, with no confirm step.
            if (finished()) send();
            return true;
        }
        return super.m_6348_(mouseX, mouseY, button);
    }

    private int total() {
        return seal.size() * copies;
    }

    private boolean finished() {
        // Using >= keeps this true even if drawn ever runs past total.
        return drawn.size() >= total();
    }

    /** Seals drawn of the copy under the plumb. */
    private int doneInCopy() {
        // A 3-stroke seal with 4 strokes drawn gives 1, meaning one seal is done in the second
        // copy. Once finished, this wraps to 0.
        return drawn.size() % seal.size();
    }

    private int copyIndex() {
        // Clamped so the finished state stays on the last copy. With 3 seals, 3 copies and 9
        // strokes drawn the division gives 3, which is held at 2.
        return Math.min(drawn.size() / seal.size(), copies - 1);
    }

    private void send() {
        if (sent) return;
        sent = true;
        // List.copyOf gives the packet an unmodifiable snapshot, detached from later changes to
        // drawn.
        InkwrightNetwork.sendToServer(new FileStrokesPacket(article.ordinal(), revoking, List.copyOf(drawn)));
        m_7379_();
    }

    /** The live stroke as a finished ink line, or {@code null} if it is too short to file. */
    private Stroke buildLive() {
        if (live.size() < MIN_POINTS) return null;
        Stroke built = buildLivePreview();
        return built.length() < MIN_LENGTH ? null : built;
    }

    private float[] toNormalised(double mouseX, double mouseY) {
        // The canvas centre maps to (0, 0) and its edges to -1 and 1. With half = 90, a point 45
        // px right of centre is x = 0.5. Points outside the canvas are not clamped.
        return new float[]{
                (float) (mouseX - centreX) / half,
                (float) (mouseY - centreY) / half
        };
    }

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);

        // Parchment for the seal to be drawn on.
        int pad = 8;
        WroughtUi.frame(graphics, centreX - half - pad, centreY - half - pad,
                half * 2 + pad * 2, half * 2 + pad * 2);
        WroughtUi.well(graphics, centreX - half - 3, centreY - half - 3,
                half * 2 + pad - 2, half * 2 + pad - 2);

        // The seals ahead, faint; the ones done, set; the marker, bright.
        int done = doneInCopy();
        // Starts past done because the current seal is drawn separately, brighter and thicker.
        for (int i = done + 1; i < seal.size(); i++) {
            stroke(graphics, seal.get(i), COLOR_FUTURE, 1);
        }
        for (int i = 0; i < done; i++) {
            stroke(graphics, seal.get(i), COLOR_DONE, 1);
        }
        // Once finished, done wraps to 0, so without this guard the first seal would be marked as
        // current.
        if (!finished()) {
            stroke(graphics, seal.get(done), COLOR_CURRENT, 2); // the plumb
        }

        // Strokes drawn so far for the current copy, then the stroke in progress.
        for (int i = copyIndex() * seal.size(); i < drawn.size(); i++) {
            stroke(graphics, drawn.get(i), COLOR_INK, 2);
        }
        // A single point forms no segment.
        if (live.size() >= 2) {
            stroke(graphics, buildLivePreview(), COLOR_INK_LIVE, 2);
        }

        // Text above the frame.
        String titleKey = revoking ? "screen.inkwright.filing.revoking" : "screen.inkwright.filing.title";
        graphics.m_280653_(this.f_96547_,
                Component.m_237110_(titleKey, Component.m_237115_(article.translationKey()))
                        .m_130940_(ChatFormatting.GOLD),
                centreX, centreY - half - 36, 0xFFE8C878);

        // Shown one-based, and the min calls hold each count at its maximum rather than past it.
        Component counter = Component.m_237110_("screen.inkwright.filing.progress",
                Math.min(copyIndex() + 1, copies), copies,
                Math.min(done + 1, seal.size()), seal.size());
        graphics.m_280653_(this.f_96547_, counter, centreX, centreY - half - 24, 0xFFE8DCC0);

        MutableComponent cost = revoking
                ? Component.m_237110_("screen.inkwright.filing.revoke_cost", 2.0f)
                : Component.m_237115_("screen.inkwright.filing.cost");
        graphics.m_280653_(this.f_96547_, cost.m_130940_(revoking ? ChatFormatting.DARK_RED : ChatFormatting.GRAY),
                centreX, centreY - half - 12, revoking ? 0xFFB05040 : 0xFF9A8C70);

        // Hint below the frame.
        graphics.m_280653_(this.f_96547_,
                Component.m_237115_("screen.inkwright.filing.hint").m_130940_(ChatFormatting.DARK_GRAY),
                centreX, centreY + half + 10, 0xFF808080);

        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    private Stroke buildLivePreview() {
        float[] xy = new float[live.size() * 2];
        for (int i = 0; i < live.size(); i++) {
            xy[i * 2] = live.get(i)[0];
            xy[i * 2 + 1] = live.get(i)[1];
        }
        return Stroke.polyline(xy);
    }

    private void stroke(GuiGraphics graphics, Stroke stroke, int color, int size) {
        for (int i = 1; i < stroke.size(); i++) {
            segment(graphics, stroke.x(i - 1), stroke.y(i - 1), stroke.x(i), stroke.y(i), color, size);
        }
    }

    /** One segment between normalised points, drawn as a run of small square fills. */
    private void segment(GuiGraphics graphics, float ax, float ay, float bx, float by, int color, int size) {
        // The inverse of toNormalised, back to screen pixels.
        float x1 = centreX + ax * half;
        float y1 = centreY + ay * half;
        float x2 = centreX + bx * half;
        float y2 = centreY + by * half;
        float dx = x2 - x1;
        float dy = y2 - y1;
        // Always at least one step, so a zero-length segment still plots a dot and t never divides
        // by zero.
        int steps = Math.max(1, Mth.m_14165_(Math.sqrt(dx * dx + dy * dy)));
        // The inclusive bound draws both endpoints, so adjacent segments join without a gap.
        for (int i = 0; i <= steps; i++) {
            float t = (float) i / steps;
            int px = Math.round(x1 + dx * t);
            int py = Math.round(y1 + dy * t);
            graphics.m_280509_(px, py, px + size, py + size, color);
        }
    }
}
