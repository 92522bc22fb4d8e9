package dev.evrevik.inkwright.client;

/**
 * Latest {@code isInitiated} value synced from the server.
 * Defaults to {@code true} until the first sync.
 */
public final class ClientInitiation {

    private ClientInitiation() {}

    /**
     * Defaults to true so nothing is gated before the first sync arrives.
     */
    private static boolean initiated = true;

    public static void accept(boolean value) {
        initiated = value;
    }

    /**
     * School value synced from the server. -1 when the player has
     * not been marked yet; otherwise the School ordinal.
     */
    private static int schoolOrdinal = -1;

    public static void acceptSchool(int ordinal) {
        schoolOrdinal = ordinal;
    }

    public static int school() {
        return schoolOrdinal;
    }

    public static boolean isInitiated() {
        return initiated;
    }

    public static void clear() {
        // Restores the pre-sync defaults: initiated and no school.
        initiated = true;
        schoolOrdinal = -1;
    }
}
