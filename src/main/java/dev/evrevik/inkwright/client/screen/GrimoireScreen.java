package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.ClientAura;
import dev.evrevik.inkwright.client.ClientInitiation;
import dev.evrevik.inkwright.client.ClientKnownSpells;
import dev.evrevik.inkwright.client.ClientLimbs;
import dev.evrevik.inkwright.client.ClientWeft;
import dev.evrevik.inkwright.client.InkwrightKeys;
import dev.evrevik.inkwright.client.hud.WeftGhost;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.injury.Limb;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.InventoryScreen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;

/**
 * The grimoire: the book of every spell the player knows.
 * <p>
 * <b>Figures</b> lists the known spells down the left. The middle panel draws the
 * chosen figure stroke by stroke, or, with nothing chosen, the player standing in
 * his aura. The right panel pages through the chosen spell's reading.
 * <p>
 * <b>Aura</b> is only shown once the player is initiated: his control, the rungs,
 * and how to use the aura key.
 * <p>
 * <b>Info</b> is a short list of reference articles, each paged on the right.
 */
public class GrimoireScreen extends Screen {

    /** Gap between neighbouring panels. */
    private static final int PANEL_GAP = 8;

    private static final int MARGIN = 22;
    private static final int PAGE = 0xF20C1518;
    private static final int PANEL = 0xFF1C2224;
    private static final int RULE = 0xFF66502F;
    private static final int INK = 0xFFE9E0CF;
    private static final int DIM = 0xFFB3B9B6;
    private static final int GOLD = 0xFFF2CE7D;
    private static final int QUILL = 0xFFEE7A4F;      // the stroke still being drawn
    private static final int QUILL_DONE = 0xFFA85536; // strokes already laid down
    private static final int DRY = 0xFF8C8172;        // a spell he carries but cannot afford to cast now

    /** Most rings the aura around the player is drawn with. */
    private static final int MAX_RINGS = 5;

    private static final int ROW_HEIGHT = 24;
    private static final int LIST_TOP = 28;

    private static final int ARTICLE_ROW = 14;

    /** A wrapped line of prose. */
    private static final int LINE = 10;

    /** The longest a line of article prose runs before it wraps. */
    private static final int MEASURE = 420;

    private static final int TAB_H = 15;
    private static final int TAB_W = 78;

    private static final int TAB_FIGURES = 0;
    private static final int TAB_AURA = 1;
    private static final int TAB_INFO = 2;
    private static final String[] TAB_KEYS = {
            "screen.inkwright.grimoire.tab.figures",
            "screen.inkwright.grimoire.tab.aura",
            "screen.inkwright.grimoire.tab.info"
    };

    /** Sigil animation timing, in seconds: each stroke, the pause between strokes,
     *  and how long the finished figure is held before it starts again. */
    private static final float STROKE_SECONDS = 0.55F;
    private static final float BETWEEN_STROKES = 0.12F;
    private static final float HOLD_COMPLETE = 1.1F;

    /** The spells he knows, resolved from their ids. */
    private final List<Spell> known = new ArrayList<>();

    /** The weft price of each known spell, by row. */
    private float[] prices = new float[0];

    /** First figure showing in the list. */
    private int scroll;

    /** Hover and keyboard selection for the figure list. */
    private final InkSelect figureInk = new InkSelect();

    /** Hover and keyboard selection for the article list. */
    private final InkSelect articleInk = new InkSelect();

    /** Which tab is open. */
    private int tab;

    /** The figure chosen in the list, or {@code -1} for none. */
    private int selected = -1;

    /** {@link System#nanoTime()} when he picked it: sigils animate their writing. */
    private long selectedAt;

    /** Figures tab: which page of the reading is showing. */
    private int readingPage;

    /** Info tab: which article is open. */
    private int article;

    /** Info tab: which page of the article is showing. */
    private int articlePage;

    /** Aura tab: which page of the right column is showing. */
    private int auraPage;

