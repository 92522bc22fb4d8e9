package dev.evrevik.inkwright.client.quest;

import com.mojang.blaze3d.platform.InputConstants;

import dev.evrevik.inkwright.client.render.Flashing;
import dev.evrevik.inkwright.common.student.QuestMarks;

import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterGuiOverlaysEvent;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.client.gui.overlay.ForgeGui;
import net.minecraftforge.client.gui.overlay.VanillaGuiOverlay;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Vector4f;

/**
 * The quest-mark HUD: distance labels under far on-screen marks, edge arrows for marks off screen,
 * a short banner when the main mark changes, and the key that opens the mark screen.
 *
 * <p>Within {@link QuestMarkRenderer#near} range, or closer than 12 blocks, an on-screen mark gets
 * no label here.</p>
 */
public final class QuestMarkHud {
    /** {@code U} by default — opens the quest mark screen. */
    public static final KeyMapping MARKS = new KeyMapping("key.inkwright.quest_marks",
            InputConstants.Type.KEYSYM, 85, "key.categories.inkwright");

    /**
     * Plain RGB; argb adds the alpha byte.
     */
    private static final int TEXT = 0xE9E0CF, MUTED = 0xB3B9B6, BRASS = 0xB78A43, BRASS_LIGHT = 0xF2CE7D,
            OUTLINE = 0x0C1518;

    /** How long the banner for a new main mark stays, in seconds. */
    private static final float LINE_SECONDS = 6.0f;

    private QuestMarkHud() {}

    static void render(ForgeGui gui, GuiGraphics g, float partial, int width, int height) {
        Minecraft mc = Minecraft.m_91087_();
        if (mc.f_91066_.f_92062_ || mc.f_91074_ == null) return;
        List<QuestMarks.Mark> marks = ClientQuestMarks.shown();
        if (marks.isEmpty()) return;
        Font font = mc.f_91062_;
        // Drawn from last to first, so earlier marks paint over later ones.
        for (int i = marks.size() - 1; i >= 0; i--) arrow(g, font, marks.get(i), width, height);
        QuestMarks.Mark main = ClientQuestMarks.main();
        float age = ClientQuestMarks.mainAge();
        // The banner shows only while the main mark is among the shown marks and younger than
        // LINE_SECONDS.
        if (main != null && age < LINE_SECONDS && marks.contains(main)) line(g, font, main, age, width);
    }

    // ---- edge arrows -------------------------------------------------------------------

