package dev.evrevik.inkwright.common.mob;

/**
 * A creature definition refused as malformed.
 *
 * <p>It carries where in the definition the fault lies and a reason, so the definition's author
 * can read what to fix.
 */
public final class MobFormatException extends RuntimeException {
    private final String path;

    public MobFormatException(String path, String message) {
        // A null or empty path leaves the message bare. A path "head" puts "head: " before the
        // reason.
        super((path == null || path.isEmpty() ? "" : path + ": ") + message);
        // Null is stored as empty, so path() never returns null.
        this.path = path == null ? "" : path;
    }

    public String path() {
        return path;
    }
}
