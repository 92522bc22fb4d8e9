/*
 * Keeps the mod's spell table: each public constant is built by the private spell factory, which
 * turns a name into an id in the "inkwright" namespace, constructs a Spell from bearing, verb,
 * tempers and stroke sigil, and records it in one insertion-ordered map. During class
 * initialization the constant initializers run top to bottom, then the static block calls install
 * or bootstrap on each spell book class and attaches a custom effect to the falling pillar. The
 * public register method writes into the same map, so anything registered during those install
 * calls comes after the built-ins. The byId, all and vocabulary methods all read that map.
 */
package dev.evrevik.inkwright.common.spell;

import dev.evrevik.inkwright.common.forge.HephaestusSpell;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.philosopher.LastEquation;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.book.AfternoonFigures;
import dev.evrevik.inkwright.common.spell.book.BareFigures;
import dev.evrevik.inkwright.common.spell.book.BeastFigures;
import dev.evrevik.inkwright.common.spell.book.BodyFigures;
import dev.evrevik.inkwright.common.spell.book.CataclysmFigures;
import dev.evrevik.inkwright.common.spell.book.CeremonialFigures;
import dev.evrevik.inkwright.common.spell.book.CraftFigures;
import dev.evrevik.inkwright.common.spell.book.CreateFigures;
import dev.evrevik.inkwright.common.spell.book.DeepFigures;
import dev.evrevik.inkwright.common.spell.book.DiggingFigures;
import dev.evrevik.inkwright.common.spell.book.FarWarFigures;
import dev.evrevik.inkwright.common.spell.book.FireFigures;
import dev.evrevik.inkwright.common.spell.book.GrandFigures;
import dev.evrevik.inkwright.common.spell.book.GroundFigures;
import dev.evrevik.inkwright.common.spell.book.HandsFigures;
import dev.evrevik.inkwright.common.spell.book.HouseholdFigures;
import dev.evrevik.inkwright.common.spell.book.HuntFigures;
import dev.evrevik.inkwright.common.spell.book.HusbandryFigures;
import dev.evrevik.inkwright.common.spell.book.LaidFigures;
import dev.evrevik.inkwright.common.spell.book.LarderFigures;
import dev.evrevik.inkwright.common.spell.book.LedgerFigures;
import dev.evrevik.inkwright.common.spell.book.LightFigures;
import dev.evrevik.inkwright.common.spell.book.MasonryFigures;
import dev.evrevik.inkwright.common.spell.book.MushokuFigures;
import dev.evrevik.inkwright.common.spell.book.NearWarFigures;
import dev.evrevik.inkwright.common.spell.book.OrchardFigures;
import dev.evrevik.inkwright.common.spell.book.OrientedFigures;
import dev.evrevik.inkwright.common.spell.book.OtherHands;
import dev.evrevik.inkwright.common.spell.book.OverlordFigures;
import dev.evrevik.inkwright.common.spell.book.PhysicFigures;
import dev.evrevik.inkwright.common.spell.book.PlainFigures;
import dev.evrevik.inkwright.common.spell.book.QuickFigures;
import dev.evrevik.inkwright.common.spell.book.RiteFigures;
import dev.evrevik.inkwright.common.spell.book.RoadFigures;
import dev.evrevik.inkwright.common.spell.book.ScrivenerFigures;
import dev.evrevik.inkwright.common.spell.book.SeeingFigures;
import dev.evrevik.inkwright.common.spell.book.SequenceFigures;
import dev.evrevik.inkwright.common.spell.book.SiegeFigures;
import dev.evrevik.inkwright.common.spell.book.SnareFigures;
import dev.evrevik.inkwright.common.spell.book.TimberFigures;
import dev.evrevik.inkwright.common.spell.book.TracedFigures;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresA;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresB;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresC;
import dev.evrevik.inkwright.common.spell.book.UltimateFiguresD;
import dev.evrevik.inkwright.common.spell.book.UnrepeatableFigures;
import dev.evrevik.inkwright.common.spell.book.WarFigures;
import dev.evrevik.inkwright.common.spell.book.WaterFigures;
import dev.evrevik.inkwright.common.spell.book.WeatherFigures;
import dev.evrevik.inkwright.common.spell.book.WorkingFigures;
import dev.evrevik.inkwright.common.spell.book.WorldFigures;
import dev.evrevik.inkwright.common.spirit.SpiritRituals;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

/**
 * The built-in spells and their sigils, keyed by id in registration order.
 */
