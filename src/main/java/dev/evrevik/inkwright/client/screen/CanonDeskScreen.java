/*
 * Shows the listings of one student's desk from a CanonNetwork.Open snapshot, with rule and price
 * text above them and a footer and quest hint below. open resolves the role and carries the page
 * over when the same desk position is reopened. m_7856_ sizes a centred panel and adds one button
 * per listing on the current page, plus page buttons, and m_88315_ draws the surrounding text.
 * Clicking a takeable listing sends CanonNetwork.take and sets pending, which stops further takes
 * for the life of this screen instance.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.quest.ClientQuestMarks;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.student.CanonDesks;
import dev.evrevik.inkwright.common.student.CanonNetwork;
import dev.evrevik.inkwright.common.student.QuestMarks;
import dev.evrevik.inkwright.common.student.StudentRole;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

/**
 * A student's desk: its spell listings in two columns, twenty to a page, with the desk's rule and
 * price above. Built on init from the opened snapshot; taking a listing is sent to the server.
 */
public final class CanonDeskScreen extends Screen {

    /**
     * Two columns of ten rows; the layout splits each page index at 10 into column and row.
     */
    private static final int PER_PAGE = 20;

    private final CanonNetwork.Open desk;
    private final StudentRole role;
    /**
     * Zero-based page index, clamped to the last page whenever buttons are laid out.
     */
    private int page;
    /**
     * Set by the first take click and never cleared here, so one desk screen sends at most one
     * take.
     */
    private boolean pending;

    private int left;
    private int top;
    private int panelW;
    private int panelH;

    private CanonDeskScreen(CanonNetwork.Open desk, StudentRole role) {
        super(Component.m_237115_("desk.inkwright.title." + role.id()));
        this.desk = desk;
        this.role = role;
    }

    public static void open(CanonNetwork.Open desk) {
        StudentRole role = StudentRole.byIndex(desk.role);
        if (role == null) {
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        // Reopening the same desk keeps the page that was showing.
        int page = mc.f_91080_ instanceof CanonDeskScreen old && old.desk.pos.equals(desk.pos)
                ? old.page : 0;
        CanonDeskScreen screen = new CanonDeskScreen(desk, role);
        screen.page = page;
        mc.m_91152_(screen);
    }

    @Override
    protected void m_7856_() {
        // The panel is at most 440 by 300 and keeps an 8-pixel margin on each side in smaller
        // windows; the two offsets below centre it.
        panelW = Math.min(440, this.f_96543_ - 16);
        panelH = Math.min(300, this.f_96544_ - 16);
        this.left = (this.f_96543_ - panelW) / 2;
        this.top = (this.f_96544_ - panelH) / 2;

        // Ceiling division with a floor of one page: 41 listings give (41 + 19) / 20 = 3 pages,
        // and an empty desk still has page 0.
        int pages = Math.max(1, (desk.listings.size() + PER_PAGE - 1) / PER_PAGE);
        // Needed when a reopened desk carries over a page that its current listing count no longer
        // reaches.
        page = Math.min(page, pages - 1);

        int colW = (panelW - 40) / 2;
        int rowH = 18;
        List<CanonDesks.Listing> list = desk.listings;
        // Only the current page's slice is laid out; with 27 listings, page 1 covers indices 20 to
        // 26.
        for (int i = page * PER_PAGE; i < Math.min(list.size(), (page + 1) * PER_PAGE); i++) {
            CanonDesks.Listing listing = list.get(i);
            // k is the position on the page: 0 to 9 fill the left column and 10 to 19 the right,
            // so k 13 lands in column 1, row 3.
            int k = i - page * PER_PAGE;
            int col = k / 10;
            int row = k % 10;
            int x = left + 16 + col * (colW + 8);
            int y = top + 58 + row * rowH;
            Spell spell = ModSpells.byId(listing.id());
            MutableComponent name = spell == null
                    ? Component.m_237113_(listing.id().m_135815_())
                    : Component.m_237115_(spell.translationKey());
            Component label = name.m_7220_(Component.m_237113_(suffix(listing.state())));
            Button button = WroughtUi.button(x, y, colW, rowH - 2, label,
                    b -> { if (!pending) {
                        pending = true;
                        CanonNetwork.take(desk.pos, listing.id());
                    } });
            // f_93623_ is true only while the desk is unclaimed, nothing has been sent yet, and
            // CanonDesks.takeable accepts this listing's state for the role.
            button.f_93623_ = !desk.taken && !pending && CanonDesks.takeable(role, listing.state());
            button.m_257544_(Tooltip.m_257550_(
                    Component.m_237115_("desk.inkwright.state." + listing.state())));
            m_142416_(button);
        }
        // Page buttons exist only when there is more than one page; each handler clamps the page
        // before calling m_232761_.
        if (pages > 1) {
            Button prev = WroughtUi.button(left + 16, top + panelH - 30, 60, 18,
                    Component.m_237113_("<"), b -> { page = Math.max(0, page - 1); m_232761_(); });
            prev.f_93623_ = page > 0;
            m_142416_(prev);
            Button next = WroughtUi.button(left + panelW - 76, top + panelH - 30, 60, 18,
                    Component.m_237113_(">"), b -> { page = Math.min(pages - 1, page + 1); m_232761_(); });
            next.f_93623_ = page < pages - 1;
            m_142416_(next);
        }
    }

    /**
     * Listing states 1 to 3 get a label suffix; any other state, including 0, adds nothing.
     */
    private String suffix(int state) {
        return switch (state) {
            case 1 -> " (known)";
            case 2 -> " (shelf shut)";
            case 3 -> " (later)";
            default -> "";
        };
    }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float partial) {
        this.m_280273_(g);
        WroughtUi.frame(g, left, top, panelW, panelH);
        g.m_280614_(this.f_96547_, this.f_96539_, left + 16, top + 12, -864643, false);

        // The rule line depends on the role: QUIET names the craft for the seat, NINEFOLD shows
        // the seat one-based, and every other role uses a fixed key.
        Component rule = role == StudentRole.QUIET
                ? Component.m_237110_("desk.inkwright.rule.quiet",
                Component.m_237115_("desk.inkwright.craft." + CanonDesks.craft(desk.seat)))
                : role == StudentRole.NINEFOLD
                ? Component.m_237110_("desk.inkwright.rule.ninefold", desk.seat + 1)
                : Component.m_237115_("desk.inkwright.rule." + role.id());
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(rule.getString(), panelW - 32),
                left + 16, top + 26, -9252137, false);

