/*
 * Lays out and draws a dialogue panel whose subclasses supply the paragraphs of the active tab and
 * the reply buttons. m_7856_ builds a close button, one button per tab and a row of equally wide
 * reply buttons sized to fit their wrapped text, and records the body band that rendering and
 * scrolling share. Each render wraps the paragraphs, recomputes the scroll range, draws them
 * clipped to the body and shows a footer that reflects a pending reply. submit marks a reply
 * pending and disables the replies; each tick counts pending ticks and closes the screen when the
 * NPC entity is gone or out of range.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.student.StudentRole;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.Entity;

import org.lwjgl.glfw.GLFW;

/**
 * Base screen for NPC dialogue: a name plate with the speaker's face, tabs, a
 * scrolling body of paragraphs and a row of reply buttons at the foot.
 */
public abstract class NpcFolioScreen extends Screen {
    /**
     * npcId below zero turns off the range check; the protected layout fields are shared with
     * subclasses, and tab is the active tab index.
     */
    protected final StudentRole role;
    private final ResourceLocation skin;
    private final int npcId;
    protected int left, top, panelW, panelH, bodyTop, bodyBottom, tab;
    /**
     * scroll is a pixel offset into the body, and maxScroll is recomputed on every render.
     */
    private int scroll, maxScroll;
    private int pendingTicks;
    private boolean pending;
    private final List<Button> replies = new ArrayList<>();

    protected NpcFolioScreen(Component title, StudentRole role, ResourceLocation skin, int npcId) {
        super(title);
        this.role = role;
        this.skin = skin;
        this.npcId = npcId;
    }

    /** Paragraphs of the active page. */
    protected abstract List<Paragraph> content();
    /** The reply buttons at the foot. */
    protected abstract List<Reply> actions();
    /** Tab labels. */
    protected String[] tabs() {
        // The label count sets how many equal tab buttons split the panel width.
        return new String[]{"Conversation", "Journal"};
    }

    protected record Paragraph(Component text, int color, boolean heading) {}
    /** A reply button. With {@code hold} set, the action fires through
     * {@link HoldToCommit} instead of a plain click. */
    protected record Reply(Component text, Runnable action, boolean hold) {
        public Reply(Component text, Runnable action) {this(text, action, false);}
    }

    protected Paragraph text(Component c) {return new Paragraph(c, 0xFFE9E0CF, false);}
    protected Paragraph heading(String s) {return new Paragraph(Component.m_237113_(s), 0xFFF2CE7D, true);}
    protected Paragraph note(String s) {return new Paragraph(Component.m_237113_(s), 0xFF72D2D7, false);}
    protected static Component tr(String key) {return Component.m_237115_(key);}

    /** Sends once; the reply buttons stay disabled while a reply is pending. */
    protected final void submit(Runnable send) {
        if (pending) return;
        pending = true;
        pendingTicks = 0;
        replies.forEach(b -> b.f_93623_ = false);
        send.run();
    }

    /**
     * The panel is at most 520 by 364 with 8 px kept free on each side, centred: on a 400x300
     * screen it is 384 by 284 at (8, 8).
     */
    @Override protected void m_7856_() {
        panelW = Math.min(520, f_96543_ - 16);
        panelH = Math.min(364, f_96544_ - 16);
        left = (f_96543_ - panelW) / 2;
        top = (f_96544_ - panelH) / 2;
        replies.clear();
        FolioButton close = new FolioButton(left + panelW - 32, top + 10, 22, 20, Component.m_237113_("X"), b -> m_7379_(), null);
        close.m_257544_(Tooltip.m_257550_(Component.m_237113_("Leave conversation (Esc)")));
        m_142416_(close);
        String[] tabs = tabs();
        // With two tabs on a 520 px panel, tw = 244 and each tab button is 241 wide; the active
        // tab's button is disabled, and clicking another resets scroll to the top.
        int tw = (panelW - 32) / tabs.length;
        for (int i = 0; i < tabs.length; i++) {
            int selected = i;
            FolioButton button = new FolioButton(left + 16 + i * tw, top + 65, tw - 3, 22, Component.m_237113_(tabs[i]),
                b -> {tab = selected; scroll = 0; m_232761_();}, null);
            button.f_93623_ = i != tab;
            m_142416_(button);
        }
        List<Reply> actions = actions();
        int gap = 6;
        // Example for three replies on a 520 px panel: (488 - 12) / 3 = 158 px each; the max(1,
        // ...) keeps an empty list from dividing by zero.
        int aw = (panelW - 32 - gap * Math.max(0, actions.size() - 1)) / Math.max(1, actions.size());
        int ah = 24;
        // All replies share the tallest height, 24 at least, else wrapped lines times 11 plus 12,
        // capped at 64: text wrapping to three lines gives 45.
        for (Reply a : actions) ah = Math.max(ah, Math.min(64, f_96547_.m_92923_(a.text(), aw - 16).size() * 11 + 12));
        int ay = top + panelH - ah - 25;
        for (int i = 0; i < actions.size(); i++) {
            Reply a = actions.get(i);
            FolioButton button = new FolioButton(left + 16 + i * (aw + gap), ay, aw, ah, a.text(),
                b -> a.action().run(), a.hold() ? new HoldToCommit(a.action()) : null);
            button.m_257544_(Tooltip.m_257550_(a.text()));
            button.f_93623_ = !pending;
            replies.add(m_142416_(button));
        }
        bodyTop = top + 98;
        // The body ends 12 px above the reply row, or 28 px above the panel bottom when there are
        // no replies.
        bodyBottom = actions.isEmpty() ? top + panelH - 28 : ay - 12;
    }