public final class ModSpells {

    /**
     * Must stay declared above every spell constant: static initializers run in textual order, so
     * if this field were moved below them, spell() would call put on a still-null map and class
     * initialization would fail with a NullPointerException. A LinkedHashMap keeps the order in
     * which ids were first put, and vocabulary relies on that order.
     */
    private static final Map<ResourceLocation, Spell> BY_ID = new LinkedHashMap<>();

    /**
     * Only the static members are used, so instantiation is blocked.
     */
    private ModSpells() {}

    /**
     * Uses the four-argument overload, so the spell gets an empty temper list; its id becomes
     * inkwright:slice, and it is the first entry in the registration order.
     */
    public static final Spell SLICE = spell("slice", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER, List.of(
            Stroke.polyline(0.62f, -0.72f, -0.55f, 0.74f),
            Stroke.polyline(-0.3f, -0.34f, 0.48f, 0.2f)));

    public static final Spell THRUST = spell("thrust", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER, List.of(
            Stroke.polyline(0.0f, 0.86f, 0.0f, -0.8f),
            Stroke.polyline(-0.34f, -0.3f, 0.0f, -0.84f, 0.34f, -0.3f),
            Stroke.polyline(-0.4f, 0.42f, 0.4f, 0.42f)));

    public static final Spell CLEAVE = spell("cleave", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_SEVER, List.of(
            Stroke.polyline(-0.1f, -0.86f, 0.1f, 0.86f),
            Stroke.polyline(-0.78f, -0.2f, 0.78f, -0.2f),
            Stroke.polyline(-0.62f, 0.52f, -0.2f, 0.16f),
            Stroke.polyline(0.62f, 0.52f, 0.2f, 0.16f)));

    /**
     * Only the third argument differs between the three arcs (0.42, 0.68, 0.94, a step of 0.26
     * each); the start and sweep values 195 and 150 are the same for all three.
     */
    public static final Spell TURNING = spell("turning", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(
            Stroke.arc(0.0f, 0.4f, 0.42f, 195.0f, 150.0f),                 // three nested arcs around a shared centre
            Stroke.arc(0.0f, 0.4f, 0.68f, 195.0f, 150.0f),
            Stroke.arc(0.0f, 0.4f, 0.94f, 195.0f, 150.0f)));

    public static final Spell EMBERBOLT = spell("emberbolt", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_KINDLE, List.of(
            Stroke.polyline(0.0f, 0.85f, 0.0f, -0.78f),
            Stroke.polyline(-0.36f, -0.26f, 0.0f, -0.82f, 0.36f, -0.26f),
            Stroke.polyline(-0.26f, 0.34f, 0.0f, 0.02f, 0.26f, 0.34f),
            Stroke.polyline(-0.26f, 0.74f, 0.0f, 0.42f, 0.26f, 0.74f)));

    /**
     * The circle and all three arcs take the same first two arguments, 0.0 and 0.62, and the
     * closing polyline also uses 0.62 at both ends. The arcs' third argument grows 0.44, 0.74,
     * 1.02.
     */
    public static final Spell SURVEY = spell("survey", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(
            Stroke.circle(0.0f, 0.62f, 0.1f),
            Stroke.arc(0.0f, 0.62f, 0.44f, 200.0f, 140.0f),
            Stroke.arc(0.0f, 0.62f, 0.74f, 200.0f, 140.0f),
            Stroke.arc(0.0f, 0.62f, 1.02f, 200.0f, 140.0f),
            Stroke.polyline(-0.86f, 0.62f, 0.86f, 0.62f)));

    /**
     * Uses the five-argument overload: the first List.of is the temper list, holding just
     * TEMPER_AMPLIFY, and the second is the sigil of two strokes. The first stroke ends at (0.0,
     * -0.75) and the second starts there.
     */
    public static final Spell LIGHT_OF_THE_BLADE = spell("light_of_the_blade", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER, List.of(
            ModGlyphs.TEMPER_AMPLIFY),
            List.of(Stroke.polyline(0.0f, 0.9f, 0.0f, -0.75f),
                    Stroke.polyline(0.0f, -0.75f, 0.38f, -0.95f)));

    public static final Spell RETURNING_STREAM = spell("returning_stream", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(
            Stroke.polyline(-0.55f, -0.9f, -0.2f, -0.45f, -0.55f, 0.0f, -0.2f, 0.45f, -0.55f, 0.9f),
            Stroke.polyline(0.1f, -0.9f, 0.45f, -0.45f, 0.1f, 0.0f, 0.45f, 0.45f, 0.1f, 0.9f),
            Stroke.arc(0.55f, 0.0f, 0.3f, -90.0f, 180.0f)));

