package dev.evrevik.inkwright.client.screen;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.client.ClientInitiation;
import dev.evrevik.inkwright.client.truth.TruthGateScreen;
import dev.evrevik.inkwright.common.school.School;
import dev.evrevik.inkwright.common.student.StudentRole;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;

/**
 * The menu's chalk cursor.
 *
 * In the mod's menus the OS cursor's place is taken by a chalk nib and a thin
 * fading trail, in the colour of the player's college, or in bone on the truth
 * screens. The OS cursor is hidden while the chalk is drawn and shown again
 * whenever it is not.
 *
 * If drawing ever fails, the chalk is switched off for the session and the OS
 * cursor comes back.
 *
 * Client-only and purely cosmetic.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ChalkCursor {

    /**
     * Set before show() so every later frame returns early; show() runs here because hide() may
     * already have hidden the cursor this frame.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private static final long TRAIL_MS = 170L;
    private static final int TRAIL_MAX = 24;

    /** How far the fade runs behind the nib; past this the trail is gone. */
    private static final float TRAIL_LENGTH = 26f;

    /** Aged chalk is not pure white. */
    private static final int BONE = 0xF4F2EC;

    /** Set once the hide has been claimed, so it is only ever undone by us. */
    private static boolean hidden;

    /** Switched off for the session after the first failure. */
    private static boolean broken;

    private static final float[] TRAIL_X = new float[TRAIL_MAX];
    private static final float[] TRAIL_Y = new float[TRAIL_MAX];
    private static final long[] TRAIL_T = new long[TRAIL_MAX];
    private static int trailHead;
    private static int trailCount;

    private ChalkCursor() {
    }

    /**
     * Whether the chalk is drawn on {@code screen} with the cursor at the given
     * position.
     *
     * <p>On the charter it stays off while the cursor is over the signature box
     * (with a small margin) or while a stroke is being drawn.
     */
    static boolean applies(Screen screen, double mouseX, double mouseY) {
        if (screen instanceof CharterScreen charter) {
            var box = charter.signatureBox();
            // The margin of 4 is one more than the charter's own click margin of 3, so the chalk
            // is already gone wherever a press would start a stroke.
            boolean onLine = mouseX >= box[0] - 4 && mouseX <= box[0] + box[2] + 4
                    && mouseY >= box[1] - 4 && mouseY <= box[1] + box[3] + 4;
            return !onLine && !charter.drawing();
        }
        return screen instanceof GrimoireScreen || screen instanceof GuidebookScreen
                || screen instanceof NpcFolioScreen || screen instanceof SpiritPactScreen
                || screen instanceof SpiritLessonScreen || screen instanceof TruthScreen
                || screen instanceof TruthGateScreen;
    }

    /** The truth screens get bone chalk rather than a college colour. */
    private static boolean truth(Screen screen) {
        return screen instanceof TruthScreen || screen instanceof TruthGateScreen;
    }

    /**
     * Draws the chalk over the finished menu frame at the real mouse position,
     * hiding the OS cursor while it does.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void rendered(ScreenEvent.Render.Post event) {
        if (broken) {
            return;
        }
        Screen screen = event.getScreen();
        Minecraft mc = Minecraft.m_91087_();
        // the mouse handler reports window pixels, so they are converted to
        // GUI-scaled coordinates by hand
        double scale = (double) mc.m_91268_().m_85445_()
                / Math.max(1, mc.m_91268_().m_85443_());
        float drawX = (float) (mc.f_91067_.m_91589_() * scale);
        float drawY = (float) (mc.f_91067_.m_91594_() * scale);
        // asked of the same place the chalk is drawn
        if (!applies(screen, drawX, drawY)) {
            show();
            // Dropping the trail means the chalk does not draw a line from a stale position when
            // it next appears.
            trailCount = 0;
            return;
        }
        try {
            hide();
            remember(drawX, drawY);
            int rgb = truth(screen) ? BONE : schoolColour();
            draw(event.getGuiGraphics(), drawX, drawY, rgb);
        } catch (RuntimeException e) {
            broken = true;
            show();
            LOGGER.error("The menu chalk cursor failed and is off for this session; the OS cursor is back", e);
        }
    }

    /** A menu without the chalk gets the OS cursor back. */
    @SubscribeEvent
    public static void opening(ScreenEvent.Opening event) {
        Screen next = event.getNewScreen();
        // -1000 lies off any screen, so for the charter only its drawing state decides; the real
        // position is judged again on the next render.
        if (next == null || !applies(next, -1000, -1000)) {
            show();
        }
        trailCount = 0;
    }

    @SubscribeEvent
    public static void closing(ScreenEvent.Closing event) {
        show();
        trailCount = 0;
    }

    /** Whatever else happened that this left hidden, undone here. */
    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        if (event.phase != TickEvent.Phase.END || !hidden) {
            return;
        }
        Screen screen = Minecraft.m_91087_().f_91080_;
        // The charter is left out even while its chalk is off, because rendered() settles it each
        // frame from the real mouse position. Only screens with no chalk, or no screen at all, are
        // undone here.
        if (screen != null && (applies(screen, -1000, -1000) || screen instanceof CharterScreen)) {
            return;
        }
        show();
    }

    /** Hides the OS cursor if it is currently showing normally. */
    private static void hide() {
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // Only a normal cursor is hidden, so a grabbed or disabled cursor is left alone and hidden
        // records only a change made here.
        if (GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR) == GLFW.GLFW_CURSOR_NORMAL) {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_HIDDEN);
            hidden = true;
        }
    }

    /**
     * Grants back what {@link #hide} took, and only that: the cursor is made
     * normal again only if it is still hidden.
     */
    public static void show() {
        if (!hidden) {
            return;
        }
        hidden = false;
        long window = Minecraft.m_91087_().m_91268_().m_85439_();
        // If the mode was changed by someone else since, that mode stands.
        if (GLFW.glfwGetInputMode(window, GLFW.GLFW_CURSOR) == GLFW.GLFW_CURSOR_HIDDEN) {
            GLFW.glfwSetInputMode(window, GLFW.GLFW_CURSOR, GLFW.GLFW_CURSOR_NORMAL);
        }
    }

    private static int schoolColour() {
        int ordinal = ClientInitiation.school();
        if (ordinal < 0 || ordinal >= School.values().length) {
            // This colour is the fallback both for an ordinal out of range and for a school no
            // role belongs to.
            return 0x72D2D7;
        }
        School school = School.values()[ordinal];
        for (StudentRole role : StudentRole.values()) {
            if (role.school() == school) {
                // Alpha is dropped because the caller supplies its own.
                return role.color() & 0xFFFFFF;
            }
        }
        return 0x72D2D7;
    }

    private static void remember(float x, float y) {
        long now = InkSelect.now();
        // The newest entry sits one slot behind the head; floorMod wraps a head of 0 to slot 23.
        int newest = Math.floorMod(trailHead - 1, TRAIL_MAX);
        // a hand that has not moved is not dragging a line down the page
        if (trailCount > 0 && Math.abs(TRAIL_X[newest] - x) < 0.5f && Math.abs(TRAIL_Y[newest] - y) < 0.5f) {
            return;
        }
        TRAIL_X[trailHead] = x;
        TRAIL_Y[trailHead] = y;
        TRAIL_T[trailHead] = now;
        // Once the buffer is full, each new point overwrites the oldest.
        trailHead = (trailHead + 1) % TRAIL_MAX;
        trailCount = Math.min(TRAIL_MAX, trailCount + 1);
    }

    private static void draw(GuiGraphics g, float x, float y, int rgb) {
        long now = InkSelect.now();
        g.m_280168_().m_85836_();
        // lifted above the screen's contents
        g.m_280168_().m_252880_(0.0F, 0.0F, 500.0F);
        g.m_286007_(() -> {
            float px = x, py = y;
            float drawn = 0f;
            // Walked from the newest point back, with each leg running from the previous point
            // toward an older one.
            for (int i = 1; i <= trailCount && drawn < TRAIL_LENGTH; i++) {
                int slot = Math.floorMod(trailHead - i, TRAIL_MAX);
                long age = now - TRAIL_T[slot];
                // Entries are in time order, so the first one that is too old ends the walk. A
                // negative age, from a clock that stepped back, also ends it.
                if (age > TRAIL_MS || age < 0) {
                    break;
                }
                // the trail is cut off at TRAIL_LENGTH and fades with both its
                // age and its distance behind the nib
                float qx = TRAIL_X[slot], qy = TRAIL_Y[slot];
                float leg = (float) Math.hypot(qx - px, qy - py);
                if (drawn + leg > TRAIL_LENGTH && leg > 0) {
                    // Only the part of the leg up to TRAIL_LENGTH is kept. With 20 already drawn
                    // and a leg of 10, keep is 0.6 and 6 pixels are drawn; drawn then passes the
                    // limit and the loop stops.
                    float keep = (TRAIL_LENGTH - drawn) / leg;
                    qx = px + (qx - px) * keep;
                    qy = py + (qy - py) * keep;
                }
                drawn += leg;
                // For example, an age of 85 ms gives 0.5 and drawn 13 gives 0.7, so fade is 0.35
                // and alpha is round(150 × 0.1225) = 18.
                float fade = (1f - age / (float) TRAIL_MS) * (1f - 0.6f * Math.min(1f, drawn / TRAIL_LENGTH));
                line(g, px, py, qx, qy, InkSelect.argb(rgb, Math.round(150 * fade * fade)));
                px = qx;
                py = qy;
            }
            // Drawn last so it lies over the trail.
            nib(g, Math.round(x), Math.round(y), rgb);
        });
        g.m_280168_().m_85849_();
    }

    /**
     * The nib, drawn as an arrow pointing up-left with its tip at the cursor
     * position: a dark keyline, a fill in the chalk colour, a dark notch and a
     * pale tip.
     */
    private static void nib(GuiGraphics g, int x, int y, int rgb) {
        // eight rows widening down and to the right: keyline first, then fill
        int dark = 0xE0101418;
        int lit = 0xFF000000 | rgb;
        int pale = 0xFF000000 | mix(rgb, 0xFFFFFF, 0.55f);
        for (int i = 0; i < 8; i++) {
            // Half width is 0 on rows 0–1, 1 on rows 2–4 and 2 on rows 5–7. Each keyline row is a
            // pixel wider on every side than its fill row.
            int half = i < 2 ? 0 : (i < 5 ? 1 : 2);
            g.m_280509_(x + i - half - 1, y + i - 1, x + i + half + 2, y + i + 2, dark);
        }
        for (int i = 0; i < 8; i++) {
            int half = i < 2 ? 0 : (i < 5 ? 1 : 2);
            g.m_280509_(x + i - half, y + i, x + i + half + 1, y + i + 1, lit);
        }
        // a notch in the body and a pale tip
        g.m_280509_(x + 3, y + 3, x + 5, y + 4, dark);
        g.m_280509_(x, y, x + 1, y + 1, pale);
    }

    /** A straight run of pixels, good enough for a trail a pixel wide. */
    private static void line(GuiGraphics g, float x0, float y0, float x1, float y1, int argb) {
        if ((argb >>> 24) == 0) {
            return;
        }
        float dx = x1 - x0;
        float dy = y1 - y0;
        // One step per pixel along the longer axis, so dx 5.2 and dy −3 give 6 steps.
        int steps = Math.max(1, (int) Math.ceil(Math.max(Math.abs(dx), Math.abs(dy))));
        // a jump this long is skipped rather than drawn
        if (steps > 200) {
            return;
        }
        int lastX = Integer.MIN_VALUE, lastY = Integer.MIN_VALUE;
        for (int i = 0; i <= steps; i++) {
            int px = Math.round(x0 + dx * i / steps);
            int py = Math.round(y0 + dy * i / steps);
            // Rounding can land twice on one pixel; skipping it keeps a translucent pixel from
            // being blended twice.
            if (px == lastX && py == lastY) {
                continue;
            }
            g.m_280509_(px, py, px + 1, py + 1, argb);
            lastX = px;
            lastY = py;
        }
    }

    private static int mix(int a, int b, float f) {
        // f is the share of b, so 0.55 moves each channel just over halfway to white.
        int r = Math.round(((a >> 16) & 255) * (1 - f) + ((b >> 16) & 255) * f);
        int g = Math.round(((a >> 8) & 255) * (1 - f) + ((b >> 8) & 255) * f);
        int b2 = Math.round((a & 255) * (1 - f) + (b & 255) * f);
        return (r << 16) | (g << 8) | b2;
    }
}