    @Override public void m_86600_() {
        // Pending ticks are counted before the NPC check, so the footer's timeout also runs for
        // screens with no NPC.
        if (pending) pendingTicks++;
        if (npcId < 0 || f_96541_ == null || f_96541_.f_91073_ == null || f_96541_.f_91074_ == null) return;
        Entity npc = f_96541_.f_91073_.m_6815_(npcId);
        // The screen closes when the entity cannot be found, when either m_6084_ check fails, or
        // when m_20280_ to it exceeds 36.
        if (npc == null || !npc.m_6084_() || !f_96541_.f_91074_.m_6084_() || f_96541_.f_91074_.m_20280_(npc) > 36)
            m_7379_();
    }

    @Override public boolean m_7043_() {return false;}

    @Override public boolean m_6050_(double x, double y, double delta) {
        // Only wheel motion over the body scrolls it: 24 px per unit, upward for positive delta,
        // clamped to 0..maxScroll.
        if (x >= left && x <= left + panelW && y >= bodyTop && y <= bodyBottom) {
            scroll = Math.max(0, Math.min(maxScroll, scroll - (int) (delta * 24)));
            return true;
        }
        return super.m_6050_(x, y, delta);
    }

    @Override public boolean m_7933_(int key, int scan, int mods) {
        if (key != GLFW.GLFW_KEY_PAGE_UP && key != GLFW.GLFW_KEY_PAGE_DOWN) return super.m_7933_(key, scan, mods);
        // A page step is the body height less 12, at least 24: a 200 px body moves 188 px.
        scroll = Math.max(0, Math.min(maxScroll, scroll + (key == GLFW.GLFW_KEY_PAGE_DOWN ? 1 : -1) * Math.max(24, bodyBottom - bodyTop - 12)));
        return true;
    }

    @Override public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        m_280273_(g);
        WroughtUi.frame(g, left, top, panelW, panelH);
        WroughtUi.well(g, left + 8, top + 8, panelW - 16, 52);
        WroughtUi.rule(g, left + 9, top + 60, panelW - 18);
        WroughtUi.well(g, left + 13, top + 12, 40, 40);
        // Draws the 8x8 regions at (8,8) and then (40,8) of a 64x64 texture, scaled to 32 px, the
        // second over the first.
        g.m_280411_(skin, left + 17, top + 16, 32, 32, 8.0F, 8.0F, 8, 8, 64, 64);
        g.m_280411_(skin, left + 17, top + 16, 32, 32, 40.0F, 8.0F, 8, 8, 64, 64);
        g.m_280056_(f_96547_, f_96547_.m_92834_(f_96539_.getString(), panelW - 112), left + 64, top + 17, 0xFFF2CE7D, false);
        g.m_280056_(f_96547_, f_96547_.m_92834_(tr(role.school().translationKey()).getString(), panelW - 86), left + 64, top + 34, 0xFF72D2D7, false);

