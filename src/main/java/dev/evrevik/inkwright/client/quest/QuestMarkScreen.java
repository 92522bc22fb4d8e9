/*
 * Lists the quest marks from ClientQuestMarks.all() in a centred panel, one row per mark. The init
 * override sizes the panel to the mark count within the screen and adds one toggle button for each
 * row that fits. The render override works out the same row count from panelH and writes each
 * mark's origin text under its button. Both methods must keep the 56-pixel margin and the ROW
 * spacing in step, and any marks past the rows that fit get neither a button nor a text line.
 */
package dev.evrevik.inkwright.client.quest;

import dev.evrevik.inkwright.client.screen.WroughtUi;
import dev.evrevik.inkwright.common.student.QuestMarks;

import java.util.List;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the player's quest marks with where each comes from, and lets every mark except the main quest be
 * pinned or unpinned.
 */
public final class QuestMarkScreen extends Screen {

    /**
     * Height of one mark row: an 18-pixel button with the origin text drawn 20 pixels below the
     * row's top.
     */
    private static final int ROW = 32;

    private int left;
    private int top;
    private int panelW;
    private int panelH;

    public QuestMarkScreen() {
        super(Component.m_237115_("questmark.inkwright.screen.title"));
    }

    @Override
    protected void m_7856_() {
        List<QuestMarks.Mark> marks = ClientQuestMarks.all();
        panelW = Math.min(380, f_96543_ - 16);
        // Panel height is 56 pixels of header and footer plus one row per mark, with at least one
        // row so the empty message has room, capped 16 short of the screen. With 3 marks on a
        // 240-high screen this gives 152; with 10 marks it gives 224, which leaves 5 rows.
        panelH = Math.min(f_96544_ - 16, 56 + Math.max(1, marks.size()) * ROW);
        left = (f_96543_ - panelW) / 2;
        top = (f_96544_ - panelH) / 2;

        // Clamped at zero for a screen too short for the margin; the render override repeats this
        // formula, so the two must agree.
        int rows = Math.max(0, (panelH - 56) / ROW);
        for (int i = 0; i < Math.min(rows, marks.size()); i++) {
            QuestMarks.Mark m = marks.get(i);
            // Rows begin 30 pixels below the panel top, just under the header.
            int y = top + 30 + i * ROW;

            Component label = m.main()
                    ? Component.m_237110_("questmark.inkwright.screen.current", m.label())
                    : Component.m_237110_(ClientQuestMarks.pinned(m.key())
                            ? "questmark.inkwright.screen.pinned" : "questmark.inkwright.screen.unpinned",
                            m.label());
            // The main quest always reads as selected.
            Button b = WroughtUi.tab(left + 14, y, panelW - 28, 18, label, btn -> {
                if (m.main()) return; // the main quest is not a toggle
                ClientQuestMarks.pin(m.key(), !ClientQuestMarks.pinned(m.key()));
                m_232761_();
            }, m.main() || ClientQuestMarks.pinned(m.key()));
            m_142416_(b);
        }
    }

    @Override
    public void m_88315_(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        m_280273_(g);
        WroughtUi.frame(g, left, top, panelW, panelH);
        WroughtUi.header(g, f_96547_, f_96539_, left + 6, top + 6, panelW - 12);

        List<QuestMarks.Mark> marks = ClientQuestMarks.all();
        if (marks.isEmpty()) {
            g.m_280614_(f_96547_, Component.m_237115_("questmark.inkwright.screen.none"),
                    left + 16, top + 34, -4998730, false);
        }

        int rows = Math.max(0, (panelH - 56) / ROW);
        for (int i = 0; i < Math.min(rows, marks.size()); i++) {
            // The text is fitted to the panel width less 40 and drawn 20 pixels into the row,
            // beneath that row's button.
            String where = ClientQuestMarks.whereFrom(marks.get(i)).getString();
            g.m_280056_(f_96547_, f_96547_.m_92834_(where, panelW - 40),
                    left + 20, top + 30 + i * ROW + 20, -4998730, false);
        }

        g.m_280653_(f_96547_, Component.m_237115_("questmark.inkwright.screen.foot"),
                left + panelW / 2, top + panelH - 16, -4748733);

        // Called last so the buttons are drawn over the frame and text.
        super.m_88315_(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean m_7043_() {
        return false;
    }
}
