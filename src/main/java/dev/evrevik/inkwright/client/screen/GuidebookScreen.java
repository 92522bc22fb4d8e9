/*
 * Shows a paged guidebook built from Notation.contents(): a contents view, one category's entry
 * list, and one entry's wrapped text beside an optional SigilPlate figure. The navigation methods
 * set the view and indices, then call layout(), which rebuilds the hotspot list, the wrapped lines
 * and the pager state that rendering and input read. Clicks, arrow keys, Enter and the wheel all
 * work through hotspot indices, so the order in which layout adds hotspots is the order focus
 * moves in. Panel geometry is set in m_7856_ before its layout() call, because every position is
 * derived from left and top.
 */
package dev.evrevik.inkwright.client.screen;

import dev.evrevik.inkwright.client.screen.guidebook.Category;
import dev.evrevik.inkwright.client.screen.guidebook.Entry;
import dev.evrevik.inkwright.client.screen.guidebook.Notation;
import dev.evrevik.inkwright.client.screen.guidebook.SigilPlate;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;
import java.util.function.IntFunction;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jetbrains.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The Notation guidebook: a contents page, a category's entry list and an entry,
 * all drawn on one panel and paged when they do not fit.
 */
public class GuidebookScreen extends Screen {

    private static final int PANEL_MAX_WIDTH = 480;
    private static final int PANEL_MAX_HEIGHT = 300;
    private static final int MARGIN = 16;
    /**
     * List rows are 14 pixels apart and entry text lines are 10 apart; rowsPerPage and
     * linesPerPage divide the content height by these.
     */
    private static final int ROW_HEIGHT = 14;
    private static final int LINE_HEIGHT = 10;
    private static final int COLOR_RULE = 0xFF66502F;
    private static final int COLOR_HEADING = 0xFFF2CE7D;
    private static final int COLOR_TEXT = 0xFFE9E0CF;
    private static final int COLOR_LINK = 0xFF72D2D7;
    private static final int COLOR_FAINT = 0xFFB3B9B6;

    /**
     * A clickable rectangle with its label, colour and action; contains uses half-open bounds, so
     * two rows stacked 14 pixels apart never both claim the same point.
     */
    private record Hotspot(int x, int y, int width, int height,
                           Component label, int colour, Runnable action) {

        boolean contains(double mx, double my) {
            return mx >= x && mx < x + width && my >= y && my < y + height;
        }
    }

    private enum View { CONTENTS, CATEGORY, ENTRY }

    /**
     * Read once at construction; category() and entry() clamp their indices into this list.
     */
    private final List<Category> book = Notation.contents();
    private final List<Hotspot> hotspots = new ArrayList<>();
    /**
     * Replaced on every layout, so focus and highlight never refer to hotspots from an earlier
     * page.
     */
    private InkSelect ink = new InkSelect();

    private View view = View.CONTENTS;
    private int categoryIndex;
    private int entryIndex;
    /**
     * Shared by the narrow contents list and the category list; layoutList clamps it to whichever
     * list is showing.
     */
    private int listPage;
    private int entryPage;
    /** This entry's body wrapped to the page width, rebuilt at layout. */
    private final List<FormattedCharSequence> lines = new ArrayList<>();
    /** The current entry's weaving, while it has a figure. */
    @Nullable
    private SigilPlate plate;
    /**
     * Counts m_86600_ calls; renderEntry adds partialTick to it to drive the plate's animation.
     */
    private int ticks;

    private int panelWidth, panelHeight, left, top;

    /**
     * Set by addPager and reset by layout, so the wheel only turns a pager that the current layout
     * built; null means there is nothing to page.
     */
    private IntConsumer pageTurn;
    private int pageAt;
    private int pageCount;

    /**
     * The constructor is private, so open() is the way the screen is created.
     */
    private GuidebookScreen() {
        super(Component.m_237115_("screen.inkwright.notation"));
    }

    public static void open() {
        Minecraft.m_91087_().m_91152_(new GuidebookScreen());
    }

    @Override
    protected void m_7856_() {
        // Example: a 400 by 250 screen gives a 376 by 226 panel with left = 12 and top = 12; the
        // 24-pixel reserve keeps a border around the panel.
        panelWidth = Math.min(this.f_96543_ - 24, PANEL_MAX_WIDTH);
        panelHeight = Math.min(this.f_96544_ - 24, PANEL_MAX_HEIGHT);
        left = (this.f_96543_ - panelWidth) / 2;
        top = (this.f_96544_ - panelHeight) / 2;
        layout();
    }

