package dev.evrevik.inkwright.common.aura;

/**
 * Names of the aura visual effects sent through {@code Sfx.vfx}. Every name
 * starts with {@code aura_}.
 */
public final class AuraFx {

    /**
     * Effect names are matched as strings by the receiver of Sfx.vfx. Each value must stay unique,
     * and renaming one changes which effect plays.
     */
    private AuraFx() {}

    // --- Coat ---------------------------------------------------------------
    /** An object coated. */
    public static final String POUR_OBJECT = "aura_pour_object";
    /** The wright coating themself. */
    public static final String POUR_SELF = "aura_pour_self";

    // --- Self ---------------------------------------------------------------
    public static final String BLADE_DRAW = "aura_blade_draw";
    /**
     * Played at the limb's socket position, not at the wright's hand.
     */
    public static final String LIMB_MANIFEST = "aura_limb_manifest";
    public static final String MOUNT = "aura_mount";
    /**
     * AuraBurst passes the literal "aura_burst" rather than this constant. Changing the value here
     * does not change that call.
     */
    public static final String BURST = "aura_burst";
    /**
     * AuraControl plays this once per recalled stick, pointing from the stick toward the wright's
     * eyes.
     */
    public static final String RECALL = "aura_recall";
    public static final String STRIKE = "aura_strike";

    // --- Objects ------------------------------------------------------------
    public static final String SPENT = "aura_spent";
    /** Coated arrow in flight. */
    public static final String ARROW_TRAIL = "aura_arrow_trail";
    /** Coated trident in flight. */
    public static final String TRIDENT_TRAIL = "aura_trident_trail";
    public static final String SHIELD_REBOUND = "aura_shield_rebound";
    public static final String FELL = "aura_fell";
    public static final String VEIN = "aura_vein";

    // --- Armour -------------------------------------------------------------
    public static final String ARMOUR_WHOLE = "aura_armour_whole";
    public static final String ARMOUR_CRACKED = "aura_armour_cracked";
    public static final String ARMOUR_FAILING = "aura_armour_failing";
    public static final String ARMOUR_HIT = "aura_armour_hit";
    public static final String ARMOUR_BREAK = "aura_armour_break";

    // --- Spear and blade ----------------------------------------------------
    public static final String SPEAR_THROW = "aura_spear_throw";
    public static final String SPEAR_HIT = "aura_spear_hit";
    public static final String SPEAR_RETURN = "aura_spear_return";
    /** A slash of the aura blade. */
    public static final String BLADE_SLASH = "aura_blade_slash";

    // --- Coated weapon hits -------------------------------------------------
    /** A coated sword's blow. */
    public static final String COAT_SLASH = "aura_coat_slash";
    /** A coated axe's blow. */
    public static final String COAT_CHOP = "aura_coat_chop";
    /** A coated trident's blow. */
    public static final String COAT_THRUST = "aura_coat_thrust";
    // --- Coat strengths -----------------------------------------------------
    public static final String COAT_FAINT = "aura_coat_faint";
    public static final String COAT_MID = "aura_coat_mid";
    public static final String COAT_FULL = "aura_coat_full";
    public static final String COAT_ROUND_FAINT = "aura_coat_round_faint";
    public static final String COAT_ROUND_MID = "aura_coat_round_mid";
    public static final String COAT_ROUND_FULL = "aura_coat_round_full";
    public static final String SPEAR_FLIGHT = "aura_spear_flight";
    public static final String SPEAR_HOMING = "aura_spear_homing";
}