    private static void arrow(GuiGraphics g, Font font, QuestMarks.Mark mark, int width, int height) {
        Vec3 foot = ClientQuestMarks.foot(mark);
        if (foot == null) return;
        Vec3 camera = QuestMarkRenderer.camera();
        double metres = camera.m_82554_(foot);
        boolean scene = QuestMarkRenderer.near(mark);
        // Near marks aim at the glyph above the spot, and a person's glyph sits higher.
        Vec3 aim = scene ? foot.m_82520_(0, ClientQuestMarks.person(mark) ? 2.95 : 1.55, 0)
                : QuestMarkRenderer.farGlyph(foot);
        Vector4f clip = QuestMarkRenderer.project(aim);
        if (clip == null) return;
        // A w at or near zero means the point is behind the camera or on its plane, where dividing
        // would flip or blow up.
        boolean facing = clip.w > 0.05f;
        float ndcX = facing ? clip.x / clip.w : 0, ndcY = facing ? clip.y / clip.w : 0;
        float alpha = mark.main() ? 1f : 0.70f;
        int ink = ClientQuestMarks.ink(mark);
        String metresText = ClientQuestMarks.metres(metres);
        double rise = foot.f_82480_ - mc().f_91074_.m_20186_();

        // On screen: only a distance label under far marks, no arrow.
        if (facing && Math.abs(ndcX) <= 0.94f && Math.abs(ndcY) <= 0.92f) {
            // Labels only at 12 blocks or more.
            if (!scene && !(metres < 12.0)) {
                int x = Math.round((ndcX * 0.5f + 0.5f) * width);
                int y = Math.round((0.5f - ndcY * 0.5f) * height);
                text(g, font, metresText, x - font.m_92895_(metresText) / 2, y + 8, TEXT, alpha * 0.85f);
            }
            return;
        }

        // Off screen: the direction from the screen centre, in screen space (y down).
        float dx, dy;
        if (facing) {
            dx = ndcX;
            dy = -ndcY;
        } else {
            // Behind the camera the undivided clip x and y give the direction. A point straight
            // behind has neither, so the arrow points down.
            dx = clip.x;
            dy = -clip.y;
            if (Math.abs(dx) + Math.abs(dy) < 0.001f) dy = 1f;
        }
        // len is never zero here: an off-screen facing mark has |ndc| above 0.92, and the behind
        // case is guarded above.
        float len = Mth.m_14116_(dx * dx + dy * dy);
        dx /= len;
        dy /= len;
        // Push the arrow out along that direction until it meets the inset screen edge.
        int margin = 22;
        float hx = width / 2f - margin, hy = height / 2f - margin;
        // t reaches whichever inset edge is met first. Example: a 400x300 screen gives hx 178 and
        // hy 128. Direction (1,0) gives t 178, so cx is 378.
        float t = Math.min(hx / Math.max(0.0001f, Math.abs(dx)), hy / Math.max(0.0001f, Math.abs(dy)));
        int cx = Math.round(width / 2f + dx * t), cy = Math.round(height / 2f + dy * t);
        int seal = mark.main() ? 4 : 3;
        if (mark.main() && !Flashing.reduced()) {
            float age = ClientQuestMarks.mainAge();
            // Over 1.6 s the argument covers two half-periods, so the seal pulses twice by up to 2
            // px. This is skipped when flashing is reduced.
            if (age < 1.6f) seal += Math.round(2f * Math.abs(Mth.m_14031_(age * 3.1415927f * 1.25f)));
        }
        // The outline diamond is one pixel larger and drawn first, so it shows as a rim.
        diamond(g, cx, cy, seal + 1, OUTLINE, alpha * 0.8f);
        diamond(g, cx, cy, seal, ink, alpha);
        g.m_280509_(cx, cy, cx + 1, cy + 1, argb(BRASS_LIGHT, alpha));
        // The chevron sits beyond the diamond, on the outward side.
        chevron(g, cx + dx * (seal + 4), cy + dy * (seal + 4), dx, dy, ink, alpha);
        // The distance sits on the inward side of the arrow, kept on screen, with a caret when the
        // mark is 4 or more blocks above or below the player.
        int tw = font.m_92895_(metresText), tx = Math.round(cx - dx * (seal + 8 + tw / 2f)) - tw / 2,
                ty = Math.round(cy - dy * (seal + 9)) - 4;
        // The clamps keep the label at least 2 px inside the screen.
        tx = Mth.m_14045_(tx, 2, width - tw - 2);
        ty = Mth.m_14045_(ty, 2, height - 10);
        text(g, font, metresText, tx, ty, TEXT, alpha);
        if (Math.abs(rise) >= 4) caret(g, tx + tw + 3, ty + 1, rise > 0, ink, alpha);
    }

    /** The banner for a new main mark: fades in over half a second and out over the last second. */
    private static void line(GuiGraphics g, Font font, QuestMarks.Mark main, float age, int width) {
        // Example: age 0.25 gives 0.5, age 3 gives 1, and age 5.5 gives 0.5.
        float alpha = Math.min(1f, age / 0.50f) * Math.min(1f, (LINE_SECONDS - age) / 1.0f);
        if (alpha <= 0.02f) return;
        Component label = main.label(), where = ClientQuestMarks.whereFrom(main);
        // The widest line plus 24 px for the diamond and padding.
        int textWidth = Math.max(font.m_92852_(label), font.m_92852_(where)) + 24, x = (width - textWidth) / 2, y = 30;
        g.m_280509_(x, y + 22, x + textWidth, y + 23, argb(BRASS, alpha * .8f));
        g.m_280509_(x + textWidth / 2 - 3, y + 21, x + textWidth / 2 + 3, y + 24, argb(BRASS, alpha));
        diamond(g, x + 6, y + 4, 3, ClientQuestMarks.ink(main), alpha);
        text(g, font, label.getString(), x + 14, y, TEXT, alpha);
        text(g, font, where.getString(), x + 14, y + 11, MUTED, alpha * .9f);
    }