    @Override
    public boolean m_7043_() {
        return false;
    }

    @Override
    public void m_86600_() {
        ticks++;
    }

    // ---- Paging ----

    private int contentTop() {
        // Content starts below the heading and the rule drawn at top + 24 and ends above the
        // footer row at footerY.
        return top + 30;
    }

    private int contentBottom() {
        return top + panelHeight - 26;
    }

    private int footerY() {
        return top + panelHeight - 18;
    }

    private int rowsPerPage() {
        // With the full 300-high panel the content band is 244 pixels, giving 17 rows of 14, or 24
        // text lines of 10 in linesPerPage.
        return Math.max(1, (contentBottom() - contentTop()) / ROW_HEIGHT);
    }

    private int linesPerPage() {
        return Math.max(1, (contentBottom() - contentTop()) / LINE_HEIGHT);
    }

    /** Half the weaving's width, or 0 if there is no plate to wreathe a column. */
    private int plateHalf() {
        // Returns 0 outside entries and for empty figures, which textLeft reads as no column.
        if (plate == null || plate.isEmpty()) {
            return 0;
        }
        int byWidth = (panelWidth - MARGIN * 2) / 3;
        // Example: a 480 by 300 panel gives byWidth (480 - 32) / 3 = 149 and byHeight (244 - 10 -
        // 8) / 2 = 113; the clamp then caps the half at 58.
        int byHeight = (contentBottom() - contentTop() - LINE_HEIGHT - 8) / 2;
        return Mth.m_14045_(Math.min(byWidth, byHeight), 24, 58);
    }

    /** Where the readable text starts: past the column when the entry has one. */
    private int textLeft() {
        int half = plateHalf();
        // With a half of 58 the text starts at left + 16 + 116 + 14 = left + 146, leaving 14
        // pixels between the figure and the text.
        return half == 0 ? left + MARGIN : left + MARGIN + half * 2 + 14;
    }

    private int textWidth() {
        // The 60-pixel floor keeps wrapping possible on very narrow panels.
        return Math.max(60, left + panelWidth - MARGIN - textLeft());
    }

    private Category category() {
        return book.get(Mth.m_14045_(categoryIndex, 0, book.size() - 1));
    }

    private Entry entry() {
        List<Entry> entries = category().entries();
        return entries.get(Mth.m_14045_(entryIndex, 0, entries.size() - 1));
    }

    // ---- Navigation ----

    private void toContents() {
        view = View.CONTENTS;
        listPage = 0;
        plate = null;
        layout();
    }

    private void toCategory(int index) {
        // Returning from an entry to its own category keeps listPage, so the list reopens on the
        // page the entry was picked from; any other move starts at page 0.
        if (index != categoryIndex || view != View.ENTRY) {
            listPage = 0;
        }
        categoryIndex = index;
        view = View.CATEGORY;
        plate = null;
        layout();
    }

    private void toEntry(int index) {
        entryIndex = index;
        view = View.ENTRY;
        entryPage = 0;
        // A plate is built per entry and cleared by toContents and toCategory, so only the entry
        // view draws a figure or narrows the text.
        plate = entry().figure().isEmpty() ? null : new SigilPlate(entry().figure());
        layout();
    }

    private void layout() {
        hotspots.clear();
        // Keyboard mode survives the rebuild: if the old selection was keyboard-driven, the new
        // one starts focused on the first hotspot.
        boolean keys = ink.keyboard();
        ink = new InkSelect();
        if (keys) {
            ink.focusKey(0);
        }
        lines.clear();
        // Defaults for one page; only addPager raises pageCount and sets pageTurn.
        pageTurn = null;
        pageCount = 1;
        pageAt = 0;

        switch (view) {
            case CONTENTS -> layoutContents();
            case CATEGORY -> {
                layoutList(category().entries().size(),
                        index -> category().entries().get(index).title(),
                        this::toEntry);
                addBack(this::toContents);
            }
            case ENTRY -> {
                // wrapEntry must fill lines before entryPages() is read for the pager, or the
                // entry would always count as one page.
                wrapEntry();
                addBack(() -> toCategory(categoryIndex));
                addPager(entryPages(), entryPage, page -> {
                    entryPage = page;
                    layout();
                });
            }
        }
    }

