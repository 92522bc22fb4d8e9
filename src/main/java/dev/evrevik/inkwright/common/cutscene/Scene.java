package dev.evrevik.inkwright.common.cutscene;

import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * The registry of cutscenes. A {@link #wire} id travels in the packet; {@link #byWire} resolves
 * it, and anything it does not name is {@link #NONE}.
 *
 * @see Cutscenes the server's switchboard
 */
public enum Scene {
    /** Not a scene: what {@link #byWire} answers for an id it does not know. */
    NONE(0, 0, List.of()),

    /**
     * Arguments are ticks, anchors and captions, and caption ticks fall inside the scene, for
     * example 160 to 180 in 196. Wire ids are ordinals, so adding or reordering constants changes
     * them. NONE must stay first to keep id 0.
     */
    SPIRE_ENTER(196, 2, List.of(
            Caption.title("cutscene.inkwright.spire_enter.0", 10, 44),
            new Caption("cutscene.inkwright.spire_enter.1", 58, 104),
            new Caption("cutscene.inkwright.spire_enter.2", 118, 150),
            new Caption("cutscene.inkwright.spire_enter.3", 160, 180))),

    SPIRE_BREACH(140, 4, List.of(
            new Caption("cutscene.inkwright.spire_breach.0", 60, 104))),

    WARDEN_INTRO(200, 4, List.of(
            new Caption("cutscene.inkwright.warden_intro.0", 52, 92),
            Caption.title("cutscene.inkwright.warden_intro.1", 146, 188))),

    WARDEN_FALL(200, 6, List.of(
            new Caption("cutscene.inkwright.warden_fall.0", 116, 146),
            Caption.title("cutscene.inkwright.warden_fall.1", 150, 188)));

    /** The skip hint's translation key, shared by every cutscene. */
    public static final String SKIP_KEY = "cutscene.inkwright.skip";

    /**
     * A caption shown from tick {@code from} to tick {@code to}. {@link Style#TITLE} captions carry
     * a {@link #sub} key; {@link Style#LINE} captions have none.
     */
    public record Caption(String key, int from, int to, Style style, @Nullable String sub) {
        /** A LINE caption. */
        public Caption(String key, int from, int to) {
            this(key, from, to, Style.LINE, null);
        }

        /** A TITLE caption: {@code sub} is {@code key + ".sub"}. */
        public static Caption title(String key, int from, int to) {
            // For example, "cutscene.inkwright.warden_fall.1" gets the sub key
            // "cutscene.inkwright.warden_fall.1.sub".
            return new Caption(key, from, to, Style.TITLE, key + ".sub");
        }

        /** The line under a title; null on LINE captions. */
        public @Nullable String sub() {
            return sub;
        }
    }

    public enum Style {
        LINE, TITLE
    }

    private final int ticks;
    private final int anchors;
    private final List<Caption> captions;

    Scene(int ticks, int anchors, List<Caption> captions) {
        this.ticks = ticks;
        this.anchors = anchors;
        this.captions = captions;
    }

    /** The scene's duration in ticks. */
    public int ticks() {
        return ticks;
    }

    /** The number of camera anchors the scene takes. */
    public int anchors() {
        return anchors;
    }

    public List<Caption> captions() {
        return captions;
    }

    /** The id in the packet — the ordinal. */
    public int wire() {
        return ordinal();
    }

    public static Scene byWire(int wire) {
        // Negative or too large ids resolve to NONE rather than throwing.
        return wire >= 0 && wire < WIRE.length ? WIRE[wire] : NONE;
    }

    /**
     * values() returns a new array on every call, so it is taken once here. It is declared after
     * the constants, which are built first.
     */
    private static final Scene[] WIRE = values();
}
