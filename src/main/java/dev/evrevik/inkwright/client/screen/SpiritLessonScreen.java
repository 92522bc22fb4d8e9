/*
 * Shows a three-page lesson panel (Trial, Promise, Techniques) for the bond whose id matches the
 * snapshot's selected id. Switching tabs or calling reviewPage sets the page and re-runs the
 * widget build, which adds the tab row, that page's action buttons and the two navigation buttons.
 * Each button sends its action and the selected id through ResonanceNetwork.request, and is
 * enabled only when the selected bond reports no blocking reason for that action. Rendering draws
 * the frame, a one-line status strip from the snapshot message, and page text wrapped into a fixed
 * box.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.common.resonance.BondView;
import dev.evrevik.inkwright.common.resonance.ResonanceNetwork;
import dev.evrevik.inkwright.common.resonance.SpiritTechniques;
import dev.evrevik.inkwright.common.resonance.SpiritTrials;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;

public final class SpiritLessonScreen extends Screen {
    /**
     * Fixed for the screen's life; to show newer server state the screen has to be built with a
     * new snapshot.
     */
    private final ResonanceNetwork.Snapshot view;
    private int page;
    private int left, top;

    public SpiritLessonScreen(ResonanceNetwork.Snapshot view) {
        super(Component.m_237113_("Spirit lessons"));
        this.view = view;
    }

    public void reviewPage(int page) {
        // Clamps into 0..2 to match the three tabs, so 7 opens Techniques and -1 opens Trial.
        this.page = Math.max(0, Math.min(2, page));
        m_232761_();
    }

    private BondView bond() {
        // Returns null when no bond matches the selected id, including when the snapshot has no
        // bonds; callers treat null as "no spirit chosen".
        return view.bonds().stream().filter(b -> b.id().equals(view.selected())).findFirst().orElse(null);
    }

    private void action(String label, int x, int y, int width, ResonanceNetwork.Action a, String help) {
        // The mutual covenant uses a hold button, while every other action fires on a plain press.
        Button b = a == ResonanceNetwork.Action.MUTUAL
                ? WroughtUi.holdButton(left + x, top + y, width, 20, Component.m_237113_(label),
                        () -> ResonanceNetwork.request(a, view.selected()))
                : WroughtUi.button(left + x, top + y, width, 20, Component.m_237113_(label),
                        v -> ResonanceNetwork.request(a, view.selected()));
        // An empty reason means the action is allowed; any other text blocks it and becomes the
        // tooltip in place of the help text.
        String reason = bond() == null ? "Choose a spirit first." : bond().reason(a);
        b.f_93623_ = reason.isEmpty();
        b.m_257544_(Tooltip.m_257550_(Component.m_237113_(reason.isEmpty() ? help : reason)));
        m_142416_(b);
    }

    @Override
    protected void m_7856_() {
        // Centres the 356 by 232 panel; for a 480-wide screen, left is (480 - 356) / 2 = 62.
        left = (f_96543_ - 356) / 2; top = (f_96544_ - 232) / 2;
        String[] pages = {"Trial", "Promise", "Techniques"};
        for (int i = 0; i < 3; i++) {
            int n = i;
            // Tabs start at offsets 12, 125 and 238 with width 108, so the last ends at 346, level
            // with the text well's right edge.
            m_142416_(WroughtUi.tab(left + 12 + i * 113, top + 34, 108, 20,
                    Component.m_237113_(pages[i]), b -> { page = n; m_232761_(); }, page == i));
        }
        if (page == 0) {
            String kind = bond() == null ? "" : bond().kind();
            // Only these two kinds get three trial variants mapped to START_A, START_B and
            // START_C; any other kind, or no bond, gets a single full-width START_A button.
            if (kind.equals("auctioneer") || kind.equals("redactor")) {
                boolean auction = kind.equals("auctioneer");
                // Button rows span offsets 12 to 344: three 104-wide buttons at 12, 126 and 240,
                // or two 160-wide at 12 and 184, or one 332-wide at 12.
                action(auction ? "No healing" : "Witness", 12, 151, 104, ResonanceNetwork.Action.START_A,
                        auction ? "No healing pickups. 90 seconds." : "Keep the witness alive. 90 seconds.");
                action(auction ? "Swift bid" : "No heavy art", 126, 151, 104, ResonanceNetwork.Action.START_B,
                        auction ? "Finish within 65 seconds." : "Severance interrupts but deals no trial damage.");
                action(auction ? "Six casts" : "Interrupts", 240, 151, 104, ResonanceNetwork.Action.START_C,
                        auction ? "Six successful art casts maximum." : "Interrupt three casts before defeating the caster.");
            } else {
                action("Start encounter", 12, 151, 332, ResonanceNetwork.Action.START_A,
                        "Begin the encounter described above.");
            }
            action("Practice", 12, 177, 160, ResonanceNetwork.Action.PRACTICE, "No rewards or promise consequences.");
            action("Reflection", 184, 177, 160, ResonanceNetwork.Action.REFLECT,
                    "Claim a newly unlocked one-time reflection.");
        }
        if (page == 1) {
            action("Face overload memory", 12, 151, 332, ResonanceNetwork.Action.RECOVERY,
                    "30 seconds. Success calms pressure; failure rests the advanced technique for 60 seconds. Baseline powers remain.");
            action("Accept promise", 12, 177, 160, ResonanceNetwork.Action.PROMISE,
                    "Accept the displayed terms for the next scored encounter.");
            action("Repair promise", 184, 177, 160, ResonanceNetwork.Action.REPAIR,
                    "Complete the base encounter to restore the trust lost by this promise.");
        }
        if (page == 2) {
            action("Equip offense", 12, 151, 160, ResonanceNetwork.Action.OFFENSE,
                    "Attunement 40 and trial completion. Free to change here.");
            action("Equip defense", 184, 151, 160, ResonanceNetwork.Action.DEFENSE,
                    "Attunement 40 and trial completion. Free to change here.");
            action("Form mutual covenant", 12, 177, 332, ResonanceNetwork.Action.MUTUAL,
                    "Requires devoted trust, trial completion and three kept promises.");
        }
        // These two buttons are added on every page, after the page's own buttons.
        action("Back to pact", 12, 204, 160, ResonanceNetwork.Action.OPEN, "Return to the pact overview.");
        action("Return to body", 184, 204, 160, ResonanceNetwork.Action.LEAVE_MIND, "Leave your mind safely.");
    }

    @Override
    public boolean m_7043_() { return false; }

    @Override
    public void m_88315_(GuiGraphics g, int mx, int my, float delta) {
        m_280273_(g);
        WroughtUi.frame(g, left, top, 356, 232);
        BondView b = bond();
        WroughtUi.header(g, f_96547_, Component.m_237113_(b == null ? "Spirit lessons" : b.name() + " / LESSONS"),
                left + 8, top + 7, 340);
        WroughtUi.well(g, left + 10, top + 61, 336, 74);
        g.m_280509_(left + 10, top + 137, left + 346, top + 150, 0xFF292C2B);
        // Shows only the second line of the snapshot message, cut to 328 pixels so it fits the
        // strip.
        g.m_280056_(f_96547_, f_96547_.m_92834_(
                view.message().lines().skip(1).findFirst().orElse(""), 328), left + 14, top + 139, 0xFF72D2D7, false);
        String k = b == null ? "" : b.kind();
        String text = page == 0
                ? SpiritTrials.objective(k) + "\nTrial vitality replaces health damage. K uses a temporary art. First win: +5 attunement, +10 trust. At least three visit minutes required."
                : page == 1
                ? SpiritTrials.promise(k) + "\nKept: +8 trust. Failed or abandoned: -4. Repair restores that loss once. Practice and disconnects have no penalty. One promise at a time.\n"
                + view.message().lines().filter(s -> s.contains("ACCEPTED") || s.contains("BROKEN")).findFirst().orElse("")
                : SpiritTechniques.description(k, true) + "\n\n" + SpiritTechniques.description(k, false);
        int y = 65;
        for (FormattedCharSequence line : f_96547_.m_92923_(Component.m_237113_(text), 328)) {
            // Lines are drawn at offsets 65, 75 and so on up to 125, so at most seven wrapped
            // lines show inside the well; the rest are dropped.
            if (y > 125) break;
            g.m_280649_(f_96547_, line, left + 14, top + y, 0xFFE9E0CF, false);
            y += 10;
        }
        super.m_88315_(g, mx, my, delta);
    }
}