    private void layoutContents() {
        // A narrow panel lists the chapters as rows; a wide one lays them out as
        // cards, two to a line.
        if (panelWidth < 280) {
            // The 280-pixel threshold matches grid() and the check in m_88315_, so layout, keys
            // and drawing agree on rows versus cards.
            layoutList(book.size(), index -> book.get(index).title(), this::toCategory);
            return;
        }
        int columns = 2;
        int gap = 8;
        // Example: a 480-wide panel gives cards (480 - 32 - 8) / 2 = 220 wide; seven chapters make
        // 4 rows, and 227 / 4 - 2 = 54 is capped to a 34-high card with a 36-pixel step.
        int cardWidth = (panelWidth - MARGIN * 2 - gap * (columns - 1)) / columns;
        int rows = ceilDiv(book.size(), columns);
        // The 17 pixels below contentTop hold the chapter count and its rule, drawn in m_88315_.
        int available = contentBottom() - (contentTop() + 17);
        int cardHeight = Math.min(34, Math.max(17, available / Math.max(1, rows) - 2));
        int step = cardHeight + 2;
        for (int i = 0; i < book.size(); i++) {
            int index = i;
            // Cards fill row by row, so even indices sit in the left column and odd ones in the
            // right.
            int column = i % columns;
            int row = i / columns;
            hotspots.add(new Hotspot(left + MARGIN + column * (cardWidth + gap),
                    contentTop() + 17 + row * step,
                    cardWidth, cardHeight, book.get(i).title(), COLOR_TEXT,
                    () -> toCategory(index)));
        }
    }

    private void layoutList(int count, IntFunction<Component> titles, IntConsumer open) {
        int perPage = rowsPerPage();
        // Example: 20 titles at 17 per page make 2 pages; page 1 starts at index 17 and shows
        // titles 17 to 19. An empty list still counts as one page with no rows.
        int pages = Math.max(1, ceilDiv(count, perPage));
        listPage = Mth.m_14045_(listPage, 0, pages - 1);
        int first = listPage * perPage;
        int y = contentTop();
        for (int i = first; i < Math.min(count, first + perPage); i++) {
            int index = i;
            hotspots.add(new Hotspot(left + MARGIN, y, panelWidth - MARGIN * 2,
                    ROW_HEIGHT, titles.apply(i), COLOR_LINK, () -> open.accept(index)));
            y += ROW_HEIGHT;
        }
        addPager(pages, listPage, page -> {
            listPage = page;
            layout();
        });
    }

    private void wrapEntry() {
        Entry entry = entry();
        int width = textWidth();
        for (Component paragraph : entry.body()) {
            // Paragraphs are separated by one blank line, never placed before the first one.
            if (!lines.isEmpty()) {
                lines.add(FormattedCharSequence.f_13691_);
            }
            lines.addAll(f_96547_.m_92923_(paragraph, width));
        }
        // A resize can rewrap the body into fewer pages, so the current page is clamped back into
        // range.
        entryPage = Mth.m_14045_(entryPage, 0, entryPages() - 1);
    }

    private int entryPages() {
        return Math.max(1, ceilDiv(lines.size(), linesPerPage()));
    }

    private static int ceilDiv(int total, int per) {
        // Example: total 20 and per 17 give (20 + 16) / 17 = 2.
        return per <= 0 ? 1 : (total + per - 1) / per;
    }

    /** Footer link that goes back up one level. */
    private void addBack(Runnable action) {
        Component label = Component.m_237115_("screen.inkwright.notation.back");
        // The link is the label's width plus 4 pixels of padding and 11 high, placed at the left
        // end of the footer row.
        hotspots.add(new Hotspot(left + MARGIN, footerY(), f_96547_.m_92852_(label) + 4, 11,
                label, COLOR_FAINT, action));
    }