        MutableComponent price = Component.m_237115_("desk.inkwright.price");
        // Each price stack is appended as count then name, the first after a space and the rest
        // after commas; an empty price leaves only the heading.
        for (int i = 0; i < desk.price.size(); i++) {
            ItemStack stack = desk.price.get(i);
            price.m_7220_(Component.m_237113_((i == 0 ? " " : ", ") + stack.m_41613_() + " "))
                    .m_7220_(stack.m_41786_());
        }
        g.m_280056_(this.f_96547_, this.f_96547_.m_92834_(price.getString(), panelW - 32),
                left + 16, top + 40, -4998730, false);

        if (desk.listings.isEmpty()) {
            g.m_280614_(this.f_96547_, Component.m_237115_("desk.inkwright.empty"),
                    left + 16, top + 60, -4998730, false);
        }
        Component foot = desk.taken
                ? Component.m_237115_("desk.inkwright.claimed")
                : Component.m_237115_("desk.inkwright.pick");
        g.m_280653_(this.f_96547_, foot, left + panelW / 2, top + panelH - 25, -4748733);
        // Shows a hint for the first quest mark on another desk of the same role, skipping this
        // seat's own key; at most one hint is drawn because of the break.
        String here = CanonDesks.key(role, desk.seat);
        for (QuestMarks.Mark m : ClientQuestMarks.all()) {
            if (m.key().startsWith("desk:" + role.id() + ":") && !m.key().equals(here)) {
                Component next = Component.m_237110_("questmark.inkwright.desk.next",
                        m.label(), ClientQuestMarks.whereFrom(m));
                g.m_280137_(this.f_96547_, this.f_96547_.m_92834_(next.getString(),
                        panelW - 170), left + panelW / 2, top + panelH - 38, -9252137);
                break;
            }
        }
        super.m_88315_(g, mx, my, partial);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