    public static final Spell STILL_WATER = spell("still_water", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(
            Stroke.circle(0.0f, 0.0f, 0.8f),
            Stroke.polyline(-0.62f, 0.5f, 0.62f, 0.5f),
            Stroke.circle(0.0f, -0.25f, 0.07f)));

    public static final Spell FEINT = spell("feint", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE, List.of(
            Stroke.polyline(-0.85f, 0.6f, 0.05f, 0.0f),
            Stroke.polyline(0.05f, 0.0f, -0.15f, -0.65f),
            Stroke.polyline(0.05f, 0.0f, 0.8f, -0.55f)));

    public static final Spell BLINDSIDE = spell("blindside", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER, List.of(
            Stroke.polyline(-0.75f, -0.5f, -0.75f, 0.5f),
            Stroke.arc(0.05f, 0.0f, 0.6f, 90.0f, -220.0f),
            Stroke.polyline(-0.33f, -0.46f, -0.6f, -0.2f)));

    /**
     * Another five-argument call. Its one temper is TEMPER_QUIET, and its sigil mixes two
     * polylines with a circle.
     */
    public static final Spell FOULWEATHER = spell("foulweather", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(
            ModGlyphs.TEMPER_QUIET),
            List.of(
            Stroke.polyline(-0.85f, -0.1f, -0.2f, 0.25f),
            Stroke.circle(0.35f, -0.55f, 0.22f),
            Stroke.polyline(0.0f, 0.6f, 0.35f, 0.4f, 0.25f, 0.75f, 0.8f, 0.55f)));

    /**
     * Carries two tempers, amplify then extend. Those two tempers in the same order also appear on
     * WAKING and FALLING_PILLAR.
     */
    public static final Spell HELD_SKY = spell("held_sky", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD, List.of(
            ModGlyphs.TEMPER_AMPLIFY,
            ModGlyphs.TEMPER_EXTEND),
            List.of(
            Stroke.arc(0.0f, 0.15f, 0.85f, 180.0f, 180.0f),
            Stroke.polyline(-0.85f, 0.75f, 0.85f, 0.75f),
            Stroke.polyline(-0.55f, 0.75f, -0.55f, 0.28f),
            Stroke.polyline(0.55f, 0.75f, 0.55f, 0.28f)));

    public static final Spell WAKING = spell("waking", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND, List.of(
            ModGlyphs.TEMPER_AMPLIFY,
            ModGlyphs.TEMPER_EXTEND),
            List.of(
            Stroke.polyline(-0.85f, 0.7f, 0.85f, 0.7f),
            Stroke.polyline(0.0f, 0.7f, 0.0f, -0.1f),
            Stroke.arc(-0.38f, 0.05f, 0.38f, 270.0f, 90.0f),
            Stroke.arc(0.38f, 0.05f, 0.38f, 180.0f, 90.0f),
            Stroke.circle(0.0f, -0.55f, 0.22f)));

    /**
     * With four tempers (amplify, extend, split, chain), this carries more tempers than any other
     * spell declared in this class. Its sigil has six strokes.
     */
    public static final Spell OPEN_COUNTRY = spell("open_country", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL, List.of(
            ModGlyphs.TEMPER_AMPLIFY,
            ModGlyphs.TEMPER_EXTEND,
            ModGlyphs.TEMPER_SPLIT,
            ModGlyphs.TEMPER_CHAIN),
            List.of(
            Stroke.polyline(-0.9f, 0.35f, 0.9f, 0.35f),
            Stroke.circle(0.0f, -0.15f, 0.3f),
            Stroke.circle(0.0f, -0.15f, 0.08f),
            Stroke.polyline(-0.32f, -0.42f, -0.62f, -0.8f),
            Stroke.polyline(0.0f, -0.5f, 0.0f, -0.92f),
            Stroke.polyline(0.32f, -0.42f, 0.62f, -0.8f)));

    /**
     * Four-argument overload, so no tempers. Its polyline ends at 0.34 on the first axis, and the
     * circle sits at 0.56 with radius 0.34.
     */
    public static final Spell HOBBLE = spell("hobble", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_BIND, List.of(
            Stroke.polyline(-0.88f, 0.1f, 0.34f, 0.1f),
            Stroke.circle(0.56f, 0.1f, 0.34f)));

