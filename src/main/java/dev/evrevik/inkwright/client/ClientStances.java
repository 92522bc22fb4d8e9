package dev.evrevik.inkwright.client;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

/**
 * The stance each entity holds, as last received.
 *
 * Entries expire against the local clock, so a stance that stops being refreshed is dropped.
 */
public final class ClientStances {

    /** A stance not refreshed for this long is dropped. */
    private static final long TIMEOUT_NANOS = 2_000_000_000L;

    /**
     * updated is a System.nanoTime value, meaningful only as a difference.
     */
    public record Stance(int kind, float yaw, float pitch, long updated) {
    }

    private static final Map<Integer, Stance> STANCES = new HashMap<>();

    private ClientStances() {
    }

    public static void accept(int aboutId, int kind, float yaw, float pitch) {
        // Kind 0 means no stance and removes the entry.
        if (kind == 0) {
            STANCES.remove(aboutId);
        } else {
            STANCES.put(aboutId, new Stance(kind, yaw, pitch, System.nanoTime()));
        }
    }

    /** The current stance of an entity by id, or null when it holds none in this client's memory. */
    @Nullable
    public static Stance of(int aboutId) {
        Stance stance = STANCES.get(aboutId);
        if (stance == null) return null;
        // Expiry is checked only on read: 2,000,000,000 ns is 2 s. Entries never read stay until
        // clear.
        if (System.nanoTime() - stance.updated() > TIMEOUT_NANOS) {
            STANCES.remove(aboutId);
            return null;
        }
        return stance;
    }

    public static void clear() {
        STANCES.clear();
    }
}
