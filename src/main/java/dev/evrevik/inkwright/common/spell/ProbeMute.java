package dev.evrevik.inkwright.common.spell;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A global, replaceable set of mute tokens for probes and effects, plus an optional trace of the
 * ids asked for.
 *
 * <p>An empty set mutes nothing. {@code efk} mutes every effect; {@code efk=X} mutes the effect
 * {@code X}, and {@code efk=X*} every effect whose id starts with {@code X}.
 */
public final class ProbeMute {

    private ProbeMute() {}

    /**
     * Volatile and replaced whole, so each reader works from one consistent set.
     */
    private static volatile Set<String> tokens = Set.of();

    /** Replaces the mute set. */
    public static void set(Set<String> what) {
        // Taking a copy means later changes to the caller's set have no effect. A null set or a
        // null element throws.
        tokens = Set.copyOf(what);
    }

    /** Whether a probe family token is muted. */
    public static boolean on(String token) {
        Set<String> now = tokens;
        return !now.isEmpty() && now.contains(token);
    }

    /** Whether an effect id is muted. */
    public static boolean muted(String id) {
        Set<String> now = tokens;
        if (now.isEmpty()) return false;
        // The bare token mutes every effect.
        if (now.contains("efk")) return true;
        // "efk=X" names one effect; a trailing "*" makes it a prefix.
        for (String t : now) {
            if (t.startsWith("efk=")) {
                String want = t.substring("efk=".length());
                // For example, "efk=orb*" mutes every id starting with "orb", and "efk=orbhalo"
                // mutes only that id.
                if (want.endsWith("*") ? id.startsWith(want.substring(0, want.length() - 1))
                        : id.equals(want)) return true;
            }
        }
        return false;
    }

    /** Whether asked ids are being recorded. Switching it on clears the previous record. */
    private static volatile boolean tracing;
    /** The step recorded against each newly asked id. */
    public static volatile long step;

    private static final Map<String, Long> ASKED = Collections.synchronizedMap(new LinkedHashMap<>());
    private static final Set<String> SEEN = ConcurrentHashMap.newKeySet();

    public static void trace(boolean on) {
        tracing = on;
        if (on) {
            // Only switching tracing on clears the record; switching it off keeps it readable.
            ASKED.clear();
            SEEN.clear();
        }
    }

    /** Records an id, with the current step, the first time it is asked while tracing. */
    static void asked(String id) {
        // SEEN.add succeeds once per id, even across threads, so each id is recorded with the step
        // current at that moment.
        if (tracing && SEEN.add(id)) ASKED.put(id, step);
    }

    /** The ids asked since the last reset, in first-asked order. */
    public static Map<String, Long> asked() {
        // Copied under the map's own lock, as iterating a synchronized map requires.
        synchronized (ASKED) {
            return new LinkedHashMap<>(ASKED);
        }
    }
}