    public GrimoireScreen() {
        super(Component.m_237115_("screen.inkwright.grimoire"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new GrimoireScreen());
    }

    @Override
    protected void m_7856_() {
        // Cleared first so running setup again rebuilds the list instead of appending to it.
        known.clear();
        for (ResourceLocation id : ClientKnownSpells.known()) {
            Spell spell = ModSpells.byId(id);
            // Ids with no registered spell are dropped. Row indices therefore count only resolved
            // spells, and prices stays parallel to known.
            if (spell != null) {
                known.add(spell);
            }
        }
        prices = new float[known.size()];
        for (int i = 0; i < prices.length; i++) {
            prices[i] = Reading.price(known.get(i));
        }
    }

    /** A spell is dry when it costs more weft than he has right now. Rows outside
     *  the list are never dry. */
    private boolean dry(int index) {
        // Indices outside the list, including the -1 of no focus, are never dry, so callers may
        // pass a focus straight in. Prices are fixed at setup, but weft is read live each call.
        return index >= 0 && index < prices.length && prices[index] > ClientWeft.current();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_88315_(GuiGraphics gui, int mouseX, int mouseY, float partialTick) {
        m_280273_(gui);

        final int top = MARGIN;
        final int bottom = contentBottom();
        final int side = sideWidth();
        final int left = MARGIN;
        final int middle = left + side + PANEL_GAP;
        // The frame starts 6 left and above the content and reaches 6 past it, hence the 12.
        final int outerW = (f_96543_ - MARGIN * 2) + 12;
        final int outerH = (bottom - top) + 12;
        WroughtUi.frame(gui, MARGIN - 6, top - 6, outerW, outerH);
        drawTabs(gui, top, mouseX, mouseY);

        int ct = contentTop();
        int ch = bottom - ct;
        if (activeTab() == TAB_AURA) {
            // One full-width panel holding both columns of the aura page.
            panel(gui, left, ct, f_96543_ - MARGIN * 2, ch);
            drawAura(gui, left, ct, f_96543_ - MARGIN * 2, ch);
        } else if (activeTab() == TAB_INFO) {
            // The article list on the left, the open article beside it.
            panel(gui, left, ct, side, ch);
            panel(gui, articleX(), ct, articleW(), ch);
            drawArticleList(gui, left, ct, side, ch, mouseX, mouseY);
            drawArticle(gui, articleX(), ct, articleW(), ch);
        } else {
            int right = rightX();
            // The centre panel fills whatever is left between the side panels and their gaps.
            int centre = right - PANEL_GAP - middle;
            panel(gui, left, ct, side, ch);
            panel(gui, middle, ct, centre, ch);
            panel(gui, right, ct, side, ch);

            drawKnown(gui, left, ct, side, ch, mouseX, mouseY);
            if (figureOpen()) {
                drawFigure(gui, middle, ct, centre, ch);
            } else {
                drawSelf(gui, middle, ct, centre, ch, mouseX, mouseY, partialTick);
            }
            drawReading(gui, right, ct, side, ch);
        }

        super.m_88315_(gui, mouseX, mouseY, partialTick);
    }

    /** Top of every tab's body, just below the tab bar. */
    private int contentTop() {
        return MARGIN + TAB_H + 4;
    }

    private int contentBottom() {
        return f_96544_ - MARGIN;
    }

    /** The side panels take 7/24 of the interior, but never less than 96. */
    private int sideWidth() {
        // For example, a screen 480 wide gives (480 − 44 − 16) × 7 / 24 = 122.
        return Math.max(96, (f_96543_ - MARGIN * 2 - PANEL_GAP * 2) * 7 / 24);
    }

    private int rightX() {
        return f_96543_ - MARGIN - sideWidth();
    }

    /** Info tab: the article panel runs from beside the list to the right margin. */
    private int articleX() {
        return MARGIN + sideWidth() + PANEL_GAP;
    }

    private int articleW() {
        return f_96543_ - MARGIN - articleX();
    }

    /** First line of every page's prose: below the title and its rule. */
    private int textTop() {
        return contentTop() + LIST_TOP;
    }

    /** The line held back at the foot of a panel for the pager. */
    private int footerY() {
        return contentBottom() - 12;
    }

    /** How many lines of prose fit one page of a panel. */
    private int linesPerPage() {
        // For example, a screen 270 high gives footerY 236 and textTop 69, so (236 − 4 − 69) / 10
        // = 16 lines. The result is at least 1 so paging never divides by zero.
        return Math.max(1, (footerY() - 4 - textTop()) / LINE);
    }

    /** How many pages a run of {@code rows} takes at {@code per} a page. */
    private static int ceilDiv(int rows, int per) {
        // Zero rows give zero pages, so callers wrap this in max(1, …).
        return per <= 0 ? 1 : (rows + per - 1) / per;
    }

    private boolean figureOpen() {
        return selected >= 0 && selected < known.size();
    }

    /** The aura tab is only shown to the initiated. */
    private static boolean canAura() {
        return ClientInitiation.isInitiated();
    }

    /** The tabs on the bar, in order. */
    private static int[] tabs() {
        return canAura() ? new int[]{TAB_FIGURES, TAB_AURA, TAB_INFO}
                         : new int[]{TAB_FIGURES, TAB_INFO};
    }

    /** Where a tab's slot stands along the bar. */
    private static int tabX(int slot) {
        return MARGIN + slot * (TAB_W + 3);
    }

    /** The tab actually showing: the aura tab falls back to figures without the
     *  initiation. */
    private int activeTab() {
        // The tab field can still hold TAB_AURA after initiation is lost. Everything reads
        // activeTab() so the body falls back to figures without changing the stored tab.
        return (tab == TAB_AURA && !canAura()) ? TAB_FIGURES : tab;
    }

    private void drawTabs(GuiGraphics gui, int y, int mx, int my) {
        int[] shown = tabs();
        for (int s = 0; s < shown.length; s++) {
            // The slot is the position on the bar, but the key is looked up by tab id. With aura
            // hidden, info is slot 1 yet id 2.
            drawTab(gui, tabX(s), y, shown[s], TAB_KEYS[shown[s]], mx, my);
        }
    }

    private void drawTab(GuiGraphics gui, int x, int y, int id, String key,
                         int mx, int my) {
        boolean open = activeTab() == id;
        boolean hover = mx >= x && mx < x + TAB_W && my >= y && my < y + TAB_H;
        // The open tab takes the panel colour and a gold top edge.
        gui.m_280509_(x, y, x + TAB_W, y + TAB_H, open ? PANEL : 0xFF121A1D);
        gui.m_280509_(x, y, x + TAB_W, y + 1, open ? GOLD : RULE);
        gui.m_280509_(x, y, x + 1, y + TAB_H, RULE);
        gui.m_280509_(x + TAB_W - 1, y, x + TAB_W, y + TAB_H, RULE);
        Component label = Component.m_237115_(key);
        gui.m_280614_(f_96547_, label, x + (TAB_W - f_96547_.m_92852_(label)) / 2, y + 4,
                open ? GOLD : (hover ? INK : DIM), false);
    }

    /** The aura tab: his progress, the rung bar and the next rung on the left,
     *  the paged reference on the right. */
    private void drawAura(GuiGraphics gui, int x, int y, int w, int h) {
        int left = x + 12;
        int line = y + 10;
        int bottom = y + h - 10;
        gui.m_280614_(f_96547_, Component.m_237115_("screen.inkwright.grimoire.aura.title"), left, line, GOLD, false);
        line += 12;
        gui.m_280509_(left, line, x + w - 12, line + 1, RULE);
        line += LINE;
        int column = auraColumn();
        int rightX = auraRightX();

        float fraction = ClientAura.control();
        // Control is a fraction shown as a percent. For example, 0.374 shows as 37.
        int standing = Math.round(fraction * 100);
        gui.m_280614_(f_96547_,
                Component.m_237110_("screen.inkwright.grimoire.aura.progress",
                        standing, Math.round(ClientAura.practice()))
                        .m_130940_(ChatFormatting.AQUA),
                left, line, GOLD, false);
        int at = line + 14;
        at = rungBar(gui, left, at, column, fraction);

        at += LINE;
        AuraSelf.Rung next = ClientAura.nextRung();
        Component hint = next == null
                ? Component.m_237115_("screen.inkwright.grimoire.aura.all_open")
                : Component.m_237110_("screen.inkwright.grimoire.aura.next",
                Component.m_237115_("aura.inkwright.rung." + next.key()),
                Math.round(next.gate() * 100), Math.round(next.practice()));
        at = line(gui, left, at, column, bottom, QUILL, hint);
        prose(gui, left, at, column, bottom, INK,
                "screen.inkwright.grimoire.aura.what",
                "screen.inkwright.grimoire.aura.how",
                "screen.inkwright.grimoire.aura.cost");

        List<AuraRow> body = auraBody(column);
        int perPage = auraLinesPerPage();
        int pages = Math.max(1, ceilDiv(body.size(), perPage));
        // The body can shrink between frames, for example on a resize or rung change, so the
        // stored page is clamped back into range. pages is at least 1, so the upper bound is never
        // negative.
        auraPage = Mth.m_14045_(auraPage, 0, pages - 1);
        int rightRow = line;
        int first = auraPage * perPage;
        for (int i = first; i < Math.min(body.size(), first + perPage); i++) {
            AuraRow r = body.get(i);
            if (r.text() != null) {
                gui.m_280649_(f_96547_, r.text(), rightX, rightRow, r.colour(), false);
            }
            rightRow += LINE;
        }

        drawPager(gui, rightX, column, 0, auraPage, pages);
    }

    /** One row of the aura reference: a line of text, or a blank when {@code text} is null. */
    private record AuraRow(FormattedCharSequence text, int colour) {
    }

    private int auraColumn() {
        // The aura panel minus 12 padding each side and an 18 gap, halved into two columns.
        return (f_96543_ - MARGIN * 2 - 24 - 18) / 2;
    }

    private int auraRightX() {
        return MARGIN + 12 + auraColumn() + 18;
    }

    /** Lines per page of the aura's right column. */
    private int auraLinesPerPage() {
        // The aura's right column starts 32 below the panel top (10 padding, 12 for the title, one
        // LINE after the rule), not at textTop(). So its page holds a different number of lines.
        return Math.max(1, (footerY() - 4 - (contentTop() + 32)) / LINE);
    }

    private int auraPages() {
        return Math.max(1, ceilDiv(auraBody(auraColumn()).size(), auraLinesPerPage()));
    }

    /** The aura reference: the rungs, how to use the aura key, and the kinds of
     *  held item, wrapped to {@code width}. */
    private List<AuraRow> auraBody(int width) {
        List<AuraRow> rows = new ArrayList<>();
        heading(rows, "screen.inkwright.grimoire.aura.rungs_title", width);
        for (AuraSelf.Rung rung : AuraSelf.Rung.values()) {
            boolean open = ClientAura.reached(rung);
            paragraph(rows, Component.m_237110_(
                            "screen.inkwright.grimoire.aura.rung." + rung.key(),
                            Math.round(rung.gate() * 100)),
                    width, open ? INK : DIM);
        }

        heading(rows, "screen.inkwright.grimoire.aura.key_title", width);
        Component key = InkwrightKeys.AURA.m_90863_();
        paragraph(rows, Component.m_237110_("screen.inkwright.grimoire.aura.key.bound", key), width, DIM);
        // Exactly seven numbered step keys are read. A step added to the text needs this bound
        // raised.
        for (int step = 1; step <= 7; step++) {
            paragraph(rows, Component.m_237110_("screen.inkwright.grimoire.aura.key." + step, key),
                    width, INK);
        }
        paragraph(rows, Component.m_237115_("screen.inkwright.grimoire.aura.key.stick"), width, DIM);
        paragraph(rows, Component.m_237110_("screen.inkwright.grimoire.aura.key.throw",
                Minecraft.m_91087_().f_91066_.f_92095_.m_90863_(), key),
                width, DIM);

        heading(rows, "screen.inkwright.grimoire.aura.kinds_title", width);
        for (String kind : new String[]{"stick", "blade", "axe", "tool", "bow", "shield", "trident"}) {
            paragraph(rows, Component.m_237115_("screen.inkwright.grimoire.aura.kind." + kind), width, INK);
        }
        return rows;
    }

    /** A gold section heading, set off from what came before by a blank row. */
    private void heading(List<AuraRow> rows, String key, int width) {
        if (!rows.isEmpty()) {
            // The blank goes only between sections, never above the first heading.
            rows.add(new AuraRow(null, 0));
        }
        for (FormattedCharSequence part
                : f_96547_.m_92923_(Component.m_237115_(key), Math.max(1, width))) {
            rows.add(new AuraRow(part, GOLD));
        }
    }

    /** A wrapped paragraph followed by a blank row. */
    private void paragraph(List<AuraRow> rows, Component text, int width, int colour) {
        for (FormattedCharSequence part : f_96547_.m_92923_(text, Math.max(1, width))) {
            rows.add(new AuraRow(part, colour));
        }
        // Every paragraph ends in a blank, so sections are spaced without checking what follows.
        rows.add(new AuraRow(null, 0));
    }

    /** The control bar, with a notch at each rung's gate; returns the y below it. */
    private int rungBar(GuiGraphics gui, int x, int y, int w, float fraction) {
        gui.m_280509_(x, y, x + w, y + 5, 0xFF14110D);
        // Control above 1 is capped so the fill never runs past the bar.
        gui.m_280509_(x, y, x + Math.round(w * Math.min(1.0F, fraction)), y + 5, 0xFF4FA8C4);
        for (AuraSelf.Rung rung : AuraSelf.Rung.values()) {
            // Gates at or below zero get no notch, since it would sit on the bar's left edge.
            if (rung.gate() <= 0) {
                continue;
            }
            int tick = x + Math.round(w * rung.gate());
            gui.m_280509_(tick, y - 2, tick + 1, y + 7, fraction >= rung.gate() ? GOLD : DIM);
        }
        return y + 5;
    }

    /** Wrapped text, stopping at the panel's foot; returns the y for what follows. */
    private int line(GuiGraphics gui, int left, int y, int column, int bottom, int colour, Component text) {
        for (FormattedCharSequence part : f_96547_.m_92923_(text, Math.max(1, column))) {
            // Text that would run into the panel's last 10 pixels is dropped, not drawn over the
            // foot.
            if (y > bottom - 10) {
                return y;
            }
            gui.m_280649_(f_96547_, part, left, y, colour, false);
            y += LINE;
        }
        return y + 6;
    }

    private int prose(GuiGraphics gui, int left, int y, int column, int bottom, int colour, String... keys) {
        for (String key : keys) {
            for (FormattedCharSequence part
                    : f_96547_.m_92923_(Component.m_237115_(key), column)) {
                if (y > bottom - 9) {
                    return y;
                }
                gui.m_280649_(f_96547_, part, left, y, colour, false);
                y += 10;
            }
            y += 6;
        }
        return y;
    }

    private void panel(GuiGraphics gui, int x, int y, int w, int h) {
        WroughtUi.well(gui, x, y, w, h);
    }

    private void drawKnown(GuiGraphics gui, int x, int y, int w, int h, int mx, int my) {
        gui.m_280614_(f_96547_, Component.m_237115_("screen.inkwright.grimoire.known"), x + 8, y + 8, GOLD, false);
        gui.m_280509_(x + 8, y + 20, x + w - 8, y + 21, RULE);

        if (known.isEmpty()) {
            gui.m_280614_(f_96547_, Component.m_237115_("screen.inkwright.grimoire.none"), x + 8, y + 28, DIM, false);
            return;
        }

        // Full rows only: a half-drawn row is worse than none.
        int bottom = y + h - 20;
        figureInk.begin(mx, my);
        for (int i = scroll; i < known.size(); i++) {
            int rowY = y + 28 + (i - scroll) * ROW_HEIGHT;
            if (rowY + ROW_HEIGHT > bottom) {
                break;
            }
            // The hit box runs from 2 above the row to 4 short of the next, leaving a 2-pixel gap
            // between rows.
            figureInk.row(i, x + 4, rowY - 2, x + w - 4, rowY + ROW_HEIGHT - 4);
        }
        // The selection is painted before the names so it sits beneath the text.
        figureInk.paint(gui, selected);

        for (int i = scroll; i < known.size(); i++) {
            int rowY = y + 28 + (i - scroll) * ROW_HEIGHT;
            if (rowY + ROW_HEIGHT > bottom) {
                break;
            }
            Spell spell = known.get(i);
            boolean dry = dry(i);
            if (dry) {
                // The last argument depends only on the row index, so a row's look does not change
                // from frame to frame.
                InkSelect.dry(gui, x + 4, rowY - 2, x + w - 4, rowY + ROW_HEIGHT - 4, i * 7919L + 17L);
            }
            int name = (i == selected ? GOLD : dry ? DRY : INK);
            gui.m_280614_(f_96547_,
                    Component.m_237115_(spell.translationKey()), x + 10, rowY, name, false);
            gui.m_280614_(f_96547_,
                    Component.m_237113_(spell.sigil().size() + " strokes"), x + 16, rowY + 11, DIM, false);
        }

        // The foot shows the price of the row he points at when he cannot afford it,
        // otherwise the count of known spells.
        int aimedAt = figureInk.focus();
        Component count = dry(aimedAt)
                ? Component.m_237110_("screen.inkwright.grimoire.dry",
                        Math.round(prices[aimedAt]), (int) Math.floor(ClientWeft.current()))
                : Component.m_237113_(known.size() + " known");
        int countY = y + h - 14;
        gui.m_280056_(f_96547_,
                f_96547_.m_92834_(count.getString(), w - 12), x + 8, countY,
                dry(aimedAt) ? DRY : DIM, false);
    }

    /** The screen point at the middle of list row {@code i}. */
    public int[] captureRow(int i) {
        int left = MARGIN;
        int panelW = sideWidth();
        // For example, the top visible row is at contentTop 41 + 28 + 9 = 78. The point is 12 into
        // the row, moved up 3 to meet the name. It uses the figures layout whatever tab is open.
        return new int[]{left + panelW / 2, contentTop() + LIST_TOP + (i - scroll) * ROW_HEIGHT + 12 - 3};
    }

    private int figureRows() {
        int top = contentTop() + LIST_TOP;
        int bottom = contentBottom() - 20;
        return Math.max(1, (bottom - top) / ROW_HEIGHT);
    }

    /** Scrolls the list so the focused row is visible. */
    private void revealFigure() {
        int at = figureInk.focus();
        if (at < 0) {
            return;
        }
        int shown = figureRows();
        if (at < scroll) {
            scroll = at;
        } else if (at >= scroll + shown) {
            scroll = at - shown + 1;
        }
    }

    /** Picking a figure (or picking it again to close it) restarts its animation
     *  and turns the reading back to page one. */
    private void chooseFigure(int at) {
        // Choosing the open figure again closes it.
        selected = (selected == at) ? -1 : at;
        selectedAt = System.nanoTime();
        readingPage = 0;
    }

    /** A new article opens at its first page. */
    private void chooseArticle(int at) {
        article = at;
        articlePage = 0;
    }

    private void drawFigure(GuiGraphics gui, int x, int y, int w, int h) {
        Spell spell = known.get(selected);
        List<Stroke> sigil = spell.sigil();

        Component title = Component.m_237115_(spell.translationKey());
        gui.m_280614_(f_96547_, title, x + (w - f_96547_.m_92852_(title)) / 2, y + 8, GOLD, false);

        Spell shown = previewFocus();
        List<FormattedCharSequence> procedure = new ArrayList<>(
                f_96547_.m_92923_(Component.m_237110_(
                        "screen.inkwright.grimoire.demo", sigil.size()), Math.max(20, w - 12)));
        procedure.addAll(f_96547_.m_92923_(
                Component.m_237115_("screen.inkwright.grimoire.back"), Math.max(20, w - 12)));
        // The hint lines are stacked up from 4 above the panel's foot, 10 per line.
        int captionY = y + h - 4 - 10 * procedure.size();
        // The weft the shown figure costs sits between the stage and the hints.
        int costY = captionY - 6 - WeftGhost.height(w - 16);

        int docs = x + w / 2;
        int docStroke = y + h / 2;
        int docSide = Math.max(30, Math.min(w, h) / 3);
        if (preview.readable(shown)) {
            int stageTop = y + 22;
            int stageHeight = Math.max(24, costY - 6 - stageTop);
            int stageWidth = w - 16;
            preview.draw(gui, shown, x + 8, stageTop, stageWidth, stageHeight);
            // Name the previewed figure only when it is not the chosen one.
            if (shown != spell) {
                gui.m_280614_(f_96547_, Component.m_237115_(shown.translationKey()),
                        x + 12, stageTop + 4, DIM, false);
            }
            // The sigil is drawn small, on a plate in the stage's lower right corner.
            int scoreSide = Mth.m_14045_(Math.min(stageHeight * 9 / 20, stageWidth * 2 / 5), 36, 120);
            int plateX = x + 8 + stageWidth - scoreSide - 3;
            int plateY = stageTop + stageHeight - scoreSide - 3;
            gui.m_280509_(plateX - 1, plateY - 1, plateX + scoreSide + 1, plateY + scoreSide + 1, RULE);
            gui.m_280509_(plateX, plateY, plateX + scoreSide, plateY + scoreSide, 0xE0121A1D);
            docs = plateX + scoreSide / 2;
            docStroke = plateY + scoreSide / 2;
            // Stroke points are placed at the centre plus their coordinates times docSide. Half
            // the plate less 7 keeps strokes inside it, with a floor of 10.
            docSide = Math.max(10, scoreSide / 2 - 7);
        } else {
            preview.idle();
            // No stage: the sigil takes the middle, kept clear of the cost gauge.
            docSide = Math.max(16, Math.min(docSide, (costY - y - 24) / 2));
            docStroke = Math.min(docStroke, (y + 22 + costY) / 2);
        }
        WeftGhost.draw(gui, x + 8, costY, w - 16, Reading.price(shown));

        float strokeFor = (System.nanoTime() - selectedAt) / 1_000_000_000F;
        // One loop of the animation is every stroke with its pause, plus the hold on the finished
        // figure. For example, 3 strokes give 3 × (0.55 + 0.12) + 1.1 = 3.11 s. Stroke s starts
        // 0.67·s seconds into the loop.
        float cycle = sigil.size() * (STROKE_SECONDS + BETWEEN_STROKES) + HOLD_COMPLETE;
        // An empty sigil has a zero cycle, so the modulo is skipped rather than dividing by zero.
        float atStroke = cycle <= 0 ? 0 : strokeFor % cycle;
        for (int s = 0; s < sigil.size(); s++) {
            float sAt = s * (STROKE_SECONDS + BETWEEN_STROKES);
            // Strokes not yet started give a fraction of 0 and are skipped. Finished ones clamp to
            // 1 and draw in QUILL_DONE.
            float fraction = Mth.m_14036_((atStroke - sAt) / STROKE_SECONDS, 0, 1);
            if (fraction <= 0) {
                continue;
            }
            boolean live = fraction < 1.0F;
            drawSigilStroke(gui, sigil.get(s), docs, docStroke, docSide,
                    fraction,
                    live ? QUILL : QUILL_DONE);
            // Number each stroke at its starting point.
            Stroke stroke = sigil.get(s);
            int atX = docs + Math.round(stroke.x(0) * docSide);
            int atY = docStroke + Math.round(stroke.y(0) * docSide);
            // The number is drawn just up and left of the stroke's first point.
            gui.m_280056_(f_96547_, String.valueOf(s + 1), atX - 6, atY - 4, GOLD, true);
        }

        for (int i = 0; i < procedure.size(); i++) {
            FormattedCharSequence part = procedure.get(i);
            gui.m_280649_(f_96547_, part, x + (w - f_96547_.m_92724_(part)) / 2, captionY + 10 * i, DIM, false);
        }
    }

    /** The drawn fraction of one stroke, with a gold dot at the pen while it is
     *  still being laid down. */
    private void drawSigilStroke(GuiGraphics gui, Stroke stroke, int docs, int docStroke, int docSide, float fraction, int color) {
        // A stroke of n points has n − 1 segments, and the drawn length covers fraction of them.
        // For example, 5 points at 0.6 give 4 × 0.6 = 2.4, so 3 segments are drawn, the last cut
        // to 0.4 of its length. At least one segment is always attempted.
        int steps = Math.max(1, Mth.m_14167_((stroke.size() - 1) * fraction));
        float prevX = docs, prevY = docStroke;
        // The i < size bound stops a one-point stroke from reading past its only point.
        for (int i = 1; i <= steps && i < stroke.size(); i++) {
            float px = docs + stroke.x(i - 1) * docSide;
            float py = docStroke + stroke.y(i - 1) * docSide;
            float nx = docs + stroke.x(i) * docSide;
            float ny = docStroke + stroke.y(i) * docSide;
            if (i == steps) { // the last segment is only partly drawn
                float tail = (stroke.size() - 1) * fraction - (i - 1);
                nx = px + (nx - px) * Mth.m_14036_(tail, 0, 1);
                ny = py + (ny - py) * Mth.m_14036_(tail, 0, 1);
            }
            segment(gui, px, py, nx, ny, color);
            prevX = nx;
            prevY = ny;
        }
        if (fraction < 1.0F) {
            gui.m_280509_(Math.round(prevX) - 2, Math.round(prevY) - 2,
                    Math.round(prevX) + 3, Math.round(prevY) + 3, GOLD);
        }
    }

    /** A line of 2x2 dots from one point to the other, one dot per pixel of length. */
    private void segment(GuiGraphics gui, float ax, float ay, float bx, float by, int color) {
        float dx = bx - ax;
        float dy = by - ay;
        // One dot per pixel of length, rounded up. A zero-length segment still gets one step, so
        // the division by steps never hits zero and a single dot is drawn.
        int steps = Math.max(1, Mth.m_14165_(Math.sqrt(dx * dx + dy * dy)));
        for (int s = 0; s <= steps; s++) {
            float t = s / (float) steps;
            int dotX = Math.round(ax + dx * t);
            int dotY = Math.round(ay + dy * t);
            gui.m_280509_(dotX, dotY, dotX + 2, dotY + 2, color);
        }
    }

    private void drawSelf(GuiGraphics gui, int x, int y, int w, int h, int mx, int my, float pt) {
        gui.m_280614_(f_96547_, Component.m_237115_("screen.inkwright.grimoire.self"), x + 8, y + 8, GOLD, false);

        int cx = x + w / 2;
        int cy = y + h / 2;
        float fraction = Mth.m_14036_(ClientWeft.fraction(), 0, 1);
        // Animation time is in game ticks plus the partial tick. With no player it stays at the
        // partial tick alone.
        float time = (Minecraft.m_91087_().f_91074_ == null ? 0
                : Minecraft.m_91087_().f_91074_.f_19797_) + pt;

        // A figure hovered in the list is previewed here; otherwise the player
        // stands in his aura.
        Spell shown = previewFocus();
        int under = y + h - 34;
        if (shown != null) {
            int costY = y + h - 30 - WeftGhost.height(w - 16);
            int stageTop = y + 22;
            if (preview.readable(shown)) {
                preview.draw(gui, shown, x + 8, stageTop, w - 16, costY - 6 - stageTop);
            } else {
                preview.idle();
                drawStill(gui, shown, cx, (stageTop + costY) / 2, Math.max(14, Math.min(w - 24, costY - 6 - stageTop) / 2 - 8));
            }
            gui.m_280614_(f_96547_, Component.m_237115_(shown.translationKey()), x + 12, stageTop + 4, GOLD, false);
            WeftGhost.draw(gui, x + 8, costY, w - 16, Reading.price(shown));
            // With a preview the wrought note moves up above the cost gauge instead of its usual
            // place near the foot.
            under = costY - 10;
        } else {
            preview.idle();
            aura(gui, cx, cy, fraction, time);
            if (f_96541_ != null && f_96541_.f_91074_ != null) {
                int dim = Math.max(28, Math.min(w, h) / 4);
                InventoryScreen.m_274545_(
                        gui, cx, cy + dim, dim, cx - mx, cy - 40 - my, f_96541_.f_91074_);
            }
        }

        String weft = String.format("%.0f / %.0f", ClientWeft.current(), ClientWeft.max());
        gui.m_280056_(f_96547_, weft, cx - f_96547_.m_92895_(weft) / 2, y + h - 24, GOLD, false);

        Component weftLabel = Component.m_237115_("screen.inkwright.grimoire.weft");
        gui.m_280614_(f_96547_, weftLabel, cx - f_96547_.m_92852_(weftLabel) / 2, y + h - 14, DIM, false);

        // Each wrought arm is noted with its penalty, 10% per arm.
        if (f_96541_ != null && f_96541_.f_91074_ != null) {
            // Only the two arm bits are counted, so worn is 0, 1 or 2, shown as 0%, 10% or 20%.
            int worn = Integer.bitCount(ClientLimbs.getWrought(f_96541_.f_91074_.m_20148_())
                    & (Limb.LEFT_ARM.bit() | Limb.RIGHT_ARM.bit()));
            if (worn > 0) {
                Component bronze = Component.m_237110_(
                        "screen.inkwright.grimoire.wrought", Math.round(worn * 0.1F * 100));
                gui.m_280614_(f_96547_, bronze, cx - f_96547_.m_92852_(bronze) / 2, under, DIM, false);
            }
        }
    }

    /** The 3D stage for the shown figure. */
    private final FigurePreview preview = new FigurePreview();

    /** The row the pointer rests on, and since when: a pointer that only crosses
     *  a row must not switch the stage. */
    private int pointed = -1;
    private long pointedAt;

    /** The figure the stage shows this frame: a probe's choice first, then a row
     *  held under the pointer (or keyboard focus) for a moment, then the chosen
     *  figure. */
    @Nullable
    private Spell previewFocus() {
        if (FigurePreview.probeHover != null) {
            return FigurePreview.probeHover;
        }
        // probeNoHover turns off all hover previews. Keyboard focus wins over the pointer once the
        // keyboard has been used.
        int hovered = !FigurePreview.probeNoHover && activeTab() == TAB_FIGURES
                ? (figureInk.keyboard() ? figureInk.focus() : figureUnderPointer())
                : -1;
        long now = System.nanoTime();
        // Any change of row, including to -1, restarts the hold timer.
        if (hovered != pointed) {
            pointed = hovered;
            pointedAt = now;
        }
        // A row must stay under the pointer (or keyboard focus) for 140 ms before the stage
        // switches to it. This is what keeps a pointer sweeping down the list from flickering the
        // preview.
        if (hovered >= 0 && now - pointedAt >= 140_000_000L) {
            return known.get(hovered);
        }
        // With no row held, the stage falls back to the chosen figure, or to nothing.
        return figureOpen() ? known.get(selected) : null;
    }

    /** The visible list row under the pointer, or {@code -1}. */
    private int figureUnderPointer() {
        if (f_96541_ == null) {
            return -1;
        }
        double mx = f_96541_.f_91067_.m_91589_() * (double) f_96543_
                / Math.max(1, f_96541_.m_91268_().m_85443_());
        double my = f_96541_.f_91067_.m_91594_() * (double) f_96544_
                / Math.max(1, f_96541_.m_91268_().m_85444_());
        if (mx < MARGIN + 4 || mx > MARGIN + sideWidth() - 4 || my < contentTop() + LIST_TOP - 2) {
            return -1;
        }
        // The pointer is read from the window here, not passed in, so its raw position is scaled
        // to screen units by the ratio of screen width to window width (and height to height). For
        // example, a 1920-pixel-wide window showing a 480-unit screen divides by four. The max(1,
        // …) keeps a zero-sized window from dividing by zero.
        int at = (int) ((my - (contentTop() + LIST_TOP) + 2) / ROW_HEIGHT) + scroll;
        int rowY = contentTop() + LIST_TOP + (at - scroll) * ROW_HEIGHT;
        return at >= scroll && at < known.size() && rowY + ROW_HEIGHT <= contentBottom() - 20 ? at : -1;
    }

    /** The whole figure at once, without animation. */
    private void drawStill(GuiGraphics gui, Spell spell, int docs, int docStroke, int docSide) {
        List<Stroke> sigil = spell.sigil();
        for (int s = 0; s < sigil.size(); s++) {
            drawSigilStroke(gui, sigil.get(s), docs, docStroke, docSide, 1.0F, QUILL_DONE);
        }
    }

    /** Opens the figures tab on {@code spell}, or on no figure for {@code null};
     *  returns false when the spell isn't known. */
    public boolean choose(@Nullable Spell spell) {
        // null is allowed and clears the choice. An unknown spell changes nothing.
        int at = spell == null ? -1 : known.indexOf(spell);
        if (spell != null && at < 0) {
            return false;
        }
        tab = TAB_FIGURES;
        selected = at;
        selectedAt = System.nanoTime();
        readingPage = 0;
        return true;
    }

    @Override
    public void m_7861_() {
        // The preview is closed here, when the screen is left.
        preview.close();
        super.m_7861_();
    }

    /** Rings of dots around the player: more rings the fuller his weft, each
     *  turning opposite its neighbour. */
    private void aura(GuiGraphics gui, int cx, int cy, float fraction, float time) {
        // Below a thousandth of weft no ring is drawn at all. Without this, one faint ring would
        // always show.
        if (fraction <= 0.001F) {
            return;
        }
        // Rings grow with weft from 1 to MAX_RINGS. For example, half weft gives 1 + round(0.5 ×
        // 4) = 3 rings.
        int rings = 1 + Math.round(fraction * (MAX_RINGS - 1));
        for (int ring = 0; ring < rings; ring++) {
            // Outer rings fade: with 3 rings the depths are 1, 2/3 and 1/3. A lone ring keeps full
            // depth.
            float depth = rings == 1 ? 1 : 1 - ring / (float) rings;
            float radius = 26 + ring * 13 + fraction * 16;
            float turn = time * (0.010F + 0.006F * fraction) * (ring % 2 == 0 ? 1 : -1);
            // Alpha runs from 40 up to 170 at full weft on the inner ring. The min(255) below only
            // guards the shift into the top byte.
            int alpha = (int) (40 + 130 * fraction * depth);
            // The alpha goes in the top byte over GOLD's RGB, so the rings are gold at varying
            // opacity.
            int color = Math.min(255, alpha) << 24 | 0xF2CE7D;
            int dots = 48 + ring * 8;
            for (int i = 0; i < dots; i++) {
                float at = (float) (i * Math.PI * 2 / dots) + turn;
                // A three-lobed wave drifting with time thins the ring into beads. Dots in the
                // lowest quarter of the wave are left out.
                float bead = (float) ((Math.sin(at * 3 - time * 0.05) + 1) * 0.5);
                if (bead < 0.25F) {
                    continue;
                }
                int px = cx + Math.round(Mth.m_14089_(at) * radius);
                // The vertical radius is squashed to 0.85 so the ring reads as an ellipse around
                // the feet.
                int py = cy + Math.round(Mth.m_14031_(at) * radius * 0.85F);
                gui.m_280509_(px, py, px + 2, py + 2, color);
            }
        }
    }

    private void drawReading(GuiGraphics gui, int x, int y, int w, int h) {
        gui.m_280614_(f_96547_, Component.m_237115_("screen.inkwright.grimoire.reading"), x + 8, y + 8, GOLD, false);
        gui.m_280509_(x + 8, y + 20, x + w - 8, y + 21, RULE);

        if (!figureOpen()) {
            int lineY = textTop();
            for (FormattedCharSequence part
                    : f_96547_.m_92923_(Component.m_237115_("screen.inkwright.grimoire.reading.empty"), w - 20)) {
                if (lineY > footerY() - 10) {
                    break;
                }
                gui.m_280649_(f_96547_, part, x + 8, lineY, DIM, false);
                lineY += 10;
            }
            return;
        }
        List<TextRow> grid = readingRows(known.get(selected), w);
        int per = linesPerPage();
        int pages = readingPages();
        // Clamped for the same reason: a different figure or width can leave readingPage past the
        // end.
        readingPage = Mth.m_14045_(readingPage, 0, pages - 1);
        drawRows(gui, grid, x, w, readingPage * per, per);
        drawPager(gui, x, w, 8, readingPage, pages);
    }

    /** One row of a page: text ({@code text} non-null), a rule, or a blank. */
    private record TextRow(FormattedCharSequence text, int indent, int colour, boolean rule) {
        static final TextRow BLANK = new TextRow(null, 0, 0, false);
        static final TextRow SEPARATOR = new TextRow(null, 0, 0, true);
    }

    /** The whole reading as printed rows: each labelled line of the reading,
     *  then a rule and the spell's body text. */
    private List<TextRow> readingRows(Spell spell, int w) {
        List<TextRow> grid = new ArrayList<>();
        for (Reading.Line line : Reading.of(spell)) {
            grid.add(new TextRow(line.label().m_7532_(), 8, DIM, false));
            // Values are indented 14 and wrapped 24 short of the panel, leaving a 10-pixel right
            // margin.
            for (FormattedCharSequence part : f_96547_.m_92923_(line.value(), w - 24)) {
                grid.add(new TextRow(part, 14, INK, false));
            }
            grid.add(TextRow.BLANK);
        }

        grid.add(TextRow.SEPARATOR);

        for (FormattedCharSequence part : f_96547_.m_92923_(Reading.body(spell), w - 20)) {
            grid.add(new TextRow(part, 8, QUILL, false));
        }
        return grid;
    }

    private int readingPages() {
        if (!figureOpen()) {
            return 1;
        }
        // Wraps at sideWidth(), the same width drawReading uses. Otherwise the page count for
        // clicks and scrolling could disagree with the drawn pager.
        return Math.max(1, ceilDiv(readingRows(known.get(selected), sideWidth()).size(), linesPerPage()));
    }

    /** Prints rows {@code fromRow .. fromRow+count} of a grid top-down. */
    private void drawRows(GuiGraphics gui, List<TextRow> grid, int x, int w, int fromRow, int count) {
        int y = textTop();
        for (int i = fromRow; i < Math.min(grid.size(), fromRow + count); i++) {
            TextRow row = grid.get(i);
            if (row.rule()) {
                // A rule is drawn across the middle of its row.
                gui.m_280509_(x + 8, y + 4, x + w - 8, y + 5, RULE);
            } else if (row.text() != null) {
                gui.m_280649_(f_96547_, row.text(), x + row.indent(), y, row.colour(), false);
            }
            y += LINE;
        }
    }

    private void drawArticleList(GuiGraphics gui, int x, int y, int w, int h, int mx, int my) {
        gui.m_280614_(f_96547_, Component.m_237115_("screen.inkwright.grimoire.reference"), x + 8, y + 8, GOLD, false);
        gui.m_280509_(x + 8, y + 20, x + w - 8, y + 21, RULE);

        articleInk.begin(mx, my);
        for (int i = 0; i < ARTICLES.length; i++) {
            int rowY = y + LIST_TOP + i * ARTICLE_ROW;
            // Only articles whose whole row fits above the panel's last 8 pixels are listed or
            // clickable.
            if (rowY + ARTICLE_ROW > y + h - 8) {
                break;
            }
            articleInk.row(i, x + 4, rowY - 2, x + w - 4, rowY + ARTICLE_ROW - 2);
        }
        articleInk.paint(gui, article);

        for (int i = 0; i < ARTICLES.length; i++) {
            int rowY = y + LIST_TOP + i * ARTICLE_ROW;
            if (rowY + ARTICLE_ROW > y + h - 8) {
                break;
            }
            gui.m_280614_(f_96547_, Component.m_237115_(articleKey(i)), x + 10, rowY,
                    i == article ? GOLD : INK, false);
        }
    }

    private void drawArticle(GuiGraphics gui, int x, int y, int w, int h) {
        gui.m_280614_(f_96547_, Component.m_237115_(articleKey(article)), x + 12, y + 8, GOLD, false);
        gui.m_280509_(x + 12, y + 20, x + w - 12, y + 21, RULE);

        List<FormattedCharSequence> body = articleBody(w);
        int per = linesPerPage();
        int pages = Math.max(1, ceilDiv(body.size(), per));
        // Clamped because the article's length depends on the panel width.
        articlePage = Mth.m_14045_(articlePage, 0, pages - 1);

        int lineY = textTop();
        int fromRow = articlePage * per;
        for (int i = fromRow; i < Math.min(body.size(), fromRow + per); i++) {
            gui.m_280649_(f_96547_, body.get(i), x + 12, lineY, INK, false);
            lineY += LINE;
        }
        drawPager(gui, x, w, 12, articlePage, pages);
    }

    /** The open article's text, wrapped to the panel but never wider than {@link #MEASURE}. */
    private List<FormattedCharSequence> articleBody(int w) {
        // Long lines are held to MEASURE even on a wide panel.
        return f_96547_.m_92923_(Component.m_237115_(articleKey(article) + ".body"), Math.min(w - 24, MEASURE));
    }

    private int articlePages() {
        return Math.max(1, ceilDiv(articleBody(articleW()).size(), linesPerPage()));
    }

    private static String articleKey(int index) {
        return "screen.inkwright.grimoire.info." + ARTICLES[index];
    }

    /**
     * This order is the list order, and article holds an index into it.
     */
    private static final String[] ARTICLES = {"weft", "drawing", "ink", "strain", "forms", "crests"};

    private void drawPager(GuiGraphics gui, int x, int w, int margin, int page, int pages) {
        if (pages <= 1) {
            return;
        }
        Pager pager = pagerOf(x, w, margin);
        gui.m_280614_(f_96547_, Component.m_237110_("screen.inkwright.notation.page", page + 1, pages),
                x + margin, footerY(), DIM, false);
        if (page > 0) {
            gui.m_280614_(f_96547_, pager.previous(), pager.prevX(), footerY(), GOLD, false);
        }
        if (page < pages - 1) {
            gui.m_280614_(f_96547_, pager.next(), pager.nextX(), footerY(), GOLD, false);
        }
    }

    /** Geometry of the pager row, shared by drawing and hit-testing. Narrow panels
     *  get arrows instead of words. */
    private Pager pagerOf(int x, int w, int margin) {
        Component previous = Component.m_237115_("screen.inkwright.notation.previous");
        Component next = Component.m_237115_("screen.inkwright.notation.next");
        // When both labels and 54 pixels of room don't fit the panel, arrows are used instead.
        // Drawing and hit-testing both call this, so they always agree.
        if (f_96547_.m_92852_(previous) + f_96547_.m_92852_(next) + 54 > w - margin * 2) {
            previous = Component.m_237113_("<");
            next = Component.m_237113_(">");
        }
        int nextW = f_96547_.m_92852_(next);
        int prevW = f_96547_.m_92852_(previous);
        int nextX = x + w - margin - nextW;
        // The previous label sits 8 to the left of next, and both hug the right margin.
        return new Pager(previous, nextX - 8 - prevW, prevW, next, nextX, nextW);
    }

    private record Pager(Component previous, int prevX, int prevW, Component next, int nextX, int nextW) {
    }

    private boolean overPager(Pager pager, double mx, double my, boolean next, int textYPos) {
        int x = next ? pager.nextX() : pager.prevX();
        int width = next ? pager.nextW() : pager.prevW();
        // The hit box pads the label by 2 on each side and covers 13 pixels of height.
        return mx >= x - 2 && mx <= x + width + 2 && my >= textYPos - 2 && my <= textYPos + 11;
    }

    /** The page-turn sound. */
    private static void turned() {
        Minecraft.m_91087_().m_91106_()
                .m_120367_(SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
    }

    /** The page a click on the pager leads to, or {@code page} when the click
     *  missed it. */
    private int pagerClick(double mx, double my, int x, int w, int margin, int page, int pages) {
        if (pages <= 1) {
            return page;
        }
        Pager pager = pagerOf(x, w, margin);
        if (page < pages - 1 && overPager(pager, mx, my, true, footerY())) {
            return page + 1;
        }
        if (page > 0 && overPager(pager, mx, my, false, footerY())) {
            return page - 1;
        }
        return page;
    }

    @Override
    public boolean m_6375_(double mx, double my, int button) { if (button == 0) {
            // The tab bar first.
            if (my >= MARGIN && my < MARGIN + TAB_H) {
                int[] shown = tabs();
                for (int s = 0; s < shown.length; s++) {
                    // Hit-tests by slot and stores the id, mirroring drawTabs. Switching tabs
                    // keeps each tab's selection and page.
                    if (mx >= tabX(s) && mx < tabX(s) + TAB_W) {
                        tab = shown[s];
                        return true;
                    }
                }
            }
            if (activeTab() == TAB_INFO && clickedInfo(mx, my)) {
                return true;
            }
            if (activeTab() == TAB_AURA) {
                // The margin of 0, x and width must match drawPager's call in drawAura, or clicks
                // would miss the arrows drawn there.
                int turned = pagerClick(mx, my, auraRightX(), auraColumn(), 0, auraPage, auraPages());
                if (turned != auraPage) {
                    auraPage = turned;
                    turned();
                    return true;
                }
            }
            if (activeTab() == TAB_FIGURES && clickedFigures(mx, my)) {
                return true;
            }
        }
        // Only the left button is handled here. Anything unclaimed goes to the parent screen.
        return super.m_6375_(mx, my, button);
    }

    /** A click on the figure list picks a row; elsewhere it may turn the reading's page. */
    private boolean clickedFigures(double mx, double my) {
        if (mx >= MARGIN && mx <= MARGIN + sideWidth()) {
            // The +2 matches the row hit box, which starts 2 above each rowY. That way a click
            // anywhere in that box lands on the row drawn there, and scroll turns the visible slot
            // back into an index into known.
            int at = (int) ((my - (contentTop() + LIST_TOP) + 2) / ROW_HEIGHT) + scroll;
            int rowY = contentTop() + LIST_TOP + (at - scroll) * ROW_HEIGHT;
            if (at >= scroll && at < known.size() && my >= contentTop() + LIST_TOP - 2
                    && rowY + ROW_HEIGHT <= contentBottom() - 20) {
                InkSelect.quill();
                chooseFigure(at);
                return true;
            }
            return false;
        }
        // The same x, width and margin of 8 as drawReading's pager, so the hit boxes sit on the
        // drawn arrows.
        int turned = pagerClick(mx, my, rightX(), sideWidth(), 8, readingPage, readingPages());
        if (turned != readingPage) {
            readingPage = turned;
            turned();
            return true;
        }
        return false;
    }

    /** A click on the article list opens an article; elsewhere it may turn the article's page. */
    private boolean clickedInfo(double mx, double my) {
        if (mx >= MARGIN && mx <= MARGIN + sideWidth()) {
            // The article list never scrolls, so no offset is added.
            int at = (int) ((my - (contentTop() + LIST_TOP) + 2) / ARTICLE_ROW);
            if (at >= 0 && at < ARTICLES.length && my >= contentTop() + LIST_TOP - 2) {
                InkSelect.quill();
                chooseArticle(at);
                return true;
            }
            return false;
        }
        // The same x, width and margin of 12 as drawArticle's pager.
        int turned = pagerClick(mx, my, articleX(), articleW(), 12, articlePage, articlePages());
        if (turned != articlePage) {
            articlePage = turned;
            turned();
            return true;
        }
        return false;
    }

    @Override
    public boolean m_6050_(double mx, double my, double delta) {
        // Wheel down turns forward a page or moves focus down a row.
        int dir = delta < 0 ? 1 : -1;
        if (activeTab() == TAB_INFO) {
            if (mx >= articleX()) {
                int turned = Mth.m_14045_(articlePage + dir, 0, articlePages() - 1);
                if (turned != articlePage) {
                    articlePage = turned;
                    turned();
                }
                return true;
            }
            if (mx <= MARGIN + sideWidth()) {
                articleInk.move(dir, ARTICLES.length);
                return true;
            }
            return super.m_6050_(mx, my, delta);
        }
        if (activeTab() == TAB_AURA) {
            int turned = Mth.m_14045_(auraPage + dir, 0, auraPages() - 1);
            if (turned != auraPage) {
                auraPage = turned;
                turned();
            }
            return true;
        }
        if (activeTab() == TAB_FIGURES) {
            // The reading only turns when a figure is open. Otherwise the wheel over the right
            // panel falls through.
            if (mx >= rightX() && figureOpen()) {
                int turned = Mth.m_14045_(readingPage + dir, 0, readingPages() - 1);
                if (turned != readingPage) {
                    readingPage = turned;
                    turned();
                }
                return true;
            }
            if (mx <= MARGIN + sideWidth()) {
                // The wheel over the list moves keyboard focus, and the list scrolls to keep it
                // visible.
                figureInk.move(dir, known.size());
                revealFigure();
                return true;
            }
        }
        return super.m_6050_(mx, my, delta);
    }

    /** Both lists can be walked with the keyboard. */
    @Override public boolean m_7933_(int key, int scan, int mods) {if (activeTab() == TAB_FIGURES && figureInk.key(key, known.size(), this::chooseFigure)) { revealFigure(); return true; }if (activeTab() == TAB_INFO && articleInk.key(key, ARTICLES.length, this::chooseArticle)) { return true; }return super.m_7933_(key, scan, mods);
    }
}
