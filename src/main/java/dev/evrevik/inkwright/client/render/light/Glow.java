package dev.evrevik.inkwright.client.render.light;

import dev.evrevik.inkwright.common.spell.Effek;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.Locale;
import java.util.Set;

/**
 * What a cast does to the dark: how far and how hard it lights, how fast that fades, and how it flickers.
 */
public enum Glow {
    /**
     * Each glow takes flicker, radius, intensity and decay, in that order.
     */
    FLASH(SpellLights.Flicker.NONE, 6.5f, 3.0f, 0.35f),
    FIRE(SpellLights.Flicker.FIRE, 5.0f, 1.8f, 0.0f),
    ARC(SpellLights.Flicker.ARC, 6.5f, 2.3f, 0.25f),
    STEADY(SpellLights.Flicker.PULSE, 5.0f, 1.1f, 0.0f),
    EMBER(SpellLights.Flicker.FIRE, 2.5f, 0.5f, 1.8f),
    SOFT(SpellLights.Flicker.NONE, 4.5f, 1.0f, 0.8f),
    /** Casts no light. */
    NONE(SpellLights.Flicker.NONE, 0.0f, 0.0f, 0.0f);

    public final SpellLights.Flicker flicker;
    public final float radius;
    public final float intensity;
    public final float decay;

    Glow(SpellLights.Flicker flicker, float radius, float intensity, float decay) {
        this.flicker = flicker;
        this.radius = radius;
        this.intensity = intensity;
        this.decay = decay;
    }

    // Effect tokens for each glow.
    private static final Set<String> FLASHES = Set.of(
        "burst", "mburst", "nova", "impact", "strike", "comet", "flare",
        "shockwave", "mring", "ring", "fracture", "mfracture",
        "crack", "geyser", "shards", "shard");
    private static final Set<String> FIRES = Set.of("flame", "magma", "ember", "burn", "kindle");
    private static final Set<String> ARCS = Set.of("arc", "marc", "bolt", "lance", "beam", "spear", "spearbody", "storm");
    private static final Set<String> STEADIES = Set.of(
        "aura", "orb", "orbhalo", "orbpetals", "orbswell", "orbteeth", "orbweave", "circle", "sigil", "runes",
        "ward", "crown", "wisp", "portal", "pillar", "column", "ultimate", "ultimate_column", "beads", "spiral",
        "vortex", "frost", "blade", "serpent");
    private static final Set<String> NONES = Set.of(
        "smoke", "msmoke", "haze", "mhaze", "stain", "mscorch", "scorch",
        "rain", "stone", "dust", "recoil", "flakes", "slash", "crescent",
        "move", "grapple");

    /** The glow for a sound kind. */
    public static Glow ofKind(Sfx.Kind kind) {
        return switch (kind) {
            // Any sound kind not listed here casts no light.
            case BURST, FRACTURE, SHOCKWAVE -> FLASH;
            case FLAME -> FIRE;
            case ARC -> ARC;
            case FROST -> STEADY;
            case SCORCH -> EMBER;
            default -> NONE;
        };
    }

    /**
     * The glow for an effect id: by its whole family first, then by the family's last
     * {@code _}-separated token, and {@link #SOFT} when neither is listed.
     */
    public static Glow ofEffect(String id) {
        // A null id throws here; idOf hands out "" instead of null.
        String low = id.toLowerCase(Locale.ROOT);
        String family = Effek.familyOf(low);
        // Checked on the full lower-cased id before any splitting, so every id starting with this
        // prefix is STEADY whatever its family.
        if (low.startsWith("ultimate_column")) return STEADY;
        String token = family;
        // The token is what follows the last underscore: a family of "fire_mburst" gives "mburst".
        // A family with no underscore is its own token.
        int cut = family.lastIndexOf('_');
        if (cut >= 0) token = family.substring(cut + 1);
        // Figments go by their last token only.
        if (low.startsWith("fig_")) return byToken(token, SOFT);
        // The whole family is tried first so that listed names containing underscores, such as
        // "ultimate_column", match directly.
        Glow byFamily = byToken(family, null);
        return byFamily != null ? byFamily : byToken(token, SOFT);
    }

    private static Glow byToken(String token, Glow fallback) {
        // Sets are tried in this order, and the first one holding the token wins.
        if (FLASHES.contains(token)) return FLASH;
        if (FIRES.contains(token)) return FIRE;
        if (ARCS.contains(token)) return ARC;
        if (STEADIES.contains(token)) return STEADY;
        if (NONES.contains(token)) return NONE;
        return fallback;
    }

    /** How strongly a spell of the given element lights; unlisted elements get 0.8. */
    public static float elementFactor(String element) {
        // A null element throws here, unlike flickerFor, which compares with equals.
        return switch (element) {
            case "fire", "storm" -> 1.0f;
            case "holy" -> 1.15f;
            case "arcane" -> 0.85f;
            case "frost" -> 0.75f;
            case "water", "nature" -> 0.55f;
            case "blood" -> 0.45f;
            case "wind", "stone", "iron" -> 0.25f;
            case "void" -> 0.25f;
            case "shadow" -> 0.0f;
            default -> 0.8f;
        };
    }

    /** The flicker of a glow, adjusted for the spell's element. */
    public static SpellLights.Flicker flickerFor(Glow glow, String element) {
        // Holy always forces no flicker, even on fire or arc glows.
        if ("holy".equals(element)) return SpellLights.Flicker.NONE;
        if ("fire".equals(element) && glow == STEADY) return SpellLights.Flicker.FIRE;
        if ("storm".equals(element) && (glow == STEADY || glow == SOFT)) return SpellLights.Flicker.ARC;
        return glow.flicker;
    }
}