    private static void diamond(GuiGraphics g, int cx, int cy, int r, int rgb, float a) {
        int c = argb(rgb, a);
        for (int dy = -r; dy <= r; dy++) {
            // Each row spans 2*half+1 pixels. r 3 gives 7 rows, 7 px wide at the middle.
            int half = r - Math.abs(dy);
            g.m_280509_(cx - half, cy + dy, cx + half + 1, cy + dy + 1, c);
        }
    }

    private static void chevron(GuiGraphics g, float cx, float cy, float dx, float dy, int rgb, float a) {
        int c = argb(rgb, a), outline = argb(OUTLINE, a * 0.7f);
        // (px, py) is the direction turned a quarter, giving the two arms.
        float px = -dy, py = dx;
        // All outlines are drawn before any fill, so no arm's outline covers another's fill.
        for (int i = 0; i <= 3; i++) for (int s = -1; s <= 1; s += 2) {
            int x = Math.round(cx - dx * i + px * i * s), y = Math.round(cy - dy * i + py * i * s);
            g.m_280509_(x - 1, y - 1, x + 2, y + 2, outline);
        }
        for (int i = 0; i <= 3; i++) for (int s = -1; s <= 1; s += 2) {
            int x = Math.round(cx - dx * i + px * i * s), y = Math.round(cy - dy * i + py * i * s);
            g.m_280509_(x, y, x + 1, y + 1, c);
        }
    }

    private static void caret(GuiGraphics g, int x, int y, boolean up, int rgb, float a) {
        int c = argb(rgb, a);
        for (int i = 0; i < 3; i++) {
            // An up caret widens downward, with its point on top. A down caret is the mirror
            // image.
            int yy = up ? y + i : y + 4 - i;
            g.m_280509_(x + 2 - i, yy, x + 3 + i, yy + 1, c);
        }
    }

    private static void text(GuiGraphics g, Font font, String s, int x, int y, int rgb, float a) {
        if (a < 0.05f) return;
        g.m_280056_(font, s, x, y, argb(rgb, a), true);   // drawn with the font's drop shadow
    }

    private static int argb(int rgb, float alpha) {
        // The alpha byte never drops below 5.
        int a = Mth.m_14045_(Math.round(alpha * 255), 0, 255);
        return Math.max(a, 5) << 24 | (rgb & 0xFFFFFF);
    }

    private static Minecraft mc() { return Minecraft.m_91087_(); }

    /** Opens the quest mark screen when the key is pressed with no other screen open. */
    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
    public static final class Keys {
        private Keys() {}

        @SubscribeEvent
        public static void tick(TickEvent.ClientTickEvent event) {
            if (event.phase != TickEvent.Phase.END) return;
            Minecraft mc = Minecraft.m_91087_();
            // Draws every queued press. A screen opens only when none is open and a player exists.
            while (MARKS.m_90859_()) {
                if (mc.f_91080_ == null && mc.f_91074_ != null) mc.m_91152_(new QuestMarkScreen());
            }
        }
    }

    @Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT, bus = Mod.EventBusSubscriber.Bus.MOD)
    public static final class Setup {
        private Setup() {}
        @SubscribeEvent public static void overlays(RegisterGuiOverlaysEvent event) {
            // Registered above the hotbar overlay, so it draws over it.
            event.registerAbove(VanillaGuiOverlay.HOTBAR.id(), "quest_marks", QuestMarkHud::render);
        }
        @SubscribeEvent public static void keys(RegisterKeyMappingsEvent event) {
            event.register(MARKS);
        }
    }
}