    /**
     * Next/previous links at the right end of the footer; also records the pager so
     * the mouse wheel can turn pages.
     */
    private void addPager(int pages, int current, IntConsumer go) {
        // A single page adds no links and leaves pageTurn null, so the wheel falls through to
        // moving focus.
        if (pages <= 1) {
            return;
        }
        int right = left + panelWidth - MARGIN;
        // Next is placed at the far right, and previous sits 10 pixels to its left; on the last
        // page only previous appears, at the far right.
        if (current < pages - 1) {
            Component next = Component.m_237115_("screen.inkwright.notation.next");
            int width = f_96547_.m_92852_(next) + 4;
            hotspots.add(new Hotspot(right - width, footerY(), width, 11, next,
                    COLOR_LINK, () -> go.accept(current + 1)));
            right -= width + 10;
        }
        if (current > 0) {
            Component previous = Component.m_237115_("screen.inkwright.notation.previous");
            int width = f_96547_.m_92852_(previous) + 4;
            hotspots.add(new Hotspot(right - width, footerY(), width, 11, previous,
                    COLOR_LINK, () -> go.accept(current - 1)));
        }
        pageTurn = go;
        pageAt = current;
        pageCount = pages;
    }

    @Override
    public boolean m_6050_(double mouseX, double mouseY, double delta) {
        if (pageTurn != null && pageCount > 1) {
            // Turning the wheel down (negative delta) asks for the next page; at either end the
            // clamp returns pageAt, so nothing turns and the wheel moves focus instead.
            int wanted = Mth.m_14045_(pageAt + (delta < 0 ? 1 : -1), 0, pageCount - 1);
            if (wanted != pageAt) {
                Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
                pageTurn.accept(wanted);
                return true;
            }
        }
        // With nothing to page, the wheel is the hand walking the list instead.
        if (view != View.ENTRY && !hotspots.isEmpty()) {
            ink.move(delta < 0 ? 1 : -1, hotspots.size());
            return true;
        }
        return super.m_6050_(mouseX, mouseY, delta);
    }

    // ---- Input ----

    /** A screen-space point inside the hotspot at this index, or null if there is none. */
    public int[] captureHotspot(int index) {
        if (index < 0 || index >= hotspots.size()) {
            return null;
        }
        Hotspot h = hotspots.get(index);
        // The point lies a third of the way across the hotspot and halfway down it.
        return new int[] {h.x() + h.width() / 3, h.y() + h.height() / 2};
    }

    /** Cards answer arrows on both axes; a drawn list does not. */
    private boolean grid() {
        return view == View.CONTENTS && panelWidth >= 280;
    }

    /** Footer words are not rows, whatever view the file is in. */
    private boolean isRow(Hotspot hotspot) {
        // Footer links are placed at footerY, while every row or card lies above it, so y alone
        // separates them.
        return hotspot.y() < footerY();
    }

    private void activate(int index) {
        if (index >= 0 && index < hotspots.size()) {
            Hotspot hit = hotspots.get(index);
            // Rows play InkSelect.quill(), and footer links play the SoundEvents.f_11713_ sound
            // instance instead.
            if (isRow(hit)) {
                InkSelect.quill();
            } else {
                Minecraft.m_91087_().m_91106_().m_120367_(
                        SimpleSoundInstance.m_119752_(SoundEvents.f_11713_, 1.0F));
            }
            // The action usually calls layout, which replaces the hotspots list, so the hotspot is
            // read before it runs.
            hit.action().run();
        }
    }

    @Override
    public boolean m_6375_(double mouseX, double mouseY, int button) {
        if (button == 0) {
            int hit = -1;
            // Overlapping hotspots resolve to the earliest one added.
            for (int i = 0; i < hotspots.size(); i++) {
                if (hotspots.get(i).contains(mouseX, mouseY)) {
                    hit = i;
                    break;
                }
            }
            if (hit >= 0) {
                activate(hit);
                return true;
            }
        }
        return super.m_6375_(mouseX, mouseY, button);
    }

    @Override
    public boolean m_7933_(int key, int scan, int modifiers) {
        int count = hotspots.size();
        if (key == GLFW.GLFW_KEY_DOWN || key == GLFW.GLFW_KEY_UP) {
            // Cards sit two to a line, so up and down move two places in the grid; from card 1,
            // down reaches card 3.
            ink.move((key == GLFW.GLFW_KEY_DOWN ? 1 : -1) * (grid() ? 2 : 1), count);
            return true;
        }
        if (grid() && (key == GLFW.GLFW_KEY_RIGHT || key == GLFW.GLFW_KEY_LEFT)) {
            ink.move(key == GLFW.GLFW_KEY_RIGHT ? 1 : -1, count);
            return true;
        }
        // Enter does nothing until something has focus.
        if ((key == GLFW.GLFW_KEY_ENTER || key == GLFW.GLFW_KEY_KP_ENTER) && ink.focus() >= 0) {
            activate(ink.focus());
            return true;
        }
        // Backspace climbs one level: entry to its category, category to contents, and at contents
        // it calls m_7379_.
        if (key == GLFW.GLFW_KEY_BACKSPACE) {
            switch (view) {
                case CONTENTS -> m_7379_();
                case CATEGORY -> toContents();
                case ENTRY -> toCategory(categoryIndex);
            }
            return true;
        }
        return super.m_7933_(key, scan, modifiers);
    }