    public static final Spell STEP = spell("step", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MOVE, List.of(
            Stroke.arc(0.0f, 0.55f, 0.8f, 200.0f, 140.0f),
            Stroke.polyline(0.6f, 0.72f, 0.6f, 0.2f)));

    public static final Spell FIELD_DRESSING = spell("field_dressing", ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MEND, List.of(
            Stroke.polyline(-0.62f, -0.62f, 0.62f, 0.62f),
            Stroke.polyline(0.62f, -0.62f, -0.62f, 0.62f),
            Stroke.polyline(-0.86f, 0.86f, 0.86f, 0.86f)));

    public static final Spell STRIKING = spell("striking", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_KINDLE, List.of(
            Stroke.polyline(-0.8f, -0.3f, -0.1f, 0.42f),
            Stroke.polyline(0.8f, -0.3f, 0.1f, 0.42f),
            Stroke.polyline(-0.28f, -0.7f, 0.28f, -0.86f)));

    public static final Spell COBBLING = spell("cobbling", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND, List.of(
            Stroke.polyline(-0.2f, -0.88f, 0.2f, 0.88f),
            Stroke.polyline(-0.7f, 0.02f, 0.7f, -0.02f),
            Stroke.circle(0.0f, 0.0f, 0.52f)));

    public static final Spell SIGHTLINE = spell("sightline", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_REVEAL, List.of(
            Stroke.circle(-0.58f, 0.0f, 0.3f),
            Stroke.polyline(-0.18f, 0.0f, 0.92f, 0.0f)));

    public static final Spell SHIELDWALL = spell("shieldwall", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_WARD, List.of(
            Stroke.polyline(-0.88f, -0.55f, 0.88f, -0.55f),
            Stroke.polyline(-0.45f, -0.5f, -0.7f, 0.8f),
            Stroke.polyline(0.45f, -0.5f, 0.7f, 0.8f)));

    /**
     * SNARE is one of three built-ins, with THRESHOLD and DEADFALL, that use BEARING_SIGIL.
     */
    public static final Spell SNARE = spell("snare", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND, List.of(
            Stroke.circle(0.0f, 0.0f, 0.82f),
            Stroke.arc(0.0f, 0.1f, 0.44f, 20.0f, 300.0f),
            Stroke.polyline(-0.3f, 0.62f, 0.3f, 0.62f),
            Stroke.polyline(0.0f, 0.62f, 0.0f, 0.95f)));

    public static final Spell THRESHOLD = spell("threshold", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_WARD, List.of(
            Stroke.polyline(-0.55f, 0.85f, -0.55f, -0.7f),
            Stroke.polyline(0.55f, 0.85f, 0.55f, -0.7f),
            Stroke.polyline(-0.8f, -0.7f, 0.8f, -0.7f),
            Stroke.polyline(-0.55f, 0.16f, 0.55f, 0.16f)));

    public static final Spell DEADFALL = spell("deadfall", ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_SEVER, List.of(
            Stroke.polyline(-0.75f, -0.85f, 0.75f, -0.85f),
            Stroke.polyline(-0.75f, -0.85f, -0.75f, -0.35f),
            Stroke.polyline(0.75f, -0.85f, 0.75f, -0.35f),
            Stroke.polyline(0.1f, -0.3f, -0.1f, 0.55f),
            Stroke.polyline(-0.85f, 0.88f, 0.85f, 0.88f)));

    public static final Spell WATERMARK = spell("watermark", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_REVEAL, List.of(
            Stroke.circle(0.0f, 0.0f, 0.46f),
            Stroke.polyline(0.36f, -0.36f, 0.82f, -0.82f),
            Stroke.polyline(-0.36f, -0.36f, -0.82f, -0.82f),
            Stroke.polyline(-0.36f, 0.36f, -0.82f, 0.82f),
            Stroke.polyline(0.36f, 0.36f, 0.82f, 0.82f)));

    public static final Spell LIGATURE = spell("ligature", ModGlyphs.BEARING_RAY, ModGlyphs.VERB_BIND, List.of(
            Stroke.circle(-0.55f, 0.0f, 0.3f),
            Stroke.circle(0.55f, 0.0f, 0.3f),
            Stroke.polyline(-0.26f, -0.14f, 0.26f, -0.14f),
            Stroke.polyline(-0.26f, 0.14f, 0.26f, 0.14f)));

