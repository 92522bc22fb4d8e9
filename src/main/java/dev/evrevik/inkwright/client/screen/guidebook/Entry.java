package dev.evrevik.inkwright.client.screen.guidebook;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;

import net.minecraft.network.chat.Component;

import org.jetbrains.annotations.Nullable;

/** One entry of the notation. The {@linkplain Stroke strokes} of the figure, when present, are
 * drawn above the body; an entry with no figure is prose alone. */
public final class Entry {

    private final Component title;
    private final List<Component> body;
    private final List<Stroke> figure;
    /**
     * Always null for entries made by of; drawn passes its caption through unchecked.
     */
    @Nullable
    private final Component figureCaption;

    private Entry(
            Component title, List<Component> body, List<Stroke> figure, @Nullable Component figureCaption) {
        this.title = title;
        // Both lists are copied, so a null element throws here rather than when the page is drawn.
        this.body = List.copyOf(body);
        this.figure = List.copyOf(figure);
        this.figureCaption = figureCaption;
    }

    /**
     * An entry of prose alone.
     *
     * @param title   the entry's own heading
     * @param body    its lines, in order
     * @return the entry
     */
    public static Entry of(Component title, Component... body) {
        // An entry with no lines is allowed and shows only its title. The figure is empty, so
        // screens can tell prose entries by figure().isEmpty().
        return new Entry(title, List.of(body), List.<Stroke>of(), null);
    }

    /**
     * An entry drawn as well as named — a spell, an amplifier, a proviso or an article.
     *
     * @param title   its heading
     * @param figure  the strokes of its figure
     * @param caption the figure's caption
     * @param body    the prose beneath
     * @return the entry
     */
    public static Entry drawn(Component title, List<Stroke> figure, Component caption, List<Component> body) {
        return new Entry(title, body, figure, caption);
    }

    public Component title() {
        return title;
    }

    public List<Component> body() {
        return body;
    }

    /**
     * Empty for every entry made by of.
     */
    public List<Stroke> figure() {
        return figure;
    }

    @Nullable
    public Component figureCaption() {
        return figureCaption;
    }
}