    // ---- Rendering ----

    @Override
    public void m_88315_(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        m_280273_(graphics);
        WroughtUi.frame(graphics, left, top, panelWidth, panelHeight);
        graphics.m_280653_(f_96547_, heading(), left + panelWidth / 2, top + 12,
                COLOR_HEADING);
        graphics.m_280509_(left + MARGIN, top + 24, left + panelWidth - MARGIN, top + 25,
                COLOR_RULE);

        // Drawn in the 17-pixel band that layoutContents leaves above the cards.
        if (view == View.CONTENTS && panelWidth >= 280) {
            graphics.m_280614_(f_96547_, Component.m_237113_(book.size() + " CHAPTERS"),
                    left + MARGIN, contentTop() + 2, COLOR_FAINT, false);
            graphics.m_280509_(left + MARGIN, contentTop() + 13, left + panelWidth - MARGIN,
                    contentTop() + 14, COLOR_RULE);
        }

        if (view == View.ENTRY) {
            renderEntry(graphics, partialTick);
        }

        ink.begin(mouseX, mouseY);
        for (int i = 0; i < hotspots.size(); i++) {
            Hotspot hotspot = hotspots.get(i);
            if (grid() && i < book.size()) {
                // Cards are highlighted 1 pixel inside their border; rows are padded 2 pixels
                // outward on three sides.
                ink.row(i, hotspot.x() + 1, hotspot.y() + 1,
                        hotspot.x() + hotspot.width() - 1,
                        hotspot.y() + hotspot.height() - 1);
            } else {
                ink.row(i, hotspot.x() - 2, hotspot.y() - 2,
                        hotspot.x() + hotspot.width() + 2, hotspot.y() + hotspot.height() - 1);
            }
        }
        // Card faces go under the highlight; their text goes over it.
        if (grid()) {
            for (int i = 0; i < Math.min(book.size(), hotspots.size()); i++) {
                renderContentsFace(graphics, hotspots.get(i), i, ink.lit(i));
            }
        }
        ink.paint(graphics, -1);
        for (int i = 0; i < hotspots.size(); i++) {
            Hotspot hotspot = hotspots.get(i);
            boolean lit = ink.lit(i);
            if (grid() && i < book.size()) {
                renderContentsCard(graphics, hotspot, i, lit);
            } else {
                // The label is drawn 2 pixels down inside its row, in the heading colour while
                // lit.
                graphics.m_280614_(f_96547_, hotspot.label(), hotspot.x(), hotspot.y() + 2,
                        lit ? COLOR_HEADING : hotspot.colour(), false);
            }
        }
        // Drawn after the hotspots, then the base screen's own drawing goes on top.
        renderFooterNote(graphics);
        super.m_88315_(graphics, mouseX, mouseY, partialTick);
    }

    /** A contents card's background and border, the border lit when hovered. */
    private void renderContentsFace(GuiGraphics graphics, Hotspot card, int index, boolean hovered) {
        int x = card.x();
        int y = card.y();
        int right = x + card.width();
        int bottom = y + card.height();

        // The card face is filled first, then four 1-pixel edges are drawn over it.
        graphics.m_280509_(x, y, right, bottom, 0xFF121A1D);
        int edge = hovered ? COLOR_HEADING : COLOR_RULE;
        graphics.m_280509_(x, y, right, y + 1, edge);
        graphics.m_280509_(x, bottom - 1, right, bottom, edge);
        graphics.m_280509_(x, y, x + 1, bottom, edge);
        graphics.m_280509_(right - 1, y, right, bottom, edge);
    }