    /**
     * Six strokes with no tempers: one long diagonal plus five short polylines, each passing four
     * floats.
     */
    public static final Spell DRY_POINT = spell("dry_point", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_UNMAKE, List.of(
            Stroke.polyline(-0.72f, 0.8f, 0.72f, -0.8f),
            Stroke.polyline(-0.62f, 0.18f, -0.2f, 0.44f),
            Stroke.polyline(-0.34f, -0.14f, 0.08f, 0.12f),
            Stroke.polyline(-0.06f, -0.46f, 0.36f, -0.2f),
            Stroke.polyline(0.22f, -0.78f, 0.64f, -0.52f),
            Stroke.polyline(-0.86f, 0.52f, -0.48f, 0.76f)));

    /**
     * Besides its two tempers, this spell also gets its own SpellEffects entry in the static block
     * below. The block can refer to it because this field is assigned before the block runs.
     */
    public static final Spell FALLING_PILLAR = spell("falling_pillar", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(
            ModGlyphs.TEMPER_AMPLIFY,
            ModGlyphs.TEMPER_EXTEND),
            List.of(
            Stroke.polyline(0.0f, -0.92f, 0.0f, 0.48f),
            Stroke.polyline(-0.34f, -0.72f, -0.34f, 0.30f),
            Stroke.polyline(0.34f, -0.72f, 0.34f, 0.30f),
            Stroke.polyline(-0.86f, 0.62f, 0.86f, 0.62f),
            Stroke.polyline(-0.52f, 0.92f, 0.52f, 0.92f)));

    public static final Spell CLOSING_HAND = spell("closing_hand", ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER, List.of(
            Stroke.circle(0.0f, 0.0f, 0.34f),
            Stroke.arc(0.0f, 0.0f, 0.74f, 40.0f, 130.0f),
            Stroke.arc(0.0f, 0.0f, 0.74f, 220.0f, 130.0f)));

    public static final Spell STONE_SHOT = spell("stone_shot", ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_SEVER, List.of(
            Stroke.circle(0.52f, 0.0f, 0.28f),
            Stroke.polyline(-0.88f, 0.0f, 0.18f, 0.0f),
            Stroke.polyline(-0.88f, -0.34f, -0.88f, 0.34f)));

    /**
     * The one temper here is TEMPER_EXTEND. Two of the six strokes share a source line, and both
     * end at (0.0, -0.34).
     */
    public static final Spell STANDING_COLD = spell("standing_cold", ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(
            ModGlyphs.TEMPER_EXTEND),
            List.of(
            Stroke.polyline(0.0f, -0.90f, 0.0f, 0.90f),
            Stroke.polyline(-0.78f, -0.45f, 0.78f, 0.45f),
            Stroke.polyline(-0.78f, 0.45f, 0.78f, -0.45f),
            Stroke.polyline(-0.22f, -0.62f, 0.0f, -0.34f), Stroke.polyline(0.22f, -0.62f, 0.0f, -0.34f),
            Stroke.circle(0.0f, 0.0f, 0.16f)));

    // The spell books are installed after the built-in spells above have been registered.
    static {
        // Each install call runs while ModSpells is still being initialized. Any of them that
        // reads a ModSpells constant or calls register re-enters this class on the same thread;
        // Java lets that proceed, and the constants are already assigned because they come before
        // this block. The order of these calls fixes the order of whatever they add to the map.
        Figures.install();
        HephaestusSpell.install();
        LastEquation.install();
        // Unlike its neighbours this one is called bootstrap rather than install. It still runs at
        // this fixed point in the sequence, after LastEquation and before OverlordFigures.
        SpiritRituals.bootstrap();
        OverlordFigures.install();
        MushokuFigures.install();
        GrandFigures.install();
        WorkingFigures.install();
        PlainFigures.install();
        BareFigures.install();
        LaidFigures.install();
        MasonryFigures.install();
        DiggingFigures.install();
        DeepFigures.install();
        WaterFigures.install();
        WeatherFigures.install();
        WarFigures.install();
        SiegeFigures.install();
        GroundFigures.install();
        QuickFigures.install();
        HuntFigures.install();
        LedgerFigures.install();
        UnrepeatableFigures.install();
        SequenceFigures.install();
        RiteFigures.install();
        TracedFigures.install();
        OrientedFigures.install();
        BodyFigures.install();
        WorldFigures.install();
        CraftFigures.install();
        CreateFigures.install();
        AfternoonFigures.install();
        HandsFigures.install();
        HusbandryFigures.install();
        OrchardFigures.install();
        LarderFigures.install();
        HouseholdFigures.install();
        TimberFigures.install();
        LightFigures.install();
        FireFigures.install();
        SeeingFigures.install();
        RoadFigures.install();
        BeastFigures.install();
        PhysicFigures.install();
        OtherHands.install();
        ScrivenerFigures.install();
        SnareFigures.install();
        NearWarFigures.install();
        FarWarFigures.install();
        CeremonialFigures.install();
        CataclysmFigures.install();
        UltimateFiguresA.install();
        UltimateFiguresB.install();
        UltimateFiguresC.install();
        UltimateFiguresD.install();
        // Swept comes from this package and is the last book to install, so anything it adds
        // through register follows every other book's entries in the registration order.
        Swept.install();
        // the falling pillar's effect handles its verb itself
        SpellEffects.register(FALLING_PILLAR, new SpellEffects.Effect() {
            // The anonymous Effect overrides only ownsItsVerb. Everything else comes from whatever
            // SpellEffects.Effect itself defines. The registration happens after every install
            // call above has run.
            @Override
            public boolean ownsItsVerb() {
                // Returning true marks this effect as owning FALLING_PILLAR's verb, as the comment
                // above the registration describes.
                return true;
            }
        });
    }

