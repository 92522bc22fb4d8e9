package dev.evrevik.inkwright.client.vfx;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.config.ModConfig;

/** The client's effect settings: effect detail (FULL, REDUCED or MINIMAL), hit-stop, reduce
 *  flashing, quest markers and the pinned marks, with the limits each detail level sets. */
public final class EffectDetail {
    public enum Level { FULL, REDUCED, MINIMAL }

    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();
    private static final ForgeConfigSpec.EnumValue<Level> LEVEL = BUILDER.comment(
                    "Effect detail: FULL, REDUCED or MINIMAL. For older computers whose frame rate drops while many",
                    "spells are on screen. FULL draws every effect as built (the default). REDUCED keeps the main",
                    "effect of every spell but plays at most 24 effects at once, starts none more than 48 blocks away,",
                    "leaves out the secondary layers (ground stains and scorches, decals, orbit rings round a body)",
                    "and ends lingering loops after 20 seconds. MINIMAL does the same more tightly: 12 at once,",
                    "nothing past 24 blocks, loops end after 8 seconds. The spells themselves work the same at",
                    "every setting; only what is drawn changes.")
            .defineEnum("effectDetail", Level.FULL);
    private static final ForgeConfigSpec.BooleanValue HIT_STOP = BUILDER.comment(
                    "Hit-stop: on a heavy blow the body struck and the effects where it lands hold still for two to",
                    "four ticks and the camera dips a little, so the blow lands harder. Only the picture stops; the",
                    "game goes on. Always off when effectDetail is MINIMAL.")
            .define("hitStop", true);

    private static final ForgeConfigSpec.BooleanValue REDUCE_FLASHING = BUILDER.comment(
                    "Reduce flashing: true or false. For players who find flashing light uncomfortable or who are",
                    "sensitive to it. false (the default) shows every effect as built. true keeps every spell's look",
                    "but takes the flashes out of it: the impact frames never go white, inverted or negative (a soft",
                    "desaturation, a darkened panel and a brief vignette instead) and never flicker between stills,",
                    "the glare figures wash the screen at most about a third of the way toward their light and rise",
                    "slowly, the ultimates' flash across the sky and the lightning in their clouds are faint and slow,",
                    "spell lights rise gently and lightning-like light pulses slowly instead of strobing, the glow",
                    "round effects is softer, and vanilla lightning does not flash the sky. Nothing flashes more than",
                    "about three times a second. The spells themselves work the same either way.")
            .define("reduceFlashing", false);

    private static final ForgeConfigSpec.BooleanValue QUEST_MARKERS = BUILDER.comment(
                    "Quest markers: true or false. true (the default) marks where the college asks you to go next: a",
                    "turning ink diamond over the place (it shows through walls from afar and stays small up close), and",
                    "a small arrow at the edge of the screen with the distance when the place is out of view. Only the",
                    "current step is marked unless you pin others (the Marks list, key U by default). false draws",
                    "none of them; the steps themselves are the same either way.")
            .define("questMarkers", true);

    /** The marks pinned in the Marks list, written by the game. */
    private static final ForgeConfigSpec.ConfigValue<List<? extends String>> PINNED_MARKS =
            BUILDER.comment("The marks pinned in the Marks list besides the current step "
                            + "(written by the game).")
                    .defineListAllowEmpty(List.of("pinnedQuestMarks"), List::of,
                            o -> o instanceof String);

    /**
     * Built after every define above. A value defined after this line would not be part of the
     * spec.
     */
    private static final ForgeConfigSpec SPEC = BUILDER.build();

    private static boolean registered;

    /** The -Dinkwright.effectDetail override, parsed once; a malformed value is ignored. */
    private static final Level FORCED = forced();

    private EffectDetail() {}

    /** Registers the client config; until it is loaded, the getters answer with the defaults. */
    public static void register() {
        // Saved as inkwright-client.toml among the client configs.
        ModLoadingContext.get().registerConfig(ModConfig.Type.CLIENT, SPEC, "inkwright-client.toml");
        registered = true;
    }