    /** A contents card's accent bar, chapter number, title and entry count. */
    private void renderContentsCard(GuiGraphics graphics, Hotspot card, int index, boolean hovered) {
        int x = card.x();
        int y = card.y();
        int right = x + card.width();
        int bottom = y + card.height();
        // Accent colours repeat every three cards.
        int accent = switch (index % 3) {
            case 0 -> 0xFF72D2D7;
            case 1 -> 0xFFB0D978;
            default -> 0xFFB78A43;
        };
        graphics.m_280509_(x + 5, y + 5, x + 7, bottom - 5, accent);
        // Chapter numbers use two digits and start at one, so index 0 prints "01".
        String number = String.format("%02d", index + 1);
        graphics.m_280056_(f_96547_, number, x + 11, y + (card.height() - 8) / 2,
                hovered ? COLOR_HEADING : COLOR_FAINT, false);
        int labelX = x + 31;
        int countWidth = f_96547_.m_92895_(Integer.toString(book.get(index).entries().size()));
        // The title may only reach 10 pixels short of the entry count at the right end.
        int labelRight = right - countWidth - 10;
        Component label = card.label();
        // A title too wide for that space is cut to 8 pixels less than the gap, and an ellipsis
        // fills the rest.
        if (f_96547_.m_92852_(label) > labelRight - labelX) {
            label = Component.m_237113_(f_96547_.m_92854_(label,
                    Math.max(0, labelRight - labelX - 8)).getString() + "\u2026");
        }
        graphics.m_280614_(f_96547_, label, labelX, y + (card.height() - 8) / 2,
                hovered ? COLOR_HEADING : COLOR_TEXT, false);
        // The count is drawn 5 pixels inside the card's right edge.
        graphics.m_280056_(f_96547_, Integer.toString(book.get(index).entries().size()),
                right - countWidth - 5, y + (card.height() - 8) / 2, COLOR_LINK, false);
    }

    private Component heading() {
        return switch (view) {
            case CONTENTS -> this.f_96539_;
            case CATEGORY -> category().title();
            case ENTRY -> entry().title();
        };
    }

    private void renderEntry(GuiGraphics graphics, float partialTick) {
        int half = plateHalf();
        if (plate != null && half > 0) {
            // The figure is centred in the left column, its top 2 pixels below contentTop.
            int cx = left + MARGIN + half;
            int cy = contentTop() + half + 2;
            plate.render(graphics, f_96547_, cx, cy, half, ticks + partialTick);

            Component caption = entry().figureCaption();
            if (caption != null) {
                int y = cy + half + 6;
                // The caption wraps to the figure's width plus 4 pixels and starts 6 pixels below
                // the figure.
                for (FormattedCharSequence line : f_96547_.m_92923_(caption, half * 2 + 4)) {
                    graphics.m_280649_(f_96547_, line, left + MARGIN, y, COLOR_FAINT, false);
                    y += LINE_HEIGHT;
                }
            }
        }

        int perPage = linesPerPage();
        int first = entryPage * perPage;
        int y = contentTop();
        for (int i = first; i < Math.min(lines.size(), first + perPage); i++) {
            graphics.m_280649_(f_96547_, lines.get(i), textLeft(), y, COLOR_TEXT, false);
            y += LINE_HEIGHT;
        }
    }

    private void renderFooterNote(GuiGraphics graphics) {
        Component note;
        // Contents shows a hint here instead of a page count, even when its narrow list has
        // several pages.
        if (view == View.CONTENTS) {
            note = Component.m_237115_("screen.inkwright.notation.hint")
                    .m_130940_(ChatFormatting.DARK_GRAY);
            graphics.m_280653_(f_96547_, note, left + panelWidth / 2, footerY() + 2,
                    COLOR_FAINT);
            return;
        }
        int page = view == View.ENTRY ? entryPage : listPage;
        int pages = view == View.ENTRY ? entryPages() : listPages();
        if (pages <= 1) {
            return;
        }
        // The page number is shown counting from one.
        note = Component.m_237110_("screen.inkwright.notation.page", page + 1, pages);
        graphics.m_280653_(f_96547_, note, left + panelWidth / 2, footerY() + 2,
                COLOR_TEXT);
    }

    private int listPages() {
        // Recomputed from the counts the same way layoutList computes its page total, so the
        // footer note matches the pager.
        int count = view == View.CATEGORY ? category().entries().size() : book.size();
        return Math.max(1, ceilDiv(count, rowsPerPage()));
    }
}
