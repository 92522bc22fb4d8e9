package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * Client-side store of visible Brush drafts. Each entry is the
 * board contents of one drawer.
 */
public final class ClientDrafts {

    private ClientDrafts() {}

    /**
     * Idle eviction — a draft that stops being refreshed must not
     * haunt the board forever.
     */
    private static final long TIMEOUT_NANOS = 2_000_000_000L;

    /** Seconds for a stroke to fully ink in once the draft appears. */
    public static final float FADE_IN = 0.25f;

    /** Keyed by the drawer's entity id. */
    private static final Map<Integer, Draft> DRAFTS = new HashMap<>();

    /** A drawer's current figure plus when inking began and when it was last updated. */
    public record Draft(List<Stroke> figure, long inked, long updated) {

        /** Ink depth in [0, 1], ramping up over {@link #FADE_IN} seconds after inking began. */
        public float strength(long now) {
            // Zero marks a draft that has never held a stroke, so it shows no ink.
            if (inked == 0L) return 0f;
            // Example: 0.125 s after inking began, t / FADE_IN = 0.5.
            float t = (now - inked) / 1_000_000_000f;
            return Math.min(1f, t / FADE_IN);
        }
    }

    /**
     * When {@code open} is false the drawer's entry is removed;
     * otherwise the drawer's current figure replaces whatever was
     * previously cached.
     */
    public static void accept(int drawerId, java.util.List<Stroke> figure, boolean open) {
        if (!open) {
            DRAFTS.remove(drawerId);
            return;
        }
        long now = System.nanoTime();
        Draft prev = DRAFTS.get(drawerId);
        // The first inking time is kept across refreshes so the fade-in doesn't restart. An empty
        // figure leaves it at 0, so the fade begins with the first stroke.
        long inked = (prev != null && prev.inked() != 0L) ? prev.inked()
                : figure.isEmpty() ? 0L : now;
        // Stored as an unmodifiable copy, so later changes to the caller's list don't reach the
        // board.
        DRAFTS.put(drawerId, new Draft(java.util.List.copyOf(figure), inked, now));
    }

    /** Live drafts; evicts the cold. */
    public static Map<Integer, Draft> active() {
        long now = System.nanoTime();
        // Elapsed time is compared as a nanoTime difference, never as absolute values.
        DRAFTS.entrySet().removeIf(e -> now - e.getValue().updated() > TIMEOUT_NANOS);
        // This is the store itself, so removals through the returned map change the store.
        return DRAFTS;
    }

    /**
     * One drawer's draft; {@code null} if that drawer has no live draft.
     */
    public static @Nullable Draft of(int drawerId) {
        Draft d = DRAFTS.get(drawerId);
        if (d == null) return null;
        // The same idle timeout is applied on a single lookup, evicting the entry as it is found
        // cold.
        if (System.nanoTime() - d.updated() > TIMEOUT_NANOS) {
            DRAFTS.remove(drawerId);
            return null;
        }
        return d;
    }

    public static void clear() {
        DRAFTS.clear();
    }
}