    /**
     * Delegates with List.of(), an empty immutable list, as the tempers, so every spell built
     * through this overload has no tempers.
     */
    private static Spell spell(String name, Object bearing, Object verb, List<Stroke> sigil) {
        return spell(name, bearing, verb, List.of(), sigil);
    }

    /**
     * Shared by both overloads and by register. The name becomes the path of the id, so "slice"
     * yields inkwright:slice. A name that breaks ResourceLocation's path rules makes the
     * constructor throw.
     */
    private static Spell spell(String name, Object bearing, Object verb,
                               List<Object> applyTempers, List<Stroke> sigil) {
        // Every id is built here with the fixed "inkwright" namespace. Callers of register
        // therefore cannot choose a namespace, only the path.
        ResourceLocation id = new ResourceLocation("inkwright", name);
        Spell s = new Spell(id, bearing, verb, applyTempers, sigil);
        // A duplicate id replaces the earlier Spell but keeps the entry's first position, because
        // re-putting a key does not change a LinkedHashMap's order. For example, registering
        // "slice" again would make byId(inkwright:slice) return the new Spell while the SLICE
        // constant still holds the old one, and vocabulary would list the new one where SLICE used
        // to be.
        BY_ID.put(id, s);
        // The same instance goes into the map and back to the caller, which is why each constant
        // and its map entry are one object unless a later duplicate replaces the entry.
        return s;
    }

    /** Registers a spell under the mod's namespace, for spell books defined elsewhere. */
    public static Spell register(String path, Object bearing, Object verb, List<Object> innate, List<Stroke> sigil) {
        // Forwards unchanged to the factory: path is used as the name and innate as the temper
        // list. Calls made after class initialization still add to the map, so all and vocabulary
        // called later will include them.
        return spell(path, bearing, verb, innate, sigil);
    }

    public static Spell byId(ResourceLocation id) {
        // A plain map lookup, so an id that was never registered gives null rather than an error.
        return BY_ID.get(id);
    }

    public static java.util.Map<ResourceLocation, Spell> all() {
        // Map.copyOf takes a snapshot as an unmodifiable map whose iteration order is unspecified.
        // Callers therefore cannot rely on registration order here, and spells registered after
        // the call are not in it. vocabulary is the method that keeps the order.
        return java.util.Map.copyOf(BY_ID);
    }

    /** The full vocabulary as (spell, its sigil), in registration order. */
    public static java.util.Map<Spell, List<Stroke>> vocabulary() {
        // A fresh LinkedHashMap on each call, so a caller may change it without touching BY_ID,
        // and it keeps the order in which the values are added.
        java.util.Map<Spell, List<Stroke>> out = new java.util.LinkedHashMap<>();
        // Walking BY_ID's values keeps registration order, with built-ins first. Because the keys
        // are Spell objects, two spells that compare equal under Spell's equals would collapse
        // into one entry, and the later sigil would replace the earlier one.
        for (Spell spell : BY_ID.values()) out.put(spell, spell.sigil());
        // The returned map pairs each spell with whatever its sigil() accessor returned at the
        // time of the call.
        return out;
    }

}