        WroughtUi.well(g, left + 16, bodyTop - 3, panelW - 32, bodyBottom - bodyTop + 6);
        int available = panelW - 56, total = 0;
        List<Paragraph> rows = content();
        // Each paragraph takes 12 px per wrapped line plus 9 after a heading or 12 otherwise; this
        // must match the drawing loop below, or the scroll range will not fit the text.
        for (Paragraph p : rows) total += f_96547_.m_92923_(p.text(), available).size() * 12 + (p.heading() ? 9 : 12);
        maxScroll = Math.max(0, total - (bodyBottom - bodyTop));
        // Re-clamped because the content or panel may have shrunk since the last frame.
        scroll = Math.min(scroll, maxScroll);
        g.m_280588_(left + 16, bodyTop, left + panelW - 16, bodyBottom);
        int y = bodyTop - scroll;
        for (Paragraph p : rows) {
            // A heading gets a 1 px rule 10 px below its first line.
            if (p.heading()) g.m_280509_(left + 20, y + 10, left + panelW - 24, y + 11, 0xFF66502F);
            for (FormattedCharSequence line : f_96547_.m_92923_(p.text(), available)) {
                g.m_280649_(f_96547_, line, left + 23, y, p.color(), false);
                y += 12;
            }
            y += p.heading() ? 9 : 12;
        }
        g.m_280618_();
        if (maxScroll > 0) {
            // thumb = max(12, h*h / max(h, total)): with h=200 and total=500 it is 80 px and
            // travels 120 px as scroll goes from 0 to maxScroll 300.
            int h = bodyBottom - bodyTop, thumb = Math.max(12, h * h / Math.max(h, total)), sy = bodyTop + (h - thumb) * scroll / maxScroll;
            g.m_280509_(left + panelW - 17, bodyTop, left + panelW - 15, bodyBottom, 0xFF66502F);
            g.m_280509_(left + panelW - 18, sy, left + panelW - 14, sy + thumb, 0xFF72D2D7);
        }
        // After 160 pending ticks the footer suggests closing and speaking again.
        String footer = pending ? pendingTicks > 160 ? "No reply yet. Close and speak to them again." : "Awaiting reply..."
            : "Esc: leave  /  Scroll or PgUp/PgDn: read";
        g.m_280056_(f_96547_, f_96547_.m_92834_(footer, panelW - 32), left + 16, top + panelH - 17, 0xFFB3B9B6, false);
        super.m_88315_(g, mx, my, partial);
    }

    /** Flat framed button; with a {@link HoldToCommit} it commits on a hold
     * instead of a click. */
    private static final class FolioButton extends Button {
        private final HoldToCommit hold;

        FolioButton(int x, int y, int w, int h, Component text, Button.OnPress press, HoldToCommit hold) {
            super(x, y, w, h, text, press, f_252438_);
            this.hold = hold;
        }
        @Override public void m_5716_(double mx, double my) {
            if (hold != null) hold.press(true); else super.m_5716_(mx, my);
        }
        @Override public void m_7691_(double mx, double my) {
            if (hold != null) hold.release();
        }
        @Override public boolean m_7933_(int key, int scan, int mods) {
            if (hold != null && f_93623_ && f_93624_ && HoldToCommit.holdKey(key)) {hold.press(false); return true;}
            return super.m_7933_(key, scan, mods);
        }
        @Override public boolean m_7920_(int key, int scan, int mods) {
            if (hold != null && HoldToCommit.holdKey(key)) {hold.release(); return true;}
            return super.m_7920_(key, scan, mods);
        }
        @Override public void m_7435_(SoundManager sounds) {
            if (hold == null) InkSelect.quill();
        }
        /**
         * The border shows hover, enabled or disabled; text wraps to width minus 14 and shows as
         * many 11 px lines as height minus 8 allows, at least one, vertically centred. A 45 px
         * button fits three lines, so text wrapping to five shows two lines and the hover hint.
         */
        @Override protected void m_87963_(GuiGraphics g, int mx, int my, float partial) {
            Font f = Minecraft.m_91087_().f_91062_;
            boolean hover = InkSelect.lit(this);
            int x = m_252754_(), y = m_252907_();
            g.m_280509_(x, y, x + f_93618_, y + f_93619_, f_93623_ ? (hover ? 0xFFF2CE7D : 0xFF66502F) : 0xFF565B58);
            g.m_280509_(x + 1, y + 1, x + f_93618_ - 1, y + f_93619_ - 1, !f_93623_ ? 0xFF282D2D : 0xFF292C2B);
            InkSelect.button(this, g, mx, my, false);
            if (hold != null) {
                HoldToCommit.follow(this, hold, mx, my);
                hold.paint(g, x + 1, y + 1, x + f_93618_ - 1, y + f_93619_ - 1, 0x72D2D7);
            }
            List<FormattedCharSequence> lines = f.m_92923_(m_6035_(), f_93618_ - 14);
            int count = Math.min(lines.size(), Math.max(1, (f_93619_ - 8) / 11));
            int yy = y + (f_93619_ - count * 11) / 2;
            g.m_280588_(x + 3, y + 2, x + f_93618_ - 3, y + f_93619_ - 2);
            for (int i = 0; i < count; i++) {
                FormattedCharSequence line = i == count - 1 && count < lines.size()
                    ? Component.m_237113_("... (hover to read)").m_7532_() : lines.get(i);
                g.m_280364_(f, line, x + f_93618_ / 2, yy, f_93623_ ? 0xFFE9E0CF : 0xFF8A918D);
                yy += 11;
            }
            g.m_280618_();
        }
    }
}