    public static Level level() {
        // The property overrides the config, even before the config is loaded.
        if (FORCED != null) return FORCED;
        // Answers FULL until the config is both registered and loaded.
        return registered && SPEC.isLoaded() ? LEVEL.get() : Level.FULL;
    }

    /** The detail level named by {@code -Dinkwright.effectDetail}, or null when it is unset or malformed. */
    private static Level forced() {
        String value = System.getProperty("inkwright.effectDetail", "");
        try {
            // Case is ignored, so "reduced" selects REDUCED.
            return value.isEmpty() ? null : Level.valueOf(value.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException bad) {
            return null;
        }
    }

    /** Whether hit-stop plays. Always off at MINIMAL. {@code -Dinkwright.hitStop=off} turns it off
     *  and any other non-empty value turns it on over the config. */
    public static boolean hitStop() {
        String forced = System.getProperty("inkwright.hitStop", "");
        // The property is read on every call rather than cached. MINIMAL still turns hit-stop off
        // over it.
        if (!forced.isEmpty()) return !"off".equals(forced) && level() != Level.MINIMAL;
        if (level() == Level.MINIMAL) return false;
        // Hit-stop is on by default until the config is loaded.
        return !registered || !SPEC.isLoaded() || HIT_STOP.get();
    }

    /** Whether quest markers are drawn; on while the config is not loaded. */
    public static boolean questMarkers() {
        return !registered || !SPEC.isLoaded() || QUEST_MARKERS.get();
    }

    /** The marks pinned in the Marks list; empty while the config is not loaded. */
    public static List<String> pinnedMarks() {
        if (!registered || !SPEC.isLoaded()) return List.of();
        List<String> out = new ArrayList<>();
        // Only strings are kept, and returning a copy means callers cannot change the config's own
        // list.
        for (Object o : PINNED_MARKS.get()) if (o instanceof String s) out.add(s);
        return out;
    }

    public static void pinnedMarks(List<String> keys) {
        if (!registered || !SPEC.isLoaded()) return; // nowhere to write yet: the pin is lost
        // List.copyOf throws on a null key. The stored list is a copy, so later changes to keys do
        // not reach it.
        PINNED_MARKS.set(List.copyOf(keys));
        PINNED_MARKS.save();
    }

    /** The configured reduce-flashing switch; off while the config is not loaded. */
    public static boolean reduceFlashingSetting() {
        return registered && SPEC.isLoaded() ? REDUCE_FLASHING.get() : false;
    }

    /** Whether effects are drawn at full detail. */
    public static boolean full() {
        return level() == Level.FULL;
    }

    /** The most effects played at once at the current detail level. */
    public static int maxMarks() {
        switch (level()) {
            // FULL still caps at 40 effects at once.
            case FULL:    return 40;
            case REDUCED: return 24;
            case MINIMAL: return 12;
        }
        // Reached only if Level gains a constant that this switch does not list.
        throw new IncompatibleClassChangeError();
    }

    /** The farthest distance, in blocks, at which an effect still starts. Infinite at full detail. */
    public static double range() {
        switch (level()) {
            // Every distance passes at full detail.
            case FULL:    return Double.POSITIVE_INFINITY;
            case REDUCED: return 48.0;
            case MINIMAL: return 24.0;
        }
        throw new IncompatibleClassChangeError();
    }

    /** How many ticks lingering loops run before they end. */
    public static int loopTicks() {
        switch (level()) {
            // Integer.MAX_VALUE: at full detail, loops never end by time.
            case FULL:    return Integer.MAX_VALUE;
            // At 20 ticks a second, 400 ticks is 20 seconds and 160 ticks is 8 seconds, matching
            // the config text.
            case REDUCED: return 20 * 20;
            case MINIMAL: return 8 * 20;
        }
        throw new IncompatibleClassChangeError();
    }

    /** Whether an effect id names a secondary layer, the kind left out below full detail. */
    public static boolean secondary(String id) {
        // These are plain, case-sensitive prefix tests, so any id starting with "orb" counts, not
        // only orbit rings.
        return id.startsWith("orb") || id.startsWith("stain_splash_") || id.startsWith("mscorch_")
                || id.startsWith("impact_");
    }
}
