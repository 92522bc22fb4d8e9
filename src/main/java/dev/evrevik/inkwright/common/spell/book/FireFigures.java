/*
 * Builds the fire spells with their glyph strokes when the class initializes, then install binds
 * each spell to an effect object and gives the reading formatter the numbers its text shows. Each
 * effect acts at once on blocks or entities around a point, along the caster's flattened aim, or
 * on touched targets, and most of them send the caster a short message or count. Banked Fire, Cold
 * Forge and Kiln add a Standing entry to HELD, and Slow Match, Backdraught and Tempering add a
 * Waiting entry to WAITING. The server tick handler beats the standing entries and lands the
 * waiting ones when they are due. Both lists are static and shared by every level, so each entry
 * carries its dimension key and absolute times from the level's m_46467_.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Hands;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseFireBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.server.ServerLifecycleHooks;

/** The fire figures: their strokes, their effects, and the standing and delayed beats some of
 *  them leave behind. Standing beats are re-run every 20 ticks until they expire; delayed beats
 *  fire once when their time comes. Both lists are wiped when the server stops. */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class FireFigures {

    /**
     * Tint ints, one per figure, passed unchanged to the Sfx and Outline calls made by that
     * figure's effect and beats; no other code in this class reads them.
     */
    private static final int BANKED_RED = -4963286;
    private static final int DRAW_WHITE = -726312;
    private static final int QUENCH_BLUE = -9459512;
    private static final int ASH_GREY = -5199198;
    private static final int FORGE_ORANGE = -2066392;
    private static final int CINDER_AMBER = -2060224;
    private static final int MATCH_OCHRE = -3631024;
    private static final int PROOF_BLACK = -12962256;
    private static final int BELLOWS_TAN = -4153232;
    private static final int SMOULDER_DULL = -7583192;
    private static final int CHAR_BLACK = -13751770;
    private static final int BACKDRAUGHT_ROSE = -2594224;
    private static final int COLD_BLUE = -10711872;
    private static final int FIREWALK_GOLD = -999328;
    private static final int KILN_BRICK = -5744584;
    private static final int FLASHOVER_WHITE = -3888;
    private static final int EMBER_STRIPE = -1548256;
    private static final int SMOKE_SLATE = -9541018;
    private static final int TEMPER_VIOLET = -6784832;
    private static final int WILDFIRE_GREEN = -4669368;

    /**
     * No instances are made; everything here is static, and the Spell fields below are built when
     * the class initializes.
     */
    private FireFigures() {}

    // --- the figures -------------------------------------------------------------------------------

    /** A standing bank of warmth that thaws the frozen blocks around it for a while. */
    public static final Spell BANKED_FIRE = ModSpells.register("banked_fire",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(Stroke.polyline(-0.86f, 0.62f, 0.86f, 0.62f),
            Stroke.arc(0f, 0.62f, 0.30f, 180f, 180f),
            Stroke.arc(0f, 0.62f, 0.52f, 180f, 180f),
            Stroke.arc(0f, 0.62f, 0.74f, 180f, 180f),
            Stroke.polyline(-0.60f, 0.18f, -0.60f, -0.06f),
            Stroke.polyline(-0.30f, 0.06f, -0.30f, -0.24f),
            Stroke.polyline(0f, -0.02f, 0f, -0.36f),
            Stroke.polyline(0.30f, 0.06f, 0.30f, -0.24f),
            Stroke.polyline(0.60f, 0.18f, 0.60f, -0.06f),
            Stroke.polyline(-0.44f, -0.44f, -0.44f, -0.66f),
            Stroke.polyline(0f, -0.56f, 0f, -0.82f),
            Stroke.polyline(0.44f, -0.44f, 0.44f, -0.66f)));

    /** Draws air along the caster's aim and flares every fire it passes. */
    public static final Spell DRAW = ModSpells.register("draw",
        ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_AMPLIFY),
        List.of(Stroke.polyline(-0.9f, -0.78f, -0.2f, -0.12f),
            Stroke.polyline(-0.9f, 0.78f, -0.2f, 0.12f),
            Stroke.polyline(-0.2f, -0.12f, 0.44f, -0.12f),
            Stroke.polyline(-0.2f, 0.12f, 0.44f, 0.12f),
            Stroke.polyline(-0.72f, -0.5f, -0.34f, -0.5f),
            Stroke.polyline(-0.72f, -0.24f, -0.4f, -0.24f),
            Stroke.polyline(-0.72f, 0f, -0.44f, 0f),
            Stroke.polyline(-0.72f, 0.24f, -0.4f, 0.24f),
            Stroke.polyline(-0.72f, 0.5f, -0.34f, 0.5f),
            Stroke.polyline(0.44f, -0.34f, 0.44f, 0.34f),
            Stroke.polyline(0.66f, -0.22f, 0.66f, 0.22f),
            Stroke.polyline(0.44f, 0f, 0.9f, 0f),
            Stroke.polyline(0.78f, -0.12f, 0.78f, 0.12f)));

    /** Puts out the touched and leaves them resistant to fire for a while. */
    public static final Spell QUENCH = ModSpells.register("quench",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(),
        List.of(Stroke.arc(0f, -0.46f, 0.24f, 0f, 300f),
            Stroke.polyline(-0.74f, 0.24f, 0.74f, 0.24f),
            Stroke.arc(-0.50f, 0.52f, 0.20f, 200f, 200f),
            Stroke.arc(-0.16f, 0.62f, 0.20f, 200f, 200f),
            Stroke.arc(0.18f, 0.62f, 0.20f, 200f, 200f),
            Stroke.arc(0.52f, 0.52f, 0.20f, 200f, 200f)));

    /** Douses every fire block and every burning body in reach. */
    public static final Spell ASHFALL = ModSpells.register("ashfall",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_QUIET),
        List.of(Stroke.polyline(-0.9f, 0.8f, 0.9f, 0.8f),
            Stroke.polyline(-0.66f, -0.86f, -0.54f, -0.62f),
            Stroke.polyline(-0.22f, -0.9f, -0.1f, -0.66f),
            Stroke.polyline(0.24f, -0.84f, 0.36f, -0.6f),
            Stroke.polyline(0.64f, -0.88f, 0.76f, -0.64f),
            Stroke.polyline(-0.78f, -0.34f, -0.66f, -0.1f),
            Stroke.polyline(-0.34f, -0.4f, -0.22f, -0.16f),
            Stroke.polyline(0.12f, -0.32f, 0.24f, -0.08f),
            Stroke.polyline(0.56f, -0.38f, 0.68f, -0.14f),
            Stroke.polyline(-0.50f, 0.18f, -0.38f, 0.42f),
            Stroke.polyline(0.06f, 0.14f, 0.18f, 0.38f),
            Stroke.polyline(-0.62f, 0.80f, -0.38f, 0.80f),
            Stroke.polyline(-0.10f, 0.80f, 0.14f, 0.80f),
            Stroke.polyline(0.42f, 0.80f, 0.66f, 0.80f)));

    /** Mends some of the wear on the item in the caster's main hand. */
    public static final Spell FORGE_HAND = ModSpells.register("forge_hand",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_AMPLIFY),
        List.of(Stroke.polyline(-0.56f, 0.86f, -0.56f, 0.30f),
            Stroke.polyline(-0.56f, 0.30f, 0.44f, 0.30f),
            Stroke.polyline(0.44f, 0.30f, 0.44f, 0.86f),
            Stroke.polyline(-0.36f, 0.30f, -0.36f, -0.02f),
            Stroke.polyline(-0.10f, 0.30f, -0.10f, -0.10f),
            Stroke.polyline(0.16f, 0.30f, 0.16f, -0.06f),
            Stroke.polyline(0.40f, 0.30f, 0.40f, 0.02f),
            Stroke.polyline(-0.70f, 0.16f, -0.50f, -0.04f),
            Stroke.polyline(-0.86f, -0.34f, 0.86f, -0.34f),
            Stroke.polyline(-0.86f, -0.52f, 0.86f, -0.52f),
            Stroke.polyline(-0.62f, -0.66f, -0.50f, -0.86f),
            Stroke.polyline(-0.30f, -0.66f, -0.18f, -0.86f),
            Stroke.polyline(0.02f, -0.66f, 0.14f, -0.86f),
            Stroke.polyline(0.34f, -0.66f, 0.46f, -0.86f),
            Stroke.polyline(0.62f, -0.66f, 0.74f, -0.86f)));

    /** Scatters a ring of embers around the point of impact. */
    public static final Spell CINDER = ModSpells.register("cinder",
        ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_SPLIT),
        List.of(Stroke.circle(0f, -0.34f, 0.12f),
            Stroke.polyline(0f, -0.34f, -0.78f, -0.60f),
            Stroke.polyline(0f, -0.34f, -0.56f, -0.14f),
            Stroke.polyline(0f, -0.34f, -0.30f, 0.14f),
            Stroke.polyline(0f, -0.34f, 0.02f, 0.22f),
            Stroke.polyline(0f, -0.34f, 0.34f, 0.10f),
            Stroke.polyline(0f, -0.34f, 0.60f, -0.18f),
            Stroke.polyline(0f, -0.34f, 0.80f, -0.56f),
            Stroke.polyline(0f, -0.34f, 0.16f, -0.86f),
            Stroke.polyline(-0.60f, 0.62f, -0.40f, 0.62f),
            Stroke.polyline(-0.08f, 0.70f, 0.12f, 0.70f),
            Stroke.polyline(0.44f, 0.60f, 0.64f, 0.60f)));

    /** Lays a match that catches a moment later and sets the burnable ground around it alight. */
    public static final Spell SLOW_MATCH = ModSpells.register("slow_match",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_DELAY),
        List.of(Stroke.polyline(-0.86f, -0.70f, 0.50f, -0.70f),
            Stroke.polyline(0.50f, -0.70f, 0.50f, -0.32f),
            Stroke.polyline(0.50f, -0.32f, -0.62f, -0.32f),
            Stroke.polyline(-0.62f, -0.32f, -0.62f, 0.06f),
            Stroke.polyline(-0.62f, 0.06f, 0.62f, 0.06f),
            Stroke.polyline(0.62f, 0.06f, 0.62f, 0.44f),
            Stroke.polyline(0.62f, 0.44f, -0.50f, 0.44f),
            Stroke.polyline(-0.50f, 0.44f, -0.50f, 0.80f),
            Stroke.polyline(-0.86f, -0.86f, -0.86f, -0.54f),
            Stroke.polyline(-1.00f, -0.70f, -0.70f, -0.70f),
            Stroke.polyline(-0.98f, -0.82f, -0.74f, -0.58f),
            Stroke.polyline(-0.98f, -0.58f, -0.74f, -0.82f),
            Stroke.polyline(-0.20f, -0.78f, -0.20f, -0.62f),
            Stroke.polyline(0.14f, -0.40f, 0.14f, -0.24f),
            Stroke.polyline(-0.20f, -0.02f, -0.20f, 0.14f),
            Stroke.polyline(0.20f, 0.36f, 0.20f, 0.52f)));

    /** Long fire resistance on everyone touched. */
    public static final Spell FIREPROOF = ModSpells.register("fireproof",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(Stroke.polyline(-0.34f, -0.72f, 0.34f, -0.72f),
            Stroke.polyline(-0.34f, -0.72f, -0.34f, 0.20f),
            Stroke.polyline(0.34f, -0.72f, 0.34f, 0.20f),
            Stroke.polyline(-0.34f, 0.20f, 0f, 0.66f),
            Stroke.polyline(0.34f, 0.20f, 0f, 0.66f),
            Stroke.arc(-0.62f, -0.50f, 0.24f, 250f, 180f),
            Stroke.arc(-0.68f, -0.14f, 0.24f, 250f, 180f),
            Stroke.arc(-0.68f, 0.22f, 0.24f, 250f, 180f),
            Stroke.arc(-0.58f, 0.56f, 0.24f, 250f, 180f),
            Stroke.arc(0.62f, -0.50f, 0.24f, 110f, -180f),
            Stroke.arc(0.68f, -0.14f, 0.24f, 110f, -180f),
            Stroke.arc(0.68f, 0.22f, 0.24f, 110f, -180f),
            Stroke.arc(0.58f, 0.56f, 0.24f, 110f, -180f)));

    /** Blows on every furnace-like block in reach. */
    public static final Spell BELLOWS = ModSpells.register("bellows",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(),
        List.of(Stroke.polyline(-0.80f, 0f, 0.24f, -0.52f),
            Stroke.polyline(-0.80f, 0f, 0.24f, 0.52f),
            Stroke.polyline(0.24f, -0.52f, 0.24f, 0.52f),
            Stroke.polyline(-0.52f, -0.14f, -0.52f, 0.14f),
            Stroke.polyline(-0.30f, -0.25f, -0.30f, 0.25f),
            Stroke.polyline(-0.08f, -0.36f, -0.08f, 0.36f),
            Stroke.polyline(0.14f, -0.47f, 0.14f, 0.47f),
            Stroke.polyline(0.24f, -0.14f, 0.56f, -0.14f),
            Stroke.polyline(0.24f, 0.14f, 0.56f, 0.14f),
            Stroke.polyline(0.62f, -0.30f, 0.94f, -0.42f),
            Stroke.polyline(0.62f, 0f, 0.98f, 0f),
            Stroke.polyline(0.62f, 0.30f, 0.94f, 0.42f)));

    /** Ages every open flame in reach to its last stage. */
    public static final Spell SMOULDER = ModSpells.register("smoulder",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_QUIET),
        List.of(Stroke.polyline(-0.86f, -0.10f, 0.86f, -0.10f),
            Stroke.polyline(-0.72f, 0.62f, -0.72f, -0.10f),
            Stroke.polyline(-0.54f, 0.62f, -0.54f, -0.10f),
            Stroke.polyline(-0.36f, 0.62f, -0.36f, -0.10f),
            Stroke.polyline(-0.18f, 0.62f, -0.18f, -0.10f),
            Stroke.polyline(0f, 0.62f, 0f, -0.10f),
            Stroke.polyline(0.18f, 0.62f, 0.18f, -0.10f),
            Stroke.polyline(0.36f, 0.62f, 0.36f, -0.10f),
            Stroke.polyline(0.54f, 0.62f, 0.54f, -0.10f),
            Stroke.polyline(0.72f, 0.62f, 0.72f, -0.10f),
            Stroke.polyline(-0.90f, 0.62f, 0.90f, 0.62f),
            Stroke.polyline(-0.90f, -0.34f, -0.90f, 0.78f),
            Stroke.polyline(0.90f, -0.34f, 0.90f, 0.78f),
            Stroke.polyline(-0.30f, -0.62f, 0.30f, -0.62f)));

    /** Chars the logs along the caster's aim into charcoal. */
    public static final Spell THE_CHAR = ModSpells.register("the_char",
        ModGlyphs.BEARING_RAY, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_QUIET),
        List.of(Stroke.polyline(-0.94f, 0f, 0.94f, 0f),
            Stroke.polyline(0.06f, -0.72f, 0.06f, 0.72f),
            Stroke.circle(-0.74f, -0.40f, 0.14f),
            Stroke.circle(-0.46f, -0.40f, 0.14f),
            Stroke.circle(-0.18f, -0.40f, 0.14f),
            Stroke.circle(-0.74f, 0.40f, 0.14f),
            Stroke.circle(-0.46f, 0.40f, 0.14f),
            Stroke.circle(-0.18f, 0.40f, 0.14f),
            Stroke.polyline(0.30f, -0.54f, 0.30f, -0.26f),
            Stroke.polyline(0.58f, -0.54f, 0.58f, -0.26f),
            Stroke.polyline(0.86f, -0.54f, 0.86f, -0.26f),
            Stroke.polyline(0.30f, 0.26f, 0.30f, 0.54f),
            Stroke.polyline(0.58f, 0.26f, 0.58f, 0.54f)));

    /** Pulls everything in reach inward, then throws it out again burning a moment later. */
    public static final Spell BACKDRAUGHT = ModSpells.register("backdraught",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_DELAY),
        List.of(Stroke.circle(0f, 0f, 0.10f),
            Stroke.polyline(-0.92f, 0f, -0.34f, 0f),
            Stroke.polyline(-0.66f, -0.66f, -0.24f, -0.24f),
            Stroke.polyline(0f, -0.92f, 0f, -0.34f),
            Stroke.polyline(0.66f, -0.66f, 0.24f, -0.24f),
            Stroke.polyline(0.92f, 0f, 0.34f, 0f),
            Stroke.polyline(0.66f, 0.66f, 0.24f, 0.24f),
            Stroke.polyline(0f, 0.92f, 0f, 0.34f),
            Stroke.polyline(-0.66f, 0.66f, -0.24f, 0.24f),
            Stroke.arc(0f, 0f, 0.54f, 10f, 62f),
            Stroke.arc(0f, 0f, 0.54f, 100f, 62f),
            Stroke.arc(0f, 0f, 0.54f, 190f, 62f),
            Stroke.arc(0f, 0f, 0.54f, 280f, 62f),
            Stroke.arc(0f, 0f, 0.80f, 55f, 62f),
            Stroke.arc(0f, 0f, 0.80f, 145f, 62f),
            Stroke.arc(0f, 0f, 0.80f, 235f, 62f),
            Stroke.arc(0f, 0f, 0.80f, 325f, 62f)));

    /** A standing shop that slowly wears the damage off items lying in it. */
    public static final Spell COLD_FORGE = ModSpells.register("cold_forge",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_AMPLIFY),
        List.of(Stroke.polyline(-0.66f, -0.10f, 0.50f, -0.10f),
            Stroke.polyline(-0.66f, -0.10f, -0.66f, 0.10f),
            Stroke.polyline(0.50f, -0.10f, 0.50f, 0.10f),
            Stroke.polyline(0.50f, 0f, 0.86f, 0.06f),
            Stroke.polyline(-0.66f, 0.10f, 0.50f, 0.10f),
            Stroke.polyline(-0.40f, 0.10f, -0.30f, 0.44f),
            Stroke.polyline(0.24f, 0.10f, 0.14f, 0.44f),
            Stroke.polyline(-0.30f, 0.44f, 0.14f, 0.44f),
            Stroke.polyline(-0.52f, 0.44f, 0.36f, 0.44f),
            Stroke.polyline(-0.90f, 0.72f, 0.90f, 0.72f),
            Stroke.polyline(-0.56f, -0.24f, -0.56f, -0.58f),
            Stroke.polyline(-0.56f, -0.42f, -0.72f, -0.54f),
            Stroke.polyline(-0.56f, -0.42f, -0.40f, -0.54f),
            Stroke.polyline(-0.08f, -0.24f, -0.08f, -0.66f),
            Stroke.polyline(-0.08f, -0.46f, -0.26f, -0.60f),
            Stroke.polyline(-0.08f, -0.46f, 0.10f, -0.60f)));

    /** Fire resistance on the caster alone. */
    public static final Spell FIREWALK = ModSpells.register("firewalk",
        ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(Stroke.circle(0f, -0.62f, 0.16f),
            Stroke.polyline(0f, -0.46f, 0f, 0.18f),
            Stroke.polyline(-0.28f, -0.20f, 0.28f, -0.20f),
            Stroke.polyline(0f, 0.18f, -0.22f, 0.62f),
            Stroke.polyline(0f, 0.18f, 0.22f, 0.62f),
            Stroke.arc(-0.62f, 0.34f, 0.20f, 240f, 200f),
            Stroke.arc(-0.50f, -0.06f, 0.20f, 240f, 200f),
            Stroke.arc(-0.56f, -0.48f, 0.20f, 240f, 200f),
            Stroke.arc(0.62f, 0.34f, 0.20f, 120f, -200f),
            Stroke.arc(0.50f, -0.06f, 0.20f, 120f, -200f),
            Stroke.arc(0.56f, -0.48f, 0.20f, 120f, -200f),
            Stroke.polyline(-0.44f, 0.80f, 0.44f, 0.80f)));

    /** A standing kiln that fires the bakeable blocks around it. */
    public static final Spell KILN = ModSpells.register("kiln",
        ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(Stroke.arc(0f, 0.44f, 0.82f, 180f, 180f),
            Stroke.polyline(-0.82f, 0.44f, 0.82f, 0.44f),
            Stroke.polyline(-0.90f, 0.44f, -0.90f, 0.72f),
            Stroke.polyline(0.90f, 0.44f, 0.90f, 0.72f),
            Stroke.polyline(-0.90f, 0.72f, 0.90f, 0.72f),
            Stroke.polyline(-0.22f, 0.44f, -0.22f, 0.08f),
            Stroke.polyline(0.22f, 0.44f, 0.22f, 0.08f),
            Stroke.polyline(-0.22f, 0.08f, 0.22f, 0.08f),
            Stroke.circle(-0.40f, -0.06f, 0.20f),
            Stroke.circle(0.40f, -0.06f, 0.20f),
            Stroke.circle(0f, -0.40f, 0.20f),
            Stroke.polyline(-0.62f, 0.22f, -0.50f, 0.06f),
            Stroke.polyline(0.62f, 0.22f, 0.50f, 0.06f),
            Stroke.polyline(-0.66f, -0.30f, -0.54f, -0.46f),
            Stroke.polyline(0.66f, -0.30f, 0.54f, -0.46f),
            Stroke.polyline(-0.24f, -0.70f, -0.12f, -0.86f),
            Stroke.polyline(0f, -0.74f, 0f, -0.92f),
            Stroke.polyline(0.24f, -0.70f, 0.12f, -0.86f)));

    /** Sets all the burnable ground in reach alight at once. */
    public static final Spell FLASHOVER = ModSpells.register("flashover",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_AMPLIFY),
        List.of(Stroke.polyline(-0.86f, -0.62f, -0.66f, -0.82f),
            Stroke.polyline(-0.40f, -0.70f, -0.20f, -0.90f),
            Stroke.polyline(0.10f, -0.60f, 0.30f, -0.80f),
            Stroke.polyline(0.56f, -0.72f, 0.76f, -0.92f),
            Stroke.polyline(-0.74f, -0.20f, -0.54f, -0.40f),
            Stroke.polyline(-0.26f, -0.28f, -0.06f, -0.48f),
            Stroke.polyline(0.24f, -0.16f, 0.44f, -0.36f),
            Stroke.polyline(0.66f, -0.26f, 0.86f, -0.46f),
            Stroke.polyline(-0.80f, 0.24f, -0.60f, 0.04f),
            Stroke.polyline(-0.34f, 0.16f, -0.14f, -0.04f),
            Stroke.polyline(0.16f, 0.28f, 0.36f, 0.08f),
            Stroke.polyline(0.60f, 0.18f, 0.80f, -0.02f),
            Stroke.polyline(-0.50f, 0.56f, -0.30f, 0.36f),
            Stroke.polyline(0.06f, 0.62f, 0.26f, 0.42f),
            Stroke.polyline(-0.92f, 0.86f, 0.92f, 0.86f)));

    /** Lays a line of old fire along the caster's aim. */
    public static final Spell EMBER_LINE = ModSpells.register("ember_line",
        ModGlyphs.BEARING_RAY, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(Stroke.polyline(-0.94f, -0.26f, 0.94f, -0.26f),
            Stroke.polyline(-0.94f, 0.26f, 0.94f, 0.26f),
            Stroke.polyline(-0.80f, -0.10f, -0.80f, 0.10f),
            Stroke.polyline(-0.60f, -0.10f, -0.60f, 0.10f),
            Stroke.polyline(-0.40f, -0.10f, -0.40f, 0.10f),
            Stroke.polyline(-0.20f, -0.10f, -0.20f, 0.10f),
            Stroke.polyline(0.00f, -0.10f, 0.00f, 0.10f),
            Stroke.polyline(0.20f, -0.10f, 0.20f, 0.10f),
            Stroke.polyline(0.40f, -0.10f, 0.40f, 0.10f),
            Stroke.polyline(0.60f, -0.10f, 0.60f, 0.10f),
            Stroke.polyline(0.80f, -0.10f, 0.80f, 0.10f),
            Stroke.polyline(-0.94f, -0.26f, -0.94f, 0.26f),
            Stroke.polyline(0.94f, -0.26f, 0.94f, 0.26f)));

    /** A smoke cloud that blinds everyone in reach but the caster. */
    public static final Spell LOW_SMOKE = ModSpells.register("low_smoke",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(Stroke.polyline(-0.94f, 0.72f, 0.94f, 0.72f),
            Stroke.arc(-0.50f, 0.44f, 0.26f, 180f, 180f),
            Stroke.arc(-0.12f, 0.48f, 0.22f, 180f, 180f),
            Stroke.arc(0.26f, 0.42f, 0.28f, 180f, 180f),
            Stroke.arc(0.66f, 0.50f, 0.20f, 180f, 180f),
            Stroke.arc(-0.66f, 0.14f, 0.24f, 180f, 180f),
            Stroke.arc(-0.20f, 0.10f, 0.28f, 180f, 180f),
            Stroke.arc(0.30f, 0.14f, 0.24f, 180f, 180f),
            Stroke.polyline(-0.94f, 0.58f, -0.78f, 0.58f),
            Stroke.polyline(-0.94f, 0.40f, -0.82f, 0.40f),
            Stroke.polyline(0.94f, 0.58f, 0.78f, 0.58f),
            Stroke.polyline(0.94f, 0.40f, 0.82f, 0.40f),
            Stroke.polyline(-0.60f, -0.30f, -0.40f, -0.30f),
            Stroke.polyline(0.40f, -0.30f, 0.60f, -0.30f)));

    /** After a short wait, fully repairs the items lying close by. */
    public static final Spell TEMPERING = ModSpells.register("tempering",
        ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_DELAY),
        List.of(Stroke.polyline(-0.10f, -0.46f, 0.10f, -0.46f),
            Stroke.polyline(-0.10f, -0.46f, -0.10f, 0.24f),
            Stroke.polyline(0.10f, -0.46f, 0.10f, 0.24f),
            Stroke.polyline(-0.10f, 0.24f, 0f, 0.46f),
            Stroke.polyline(0.10f, 0.24f, 0f, 0.46f),
            Stroke.polyline(0f, -0.46f, 0f, -0.62f),
            Stroke.polyline(0f, -0.86f, 0f, -0.70f),
            Stroke.polyline(0.62f, -0.62f, 0.50f, -0.50f),
            Stroke.polyline(0.86f, 0f, 0.70f, 0f),
            Stroke.polyline(0.62f, 0.62f, 0.50f, 0.50f),
            Stroke.polyline(0f, 0.86f, 0f, 0.70f),
            Stroke.polyline(-0.62f, 0.62f, -0.50f, 0.50f),
            Stroke.polyline(-0.86f, 0f, -0.70f, 0f),
            Stroke.polyline(-0.62f, -0.62f, -0.50f, -0.50f),
            Stroke.arc(-0.74f, 0.30f, 0.22f, 300f, 160f),
            Stroke.arc(0.74f, 0.30f, 0.22f, 80f, -160f)));

    /** Fire that leaps across growing ground in a spaced pattern. */
    public static final Spell WILDFIRE = ModSpells.register("wildfire",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_CHAIN),
        List.of(Stroke.polyline(-0.90f, 0.86f, 0.90f, 0.86f),
            Stroke.arc(-0.76f, 0.60f, 0.24f, 190f, 250f),
            Stroke.arc(-0.40f, 0.66f, 0.20f, 190f, 250f),
            Stroke.arc(-0.02f, 0.58f, 0.26f, 190f, 250f),
            Stroke.arc(0.36f, 0.66f, 0.20f, 190f, 250f),
            Stroke.arc(0.72f, 0.60f, 0.24f, 190f, 250f),
            Stroke.arc(-0.58f, 0.20f, 0.22f, 180f, 180f),
            Stroke.arc(-0.21f, 0.20f, 0.22f, 180f, 180f),
            Stroke.arc(0.17f, 0.20f, 0.22f, 180f, 180f),
            Stroke.arc(0.54f, 0.20f, 0.22f, 180f, 180f),
            Stroke.polyline(-0.76f, 0.30f, -0.76f, 0.42f),
            Stroke.polyline(-0.40f, 0.36f, -0.40f, 0.48f),
            Stroke.polyline(-0.02f, 0.28f, -0.02f, 0.40f),
            Stroke.polyline(0.36f, 0.36f, 0.36f, 0.48f),
            Stroke.polyline(0.72f, 0.30f, 0.72f, 0.42f),
            Stroke.polyline(-0.50f, -0.34f, -0.10f, -0.34f),
            Stroke.polyline(0.10f, -0.34f, 0.50f, -0.34f)));

    // --- install ------------------------------------------------------------------------------------

    public static void install() {
        // Calling this static method initializes the class first, so every Spell field has already
        // been built by ModSpells.register before its effect object is bound to it. Each figure
        // gets its own fresh effect instance. The nested effect classes hold only static constants
        // and no instance fields, so the instances carry behaviour alone.
        SpellEffects.register(BANKED_FIRE, new BankedFire());
        SpellEffects.register(DRAW, new DrawAir());
        SpellEffects.register(QUENCH, new Quench());
        SpellEffects.register(ASHFALL, new Ashfall());
        SpellEffects.register(FORGE_HAND, new ForgeHand());
        SpellEffects.register(CINDER, new Cinder());
        SpellEffects.register(SLOW_MATCH, new SlowMatch());
        SpellEffects.register(FIREPROOF, new Fireproof());
        SpellEffects.register(BELLOWS, new Bellows());
        SpellEffects.register(SMOULDER, new Smoulder());
        SpellEffects.register(THE_CHAR, new Char());
        SpellEffects.register(BACKDRAUGHT, new Backdraught());
        SpellEffects.register(COLD_FORGE, new ColdForge());
        SpellEffects.register(FIREWALK, new Firewalk());
        SpellEffects.register(KILN, new Kiln());
        SpellEffects.register(FLASHOVER, new Flashover());
        SpellEffects.register(EMBER_LINE, new EmberLine());
        SpellEffects.register(LOW_SMOKE, new LowSmoke());
        SpellEffects.register(TEMPERING, new Tempering());
        SpellEffects.register(WILDFIRE, new Wildfire());

        // Each argument array comes from a supplier, so a fresh array is built whenever the
        // formatter asks for one. Tick figures are divided by 20 to give seconds:
        // BankedFire.STANDING is 6000 ticks, so banked_fire gets 6 and 300. Every tick figure
        // passed here is a multiple of 20, so the integer division drops nothing.
        Reading.formatEffect("banked_fire", () -> new Object[]{
            BankedFire.REACH, BankedFire.STANDING / 20 });
        Reading.formatEffect("draw", () -> new Object[]{ DrawAir.REACH });
        // Quench.PROOF is 600 ticks, so the figure handed over is 30.
        Reading.formatEffect("quench", () -> new Object[]{ Quench.PROOF / 20 });
        Reading.formatEffect("ashfall", () -> new Object[]{ Ashfall.REACH });
        Reading.formatEffect("forge_hand", () -> new Object[]{ ForgeHand.MENDS });
        Reading.formatEffect("cinder", () -> new Object[]{ Cinder.EMBERS });
        // Reach first, then the wait in seconds: 5 and 40 / 20 = 2.
        Reading.formatEffect("slow_match", () -> new Object[]{ SlowMatch.REACH, SlowMatch.WAIT / 20 });
        // Fireproof.PROOF is 12000 ticks, handed over as 600.
        Reading.formatEffect("fireproof", () -> new Object[]{ Fireproof.PROOF / 20 });
        Reading.formatEffect("bellows", () -> new Object[]{ Bellows.REACH });
        Reading.formatEffect("smoulder", () -> new Object[]{ Smoulder.REACH });
        Reading.formatEffect("the_char", () -> new Object[]{ Char.REACH });
        // Backdraught hands over its reach, then its wait in seconds: 7 and 2.
        Reading.formatEffect("backdraught", () -> new Object[]{ Backdraught.REACH, Backdraught.WAIT / 20 });
        // Cold forge hands over time first, then reach (240 and 5), the reverse of the order
        // banked_fire uses.
        Reading.formatEffect("cold_forge", () -> new Object[]{ ColdForge.STANDING / 20, ColdForge.REACH });
        Reading.formatEffect("firewalk", () -> new Object[]{ Firewalk.PROOF / 20 });
        // Kiln also puts time before reach: 300 and 3.
        Reading.formatEffect("kiln", () -> new Object[]{ Kiln.STANDING / 20, Kiln.REACH });
        Reading.formatEffect("flashover", () -> new Object[]{ Flashover.REACH });
        Reading.formatEffect("ember_line", () -> new Object[]{ EmberLine.REACH });
        // Low smoke gives reach then blindness length in seconds: 7 and 200 / 20 = 10.
        Reading.formatEffect("low_smoke", () -> new Object[]{ LowSmoke.REACH, LowSmoke.BLIND / 20 });
        Reading.formatEffect("tempering", () -> new Object[]{ Tempering.WAIT / 20 });
        // Wildfire hands over its reach and its spacing LEAP, 9 and 3, and no time at all.
        Reading.formatEffect("wildfire", () -> new Object[]{ Wildfire.REACH, Wildfire.LEAP });
    }

    // --- shared ------------------------------------------------------------------------------------

    private static void say(Player caster, String key) {
        // Only a ServerPlayer receives the message; for any other Player caster the call does
        // nothing.
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key), true);
        }
    }

    /**
     * Works like say, but howMany is passed to the component along with the key, so the count can
     * appear in the message text.
     */
    private static void count(Player caster, String key, int howMany) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    /** Every block position within a sphere of the given reach around the point. */
    private static List<BlockPos> seatsAround(Vec3 at, int reach) {
        // Walks the cube from -reach to reach on every axis and keeps the offsets whose squared
        // length is at most reach squared. For reach 6 that tests 13 * 13 * 13 = 2197 offsets: (4,
        // 4, 2) gives 36 and is kept, while (6, 1, 0) gives 37 and is dropped. Reach 0 returns
        // only the middle position, and a negative reach returns an empty list because the loops
        // never run.
        List<BlockPos> found = new ArrayList<>();
        // The middle is made from the point with m_274446_, and every offset is added to that
        // block position, so the sphere is measured from the block, not from the fractional point.
        BlockPos middle = BlockPos.m_274446_(at);
        for (int x = -reach; x <= reach; x++) {
            for (int y = -reach; y <= reach; y++) {
                for (int z = -reach; z <= reach; z++) {
                    if (x * x + y * y + z * z <= reach * reach) {
                        found.add(middle.m_7918_(x, y, z));
                    }
                }
            }
        }
        return found;
    }

    /** The caster's look flattened onto the ground plane; straight south when looking up or down. */
    private static Vec3 aimOf(Player caster) {
        // Dropping the vertical part keeps later steps level. A look of (0.6, -0.8, 0) becomes
        // (0.6, 0, 0) before m_82541_ is applied, so aiming downward still walks the ray across
        // the ground.
        Vec3 look = caster.m_20154_();
        Vec3 flat = new Vec3(look.f_82479_, 0, look.f_82481_);
        // The tiny threshold on m_82556_ alone decides when the fallback is used; any look with a
        // measurable horizontal part keeps its own heading.
        return flat.m_82556_() < 1.0e-6 ? new Vec3(0, 0, 1) : flat.m_82541_();
    }

    /**
     * Removes the block with m_7471_ only when its block is a BaseFireBlock, and returns whether
     * it did; Ashfall counts one for each true.
     */
    private static boolean douse(ServerLevel level, BlockPos seat) {
        if (level.m_8055_(seat).m_60734_() instanceof BaseFireBlock) {
            level.m_7471_(seat, false);
            return true;
        }
        return false;
    }

    /** An air block standing on a sturdy top face. */
    private static boolean freeForFire(ServerLevel level, BlockPos seat) {
        // Both parts must hold: the seat's own state passes m_60795_, and the block below passes
        // m_60783_ for its UP face. Cinder, matchCatches, Flashover, EmberLine and Wildfire all
        // test this before they place fire.
        return level.m_8055_(seat).m_60795_()
            && level.m_8055_(seat.m_7495_()).m_60783_(level, seat.m_7495_(), Direction.UP);
    }

    // --- static attendance ---------------------------------------------------------------------------

    private record Standing(ResourceKey<Level> dimension, BlockPos at, long until, Kind kind) {
        /**
         * One standing effect: the level key, the anchor block, the last level time at which it
         * still lives, and which beat to run.
         */
        enum Kind { BANKED, COLD_FORGE, KILN }
    }

    /**
     * Private, so all of its uses are in this class: the Banked Fire, Cold Forge and Kiln onPlace
     * methods add to it, holdStanding removes expired or orphaned entries, and forgetAll empties
     * it.
     */
    private static final List<Standing> HELD = new ArrayList<>();

    /**
     * One pending landing: the level key, the exact point, the level time at or after which it
     * runs, and which landing to run.
     */
    private record Waiting(ResourceKey<Level> dimension, Vec3 at, long when, Kind kind) {
        enum Kind { MATCH, BACKDRAUGHT, TEMPER }
    }

    /**
     * Filled by the Slow Match, Backdraught and Tempering onPlace methods, drained one entry at a
     * time by ripenWaiting, and emptied by forgetAll.
     */
    private static final List<Waiting> WAITING = new ArrayList<>();

    /**
     * Sizes of the two lists, readable from outside without handing out the lists themselves.
     */
    public static int standingCount() { return HELD.size(); }

    public static int waitingCount() { return WAITING.size(); }

    /**
     * Before the lists are emptied, each standing entry whose level can still be found is passed
     * to unstand, which clears the keyed visuals of banks and kilns. Waiting entries are dropped
     * without running, so a match, backdraught or tempering still pending at that moment never
     * lands. With no current server, the unstand pass is skipped and only the lists are cleared.
     */
    public static void forgetAll() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server != null) {
            for (Standing one : HELD) {
                ServerLevel level = server.m_129880_(one.dimension());
                if (level != null) {
                    unstand(level, one);
                }
            }
        }
        HELD.clear();
        WAITING.clear();
    }

    /**
     * Both lists are static and outlive any one server, so they are emptied when a server stops;
     * otherwise entries from one world would remain when the next server starts in the same
     * process.
     */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) { forgetAll(); }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Only the END phase does work, so the beats run once per server tick rather than once per
        // phase. The method returns early when both lists are empty. Within a tick, standing beats
        // run before waiting landings.
        if (event.phase != TickEvent.Phase.END || (HELD.isEmpty() && WAITING.isEmpty())) {
            return;
        }
        MinecraftServer server = event.getServer();
        holdStanding(server);
        ripenWaiting(server);
    }

    private static void holdStanding(MinecraftServer server) {
        // An entry is dropped when its level is gone or the level time has passed until. The test
        // is strict, so a bank placed at time 1005 with until 7005 can still beat at 7000 and is
        // removed at 7006. Removal on expiry does not call unstand. Dropping entries through the
        // iterator is what lets the loop remove while it walks the list.
        Iterator<Standing> held = HELD.iterator();
        while (held.hasNext()) {
            Standing one = held.next();
            ServerLevel level = server.m_129880_(one.dimension());
            if (level == null || level.m_46467_() > one.until()) {
                held.remove();
                continue;
            }
            // Beats happen only at level times that are multiples of 20, counted from zero rather
            // than from placement. The bank placed at 1005 beat once in its onPlace and beats next
            // at 1020, 1040 and onward.
            if (level.m_46467_() % 20 != 0) {
                continue;
            }
            // Each kind has its own case; a new kind added to Standing.Kind would do nothing here,
            // and nothing in unstand, until cases are added for it.
            switch (one.kind()) {
                case BANKED -> bank(level, one);
                case COLD_FORGE -> temperShop(level, one.at());
                case KILN -> fire(level, one);
            }
        }
    }

    private static void ripenWaiting(MinecraftServer server) {
        // A missing level drops the entry without running it. Otherwise an entry runs on the first
        // tick whose level time is at least when, so a match laid at 1005 with WAIT 40 lands at or
        // after 1045.
        Iterator<Waiting> waiting = WAITING.iterator();
        while (waiting.hasNext()) {
            Waiting one = waiting.next();
            ServerLevel level = server.m_129880_(one.dimension());
            if (level == null) {
                waiting.remove();
                continue;
            }
            if (level.m_46467_() < one.when()) {
                continue;
            }
            // The entry is removed before its landing runs, so each entry lands at most once.
            waiting.remove();
            switch (one.kind()) {
                case MATCH -> matchCatches(level, one.at());
                case BACKDRAUGHT -> blast(level, one.at());
                case TEMPER -> tempered(level, one.at());
            }
        }
    }

    // --- Banked Fire ---------------------------------------------------------------------------------

    private static final class BankedFire implements SpellEffects.Effect {

        /**
         * Thaw radius in blocks, and lifetime in ticks: 20 * 60 * 5 = 6000, which is five minutes
         * at 20 ticks a second.
         */
        static final int REACH = 6;
        static final int STANDING = 20 * 60 * 5;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The expiry is stored as an absolute level time, now plus 6000, which holdStanding
            // compares against. The first beat runs here right away instead of waiting for the
            // next multiple of 20.
            Standing banked = new Standing(level.m_46472_(), BlockPos.m_274446_(at),
                level.m_46467_() + STANDING, Standing.Kind.BANKED);
            HELD.add(banked);
            bank(level, banked);
            Sfx.haze(level, at.m_82520_(0, 0.6, 0), 2.2, BANKED_RED, 60);
            Sfx.shockwave(level, at, 1.4, BANKED_RED);
            Sfx.smoke(level, at.m_82520_(0, 0.3, 0), 0.8, BANKED_RED, 40);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11784_,
                SoundSource.BLOCKS, 0.7F, 0.6F);
            say(caster, "message.inkwright.banked_fire.banked");
        }
    }

    /** One beat of the bank: thaw the frozen blocks in reach, then renew the standing haze. */
    private static void bank(ServerLevel level, Standing one) {
        // The thaw and its smoke run in an unkeyed Sfx.as scope that closes before the keyed scope
        // for the haze opens, so the two scopes never nest.
        BlockPos middle = one.at();
        try (Sfx.As as = Sfx.as(BANKED_FIRE)) {
        int thawed = 0;
        // The sphere has radius BankedFire.REACH, 6, and is built around the anchor block as
        // stored in the record.
        for (BlockPos seat : seatsAround(Vec3.m_82512_(middle), BankedFire.REACH)) {
            BlockState state = level.m_8055_(seat);
            // Of the three matched blocks, f_50126_ is replaced by the default state of f_49990_
            // and the other two by the default of f_50016_. thawed counts each replacement, and
            // the smoke is shown only when it is above zero.
            if (state.m_60713_(Blocks.f_50125_) || state.m_60713_(Blocks.f_50126_) || state.m_60713_(Blocks.f_50127_)) {
                level.m_46597_(seat,
                    state.m_60713_(Blocks.f_50126_) ? Blocks.f_49990_.m_49966_() : Blocks.f_50016_.m_49966_());
                thawed++;
            }
        }
        if (thawed > 0) {
            Sfx.smoke(level, Vec3.m_82512_(middle), 1.1, BANKED_RED, 30);
        }
        }
        // The standing haze is keyed to this bank and lives until its expiry.
        int key = keyOf(one);
        // standingLife receives the 20-tick beat, the current level time and the expiry, so the
        // haze renewed on each beat is sized from the time the bank has left. keyOf gives the same
        // key on every beat and in unstand, which is how forgetAll reaches this haze.
        int life = Sfx.standingLife(20, level.m_46467_(), one.until());
        try (Sfx.As as = Sfx.as(BANKED_FIRE, key, life)) {
            Sfx.haze(level, Vec3.m_82512_(middle).m_82520_(0, 0.6, 0), 1.8, BANKED_RED, 40);
        }
    }

    // --- Draw ----------------------------------------------------------------------------------------

    private static final class DrawAir implements SpellEffects.Effect {

        /**
         * Length of the ray in one-block steps.
         */
        static final int REACH = 14;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Draw changes no blocks: it finds fires along the flat aim, marks each one with
            // particles, and counts them for the message.
            Vec3 along = aimOf(caster);
            // Steps start one block above the placed point and run at distances 1 to 14 along the
            // aim.
            Vec3 root = at.m_82520_(0, 1.0, 0);
            int fed = 0;
            for (int step = 1; step <= REACH; step++) {
                BlockPos seat = BlockPos.m_274446_(root.m_82549_(along.m_82490_(step)));
                // Each step checks its own block and the blocks directly below and above, so the
                // ray covers a band three blocks tall.
                for (BlockPos near : List.of(seat, seat.m_7495_(), seat.m_7494_())) {
                    // Campfires and open fire both feed on the draw.
                    if (level.m_8055_(near).m_60713_(Blocks.f_50683_)
                        || level.m_8055_(near).m_60734_() instanceof BaseFireBlock) {
                        Sfx.flame(level, Vec3.m_82512_(near), 0.9, DRAW_WHITE, 30);
                        Sfx.burst(level, Vec3.m_82512_(near), 0.6, DRAW_WHITE);
                        fed++;
                    }
                }
            }
            // The arc is drawn across the full REACH whether or not any fire was found.
            Sfx.arc(level, root, root.m_82549_(along.m_82490_(REACH)), DRAW_WHITE);
            Sfx.haze(level, root.m_82549_(along.m_82490_(2.0)), 1.4, DRAW_WHITE, 30);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11936_,
                SoundSource.BLOCKS, 1.0F, 0.5F);
            count(caster, "message.inkwright.draw.fed", fed);
        }
    }

    // --- Quench --------------------------------------------------------------------------------------

    private static final class Quench implements SpellEffects.Effect {

        /**
         * Length in ticks of the effect given to each living target: 600, shown as 30 by install.
         * The outline lasts the same length.
         */
        static final int PROOF = 600;

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            int cooled = 0;
            for (Entity target : targets) {
                // m_6060_ is tested first so that cooled counts only targets that were burning;
                // targets that were not burning still get the effect and the visuals.
                if (target.m_6060_()) {
                    target.m_20095_();
                    cooled++;
                }
                if (target instanceof LivingEntity living) {
                    // MobEffectInstance arguments after the length: amplifier 0, not ambient, no
                    // particles, icon shown.
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19607_, PROOF, 0,
                        false, false, true));
                    Outline.onBody(level, QUENCH, living, Outline.Style.SHEEN, QUENCH_BLUE, PROOF);
                }
                Sfx.burst(level, target.m_20182_().m_82520_(0, 0.6, 0), 0.8, QUENCH_BLUE);
                Sfx.frost(level, target.m_20182_(), 0.9, QUENCH_BLUE);
                Sfx.smoke(level, target.m_20182_().m_82520_(0, 0.9, 0), 1.2, QUENCH_BLUE, 30);
            }
            // The sound plays once at the caster's position, not at each target.
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11937_,
                SoundSource.BLOCKS, 0.9F, 1.4F);
            count(caster, "message.inkwright.quench.cooled", cooled);
        }
    }

    // --- Ashfall -------------------------------------------------------------------------------------

    private static final class Ashfall implements SpellEffects.Effect {

        static final int REACH = 7;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // out counts doused fire blocks and extinguished bodies together. Blocks are searched
            // in a sphere of radius 7, but bodies in the box made from the point and grown by
            // REACH, so a burning body near a corner of that box, about 12 blocks away diagonally,
            // also goes out.
            int out = 0;
            for (BlockPos seat : seatsAround(at, REACH)) {
                if (douse(level, seat)) {
                    out++;
                    Sfx.smoke(level, Vec3.m_82512_(seat), 0.6, ASH_GREY, 40);
                }
            }
            // Every body burning in reach goes out too.
            for (Entity burning : level.m_6443_(Entity.class,
                    new AABB(at, at).m_82400_(REACH), Entity::m_6060_)) {
                // m_6443_ already filters by m_6060_, so every entity returned here is burning
                // when its fire is cleared.
                burning.m_20095_();
                out++;
            }
            // Visual radius of the shockwave: 7 * 0.8 = 5.6.
            Sfx.shockwave(level, at, REACH * 0.8, ASH_GREY);
            Sfx.haze(level, at.m_82520_(0, 0.8, 0), 2.6, ASH_GREY, 60);
            Sfx.smoke(level, at.m_82520_(0, 0.4, 0), 2.0, ASH_GREY, 70);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11937_,
                SoundSource.BLOCKS, 1.0F, 0.6F);
            count(caster, "message.inkwright.ashfall.settled", out);
        }
    }

    // --- Forge Hand ----------------------------------------------------------------------------------

    private static final class ForgeHand implements SpellEffects.Effect {

        /**
         * The most wear points removed in one cast.
         */
        static final int MENDS = 120;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The item is read straight from the caster, so only what is held at the moment of
            // casting is mended.
            ItemStack held = caster.m_21205_();
            int mended = 0;
            // An empty hand, or an item failing m_41768_, leaves mended at 0, and the message
            // still reports 0.
            if (!held.m_41619_() && held.m_41768_()) {
                // The min keeps the damage from going below zero: damage 50 gives mended 50 and a
                // new damage of 0, while damage 300 gives mended 120 and a new damage of 180.
                mended = Math.min(MENDS, held.m_41773_());
                held.m_41721_(held.m_41773_() - mended);
            }
            Vec3 hand = at.m_82520_(0, 1.1, 0);
            Sfx.flame(level, hand, 0.55, FORGE_ORANGE, 30);
            Sfx.burst(level, hand, 0.7, FORGE_ORANGE);
            Sfx.orbit(level, hand, Orbit.Look.HALO, 0.8, FORGE_ORANGE, 40);
            Sfx.smoke(level, hand.m_82520_(0, 0.4, 0), 0.6, FORGE_ORANGE, 30);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11671_,
                SoundSource.PLAYERS, 0.8F, 1.2F);
            count(caster, "message.inkwright.forge_hand.worked", mended);
        }
    }

    // --- Cinder --------------------------------------------------------------------------------------

    private static final class Cinder implements SpellEffects.Effect {

        /**
         * Number of evenly spaced points on the ring.
         */
        static final int EMBERS = 8;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int lit = 0;
            for (int i = 0; i < EMBERS; i++) {
                // Angles step by 2π / 8, which is 45°, and each point sits 2.2 blocks out, so i =
                // 1 lands about (1.56, 0, 1.56) from the centre. Neighbouring points are about
                // 1.68 apart, more than a block's horizontal diagonal of about 1.41, so no two
                // points fall in the same block and lit never counts a block twice.
                double angle = 2.0 * Math.PI * i / EMBERS;
                Vec3 out = at.m_82520_(Math.cos(angle) * 2.2, 0, Math.sin(angle) * 2.2);
                BlockPos seat = BlockPos.m_274446_(out);
                // Fire is set only where freeForFire passes, but a flame particle appears at every
                // ring point, so eight flames can show while lit is lower.
                if (freeForFire(level, seat)) {
                    level.m_46597_(seat, Blocks.f_50083_.m_49966_());
                    lit++;
                }
                Sfx.flame(level, out.m_82520_(0, 0.3, 0), 0.45, CINDER_AMBER, 30);
            }
            Sfx.burst(level, at.m_82520_(0, 0.5, 0), 1.3, CINDER_AMBER);
            Sfx.shockwave(level, at, 2.2, CINDER_AMBER);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11705_,
                SoundSource.PLAYERS, 0.9F, 1.3F);
            count(caster, "message.inkwright.cinder.opened", lit);
        }
    }

    // --- Slow Match ----------------------------------------------------------------------------------

    private static final class SlowMatch implements SpellEffects.Effect {

        /**
         * Catch radius in blocks, and delay in ticks: 40, shown as 2 seconds.
         */
        static final int REACH = 5;
        static final int WAIT = 40;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The match is queued to land 40 ticks from now at the exact placed point; nothing
            // burns during this call.
            WAITING.add(new Waiting(level.m_46472_(), at,
                level.m_46467_() + WAIT, Waiting.Kind.MATCH));
            // The arc points along the aim for REACH blocks, but the catch later fills a sphere
            // around the point, so the arc is a visual cue only.
            Sfx.arc(level, at, at.m_82549_(aimOf(caster).m_82490_(REACH)), MATCH_OCHRE);
            // The flame lasts WAIT ticks, the same as the delay before matchCatches runs.
            Sfx.flame(level, at.m_82520_(0, 0.2, 0), 0.35, MATCH_OCHRE, WAIT);
            Sfx.shockwave(level, at, 0.9, MATCH_OCHRE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144096_,
                SoundSource.BLOCKS, 0.8F, 0.7F);
            say(caster, "message.inkwright.slow_match.laid");
        }
    }

    /** The match catches: every free seat in reach over burnable ground takes fire. */
    private static void matchCatches(ServerLevel level, Vec3 at) {
        // Runs once from ripenWaiting, at or after the queued time, with a radius given here as
        // the literal 5. A seat must pass freeForFire, and the block below it must also pass
        // m_278200_. Waiting records carry no caster, so this landing cannot send anyone a
        // message.
        try (Sfx.As as = Sfx.as(SLOW_MATCH)) {
        int lit = 0;
        for (BlockPos seat : seatsAround(at, 5)) {
            if (freeForFire(level, seat) && level.m_8055_(seat.m_7495_()).m_278200_()) {
                level.m_46597_(seat, Blocks.f_50083_.m_49966_());
                lit++;
            }
        }
        Sfx.flame(level, at.m_82520_(0, 0.3, 0), 1.2, MATCH_OCHRE, 40);
        Sfx.shockwave(level, at, 3.5, MATCH_OCHRE);
        Sfx.burst(level, at, 0.9, MATCH_OCHRE);
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11874_,
            SoundSource.BLOCKS, 0.9F, 1.0F);
        }
    }

    // --- Fireproof -----------------------------------------------------------------------------------

    private static final class Fireproof implements SpellEffects.Effect {

        /**
         * 20 * 60 * 10 = 12000 ticks, ten minutes, shown as 600 by install.
         */
        static final int PROOF = 20 * 60 * 10;

        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            int proofed = 0;
            for (Entity target : targets) {
                // Only living targets get the effect, the outline, their fire cleared and a count;
                // every target, living or not, gets the orbit and the haze.
                if (target instanceof LivingEntity living) {
                    living.m_7292_(new MobEffectInstance(MobEffects.f_19607_,
                        PROOF, 0, false, false, true));
                    Outline.onBody(level, FIREPROOF, living, Outline.Style.SHEEN, PROOF_BLACK, PROOF);
                    living.m_20095_();
                    proofed++;
                }
                Sfx.orbit(level, target.m_20182_().m_82520_(0, 0.9, 0), Orbit.Look.WEAVE,
                    1.0, PROOF_BLACK, 60);
                Sfx.haze(level, target.m_20182_().m_82520_(0, 0.9, 0), 1.1, PROOF_BLACK, 50);
            }
            // The shockwave is centred on the caster, not on the targets.
            Sfx.shockwave(level, caster.m_20182_(), 1.3, PROOF_BLACK);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11679_,
                SoundSource.PLAYERS, 0.8F, 0.9F);
            count(caster, "message.inkwright.fireproof.proofed", proofed);
        }
    }

    // --- Bellows -------------------------------------------------------------------------------------

    private static final class Bellows implements SpellEffects.Effect {

        /**
         * Search radius for the matched blocks.
         */
        static final int REACH = 6;
        static final int FUEL = 20 * 60;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Three block kinds count as furnace-like here. blown counts the matches, and none of
            // their states is changed; each match only receives flame and burst particles.
            int blown = 0;
            for (BlockPos seat : seatsAround(at, REACH)) {
                BlockState state = level.m_8055_(seat);
                if (state.m_60713_(Blocks.f_50094_) || state.m_60713_(Blocks.f_50620_)
                    || state.m_60713_(Blocks.f_50619_)) {
                    Sfx.flame(level, Vec3.m_82512_(seat).m_82520_(0, 0.4, 0), 0.55, BELLOWS_TAN, 30);
                    Sfx.burst(level, Vec3.m_82512_(seat), 0.5, BELLOWS_TAN);
                    blown++;
                }
            }
            // Visual radius of the shockwave: 6 * 0.7 = 4.2.
            Sfx.shockwave(level, at, REACH * 0.7, BELLOWS_TAN);
            Sfx.haze(level, at.m_82520_(0, 0.7, 0), 1.6, BELLOWS_TAN, 40);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11886_,
                SoundSource.BLOCKS, 0.7F, 0.5F);
            count(caster, "message.inkwright.bellows.blown", blown);
        }
    }

    // --- Smoulder ------------------------------------------------------------------------------------

    private static final class Smoulder implements SpellEffects.Effect {

        static final int REACH = 8;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Every open flame in reach is pushed to its last age.
            int held = 0;
            // The sphere has radius 8, the widest block search among these effects except
            // Wildfire's 9.
            for (BlockPos seat : seatsAround(at, REACH)) {
                BlockState state = level.m_8055_(seat);
                // The test is FireBlock, which is narrower than the BaseFireBlock test used by
                // douse and Draw, so fire blocks of other BaseFireBlock kinds are left as they
                // are.
                if (state.m_60734_() instanceof FireBlock) {
                    // Only the f_53408_ property changes, set to 15 through m_61124_ on the
                    // current state, so every other property is kept. The write uses m_7731_ with
                    // flag 2, unlike the two-argument m_46597_ calls elsewhere in this class.
                    level.m_7731_(seat, state.m_61124_(FireBlock.f_53408_, 15), 2);
                    Sfx.flame(level, Vec3.m_82512_(seat), 0.35, SMOULDER_DULL, 40);
                    held++;
                }
            }
            Sfx.shockwave(level, at, REACH * 0.7, SMOULDER_DULL);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11936_,
                SoundSource.BLOCKS, 0.9F, 0.7F);
            count(caster, "message.inkwright.smoulder.held", held);
        }
    }

    // --- The Char ------------------------------------------------------------------------------------

    private static final class Char implements SpellEffects.Effect {

        /**
         * Length of the ray in one-block steps.
         */
        static final int REACH = 12;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Each log along the ray, and the blocks just above and below it, becomes charcoal.
            Vec3 along = aimOf(caster);
            // Points start one block above the placed point, as in Draw, and three blocks are
            // checked at each step.
            int turned = 0;
            for (int step = 1; step <= REACH; step++) {
                Vec3 point = at.m_82520_(0, 1.0, 0).m_82549_(along.m_82490_(step));
                for (BlockPos seat : List.of(BlockPos.m_274446_(point),
                        BlockPos.m_274446_(point).m_7495_(), BlockPos.m_274446_(point).m_7494_())) {
                    // A block in tag f_13106_ is removed with m_7471_, and one f_42414_ item is
                    // dropped at its centre. Because the block is gone, a later step that lands on
                    // the same seat finds nothing to turn, so turned counts distinct blocks.
                    if (level.m_8055_(seat).m_204336_(BlockTags.f_13106_)) {
                        level.m_7471_(seat, false);
                        Block_drop(level, seat, new ItemStack(Items.f_42414_));
                        Sfx.smoke(level, Vec3.m_82512_(seat), 0.5, CHAR_BLACK, 40);
                        turned++;
                    }
                }
            }
            // The arc spans the full REACH at the same height as the search points, whether or not
            // anything was turned.
            Sfx.arc(level, at.m_82520_(0, 1.0, 0), at.m_82520_(0, 1.0, 0).m_82549_(along.m_82490_(REACH)), CHAR_BLACK);
            Sfx.haze(level, at.m_82549_(along.m_82490_(3.0)).m_82520_(0, 1.0, 0), 1.5, CHAR_BLACK, 50);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12630_,
                SoundSource.BLOCKS, 0.8F, 0.6F);
            count(caster, "message.inkwright.the_char.turned", turned);
        }
    }

    /** Drops the stack at the centre of the block with the default pickup delay. */
    private static void Block_drop(ServerLevel level, BlockPos seat, ItemStack stack) {
        // The entity is centred by adding 0.5 to each integer coordinate. The given stack is
        // passed straight into the entity, so each call needs its own new stack, as Char provides.
        ItemEntity dropped = new ItemEntity(level, seat.m_123341_() + 0.5, seat.m_123342_() + 0.5,
            seat.m_123343_() + 0.5, stack);
        dropped.m_32060_();
        // The item enters the world only when m_7967_ adds it; m_32060_ has to be applied before
        // that.
        level.m_7967_(dropped);
    }

    // --- Backdraught ---------------------------------------------------------------------------------

    private static final class Backdraught implements SpellEffects.Effect {

        /**
         * One radius for both the pull and the later blast, and a delay of 40 ticks between them.
         */
        static final int REACH = 7;
        static final int WAIT = 40;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The blast is queued first and the pull then acts at once. blast reads
            // Backdraught.REACH again around the same stored point.
            WAITING.add(new Waiting(level.m_46472_(), at,
                level.m_46467_() + WAIT, Waiting.Kind.BACKDRAUGHT));
            // The pull: everything in reach is drawn toward the centre.
            for (Entity pulled : level.m_45976_(Entity.class, new AABB(at, at).m_82400_(REACH))) {
                // The vector runs from the entity to the centre. The box search takes every entity
                // class, including the caster and dropped items.
                Vec3 inward = at.m_82546_(pulled.m_20182_());
                // A body within 0.01 blocks of the centre (squared length 1.0e-4) has no usable
                // direction and gets no pull.
                if (inward.m_82556_() > 1.0e-4) {
                    // Adds 0.35 toward the centre on top of the current motion, so a body already
                    // moving outward faster than that is slowed but not turned around.
                    pulled.m_20256_(pulled.m_20184_().m_82549_(inward.m_82541_().m_82490_(0.35)));
                    // f_19864_ is set together with every velocity change made here and in blast.
                    pulled.f_19864_ = true;
                }
            }
            Sfx.orbit(level, at.m_82520_(0, 0.6, 0), Orbit.Look.SWELL, 2.4, BACKDRAUGHT_ROSE, WAIT);
            Sfx.haze(level, at.m_82520_(0, 0.8, 0), 2.6, BACKDRAUGHT_ROSE, WAIT);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11886_,
                SoundSource.BLOCKS, 1.0F, 0.4F);
            say(caster, "message.inkwright.backdraught.drawn");
        }
    }

    /** The blast: everything in reach is thrown outward and set alight. */
    private static void blast(ServerLevel level, Vec3 at) {
        // Runs once from ripenWaiting. The box is queried again at landing time, so entities that
        // entered it during the 40-tick wait are thrown as well, and those that left it are
        // spared.
        try (Sfx.As as = Sfx.as(BACKDRAUGHT)) {
        for (Entity thrown : level.m_45976_(Entity.class, new AABB(at, at).m_82400_(Backdraught.REACH))) {
            Vec3 outward = thrown.m_20182_().m_82546_(at);
            // Outward push of 0.9 plus 0.35 upward, added to the current motion; as in the pull, a
            // body at the exact centre gets no push.
            if (outward.m_82556_() > 1.0e-4) {
                thrown.m_20256_(thrown.m_20184_()
                    .m_82549_(outward.m_82541_().m_82490_(0.9)).m_82520_(0, 0.35, 0));
                thrown.f_19864_ = true;
            }
            // Applied to every entity in the box, including a body at the centre that got no push.
            thrown.m_20254_(4);
        }
        Sfx.shockwave(level, at, Backdraught.REACH * 1.1, BACKDRAUGHT_ROSE);
        Sfx.burst(level, at.m_82520_(0, 0.8, 0), 2.2, BACKDRAUGHT_ROSE);
        Sfx.flame(level, at.m_82520_(0, 0.5, 0), 2.0, BACKDRAUGHT_ROSE, 40);
        Sfx.shake(level, at, 0.22F, 18.0, 14);
        level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11913_,
            SoundSource.BLOCKS, 1.0F, 1.1F);
        }
    }

    // --- Cold Forge ----------------------------------------------------------------------------------

    private static final class ColdForge implements SpellEffects.Effect {

        /**
         * Radius 5, and 20 * 60 * 4 = 4800 ticks of standing, shown as 240 seconds.
         */
        static final int REACH = 5;
        static final int STANDING = 20 * 60 * 4;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The first beat runs right away through temperShop with just the anchor block.
            // temperShop lays no keyed haze, so unstand has nothing to clear for this kind.
            HELD.add(new Standing(level.m_46472_(), BlockPos.m_274446_(at),
                level.m_46467_() + STANDING, Standing.Kind.COLD_FORGE));
            temperShop(level, BlockPos.m_274446_(at));
            Sfx.shockwave(level, at, 1.8, COLD_BLUE);
            Sfx.frost(level, at, 1.4, COLD_BLUE);
            Sfx.orbit(level, at.m_82520_(0, 0.5, 0), Orbit.Look.TEETH, 1.6, COLD_BLUE, 60);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11668_,
                SoundSource.BLOCKS, 0.6F, 0.7F);
            say(caster, "message.inkwright.cold_forge.opened");
        }
    }

    /** One beat of the shop: each damageable item lying in reach loses four points of wear. */
    private static void temperShop(ServerLevel level, BlockPos middle) {
        // Runs from onPlace and then on every 20-tick beat from holdStanding while the forge
        // stands. Items are found in the box around the anchor's centre grown by 5.0. An item at
        // damage 10 drops to 6 in one beat, and one at 2 drops to 0 because of the max. At one
        // beat a second, the 4800-tick life gives about 240 beats, so a single item lying there
        // can lose roughly 960 points.
        try (Sfx.As as = Sfx.as(COLD_FORGE)) {
        Vec3 at = Vec3.m_82512_(middle);
        for (ItemEntity lying : level.m_45976_(ItemEntity.class, new AABB(at, at).m_82400_(5.0))) {
            ItemStack stack = lying.m_32055_();
            if (stack.m_41768_()) {
                stack.m_41721_(Math.max(0, stack.m_41773_() - 4));
                Sfx.frost(level, lying.m_20182_(), 0.4, COLD_BLUE);
            }
        }
        // The orbit shows on every beat, even when no item was in reach.
        Sfx.orbit(level, at.m_82520_(0, 0.4, 0), Orbit.Look.TEETH, 1.3, COLD_BLUE, 30);
        }
    }

    // --- Firewalk ------------------------------------------------------------------------------------

    private static final class Firewalk implements SpellEffects.Effect {

        /**
         * 600 ticks, shown as 30 seconds, the same length as Quench but on the caster alone.
         */
        static final int PROOF = 600;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only a ServerPlayer caster gets the effect, the outline and its fire cleared; the
            // burst and the sound play for any caster.
            if (caster instanceof ServerPlayer wright) {
                wright.m_7292_(new MobEffectInstance(MobEffects.f_19607_,
                    PROOF, 0, false, false, true));
                Outline.onBody(level, FIREWALK, wright, Outline.Style.FLAME, FIREWALK_GOLD, PROOF);
                wright.m_20095_();
            }
            Sfx.burst(level, Hands.of(caster), 0.6, FIREWALK_GOLD);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11701_,
                SoundSource.PLAYERS, 0.7F, 1.4F);
            say(caster, "message.inkwright.firewalk.walked");
        }
    }

    // --- Kiln ----------------------------------------------------------------------------------------

    private static final class Kiln implements SpellEffects.Effect {

        /**
         * Bake radius 3, and 20 * 60 * 5 = 6000 ticks of standing, the same life as a bank.
         */
        static final int REACH = 3;
        static final int STANDING = 20 * 60 * 5;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // As with a bank, the expiry is absolute and the first beat runs right away through
            // fire with the new record, so the first haze gets the same key every later beat will
            // use.
            Standing kiln = new Standing(level.m_46472_(), BlockPos.m_274446_(at),
                level.m_46467_() + STANDING, Standing.Kind.KILN);
            HELD.add(kiln);
            fire(level, kiln);
            Sfx.orbit(level, at.m_82520_(0, 0.8, 0), Orbit.Look.SWELL, 2.2, KILN_BRICK, 80);
            Sfx.shockwave(level, at, 2.0, KILN_BRICK);
            Sfx.haze(level, at.m_82520_(0, 1.0, 0), 2.2, KILN_BRICK, 70);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11907_,
                SoundSource.BLOCKS, 1.0F, 0.8F);
            say(caster, "message.inkwright.kiln.standing");
        }
    }

    /** One beat of the kiln: bake each fireable block in reach, then renew the standing haze. */
    private static void fire(ServerLevel level, Standing one) {
        BlockPos middle = one.at();
        // Three replacements, each from one block to another block's default state; a block
        // matches at most one branch, so fired counts each changed block once.
        try (Sfx.As as = Sfx.as(KILN)) {
        Vec3 at = Vec3.m_82512_(middle);
        int fired = 0;
        // The sphere has radius Kiln.REACH, 3, and is built around the anchor block's position.
        for (BlockPos seat : seatsAround(at, Kiln.REACH)) {
            BlockState state = level.m_8055_(seat);
            if (state.m_60713_(Blocks.f_50129_)) {
                level.m_46597_(seat, Blocks.f_50352_.m_49966_());
                fired++;
            } else if (state.m_60713_(Blocks.f_49992_)) {
                level.m_46597_(seat, Blocks.f_50058_.m_49966_());
                fired++;
            } else if (state.m_60713_(Blocks.f_50652_)) {
                level.m_46597_(seat, Blocks.f_50069_.m_49966_());
                fired++;
            }
            if (fired > 0 && fired % 4 == 0) {
                Sfx.flame(level, Vec3.m_82512_(seat), 0.35, KILN_BRICK, 20);
            }
        }
        // The burst shows only on beats that changed at least one block.
        if (fired > 0) {
            Sfx.burst(level, at.m_82520_(0, 0.6, 0), 0.9, KILN_BRICK);
        }
        }
        // The standing haze is keyed to this kiln and lives until its expiry.
        int key = keyOf(one);
        // Same haze lifetime rule as bank: standingLife gets the beat length, now and the expiry,
        // and keyOf ties the haze to this kiln so unstand can reach it.
        int life = Sfx.standingLife(20, level.m_46467_(), one.until());
        try (Sfx.As as = Sfx.as(KILN, key, life)) {
            Sfx.haze(level, Vec3.m_82512_(middle).m_82520_(0, 1.0, 0), 1.8, KILN_BRICK, 40);
        }
    }

    private static int keyOf(Standing one) {
        // Built from all four record fields, so standings that differ in any field pass different
        // inputs to standingKey. bank, fire and unstand all derive the key here, which keeps the
        // key a beat lays equal to the key unstand clears.
        return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.kind());
    }

    private static void unstand(ServerLevel level, Standing one) {
        Vec3 at = Vec3.m_82512_(one.at());
        // The radii 6.0 and 3.0 equal BankedFire.REACH and Kiln.REACH. COLD_FORGE has no keyed
        // visuals, so its case is empty.
        switch (one.kind()) {
            case BANKED -> Sfx.unstand(level, at, BANKED_FIRE, keyOf(one), 6.0);
            case KILN -> Sfx.unstand(level, at, KILN, keyOf(one), 3.0);
            case COLD_FORGE -> { }
        }
    }

    // --- Flashover -----------------------------------------------------------------------------------

    private static final class Flashover implements SpellEffects.Effect {

        /**
         * Sphere radius for the ignition.
         */
        static final int REACH = 6;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Same seat test as matchCatches (freeForFire plus m_278200_ below), but with radius
            // 6, applied at once, and with the count sent to the caster.
            int caught = 0;
            for (BlockPos seat : seatsAround(at, REACH)) {
                if (freeForFire(level, seat) && level.m_8055_(seat.m_7495_()).m_278200_()) {
                    level.m_46597_(seat, Blocks.f_50083_.m_49966_());
                    caught++;
                }
            }
            // The burst radius 5.4 is fixed, while the shockwave follows REACH: 6 * 1.1 = 6.6.
            Sfx.burst(level, at.m_82520_(0, 0.6, 0), 5.4, FLASHOVER_WHITE);
            Sfx.shockwave(level, at, REACH * 1.1, FLASHOVER_WHITE);
            Sfx.flame(level, at.m_82520_(0, 0.5, 0), 2.4, FLASHOVER_WHITE, 30);
            Sfx.shake(level, at, 0.16F, 14.0, 10);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11874_,
                SoundSource.BLOCKS, 1.0F, 0.6F);
            count(caster, "message.inkwright.flashover.caught", caught);
        }
    }

    // --- Ember Line ----------------------------------------------------------------------------------

    private static final class EmberLine implements SpellEffects.Effect {

        /**
         * Ray length in steps, and 20 * 6 = 120 ticks for which the keyed trace stays shown.
         */
        static final int REACH = 12;
        static final int SHOWN = 20 * 6;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Steps start at the placed point itself, not one block up as in Draw and Char, so the
            // fire is laid at the point's own height along the aim.
            Vec3 along = aimOf(caster);
            int laid = 0;
            for (int step = 1; step <= REACH; step++) {
                BlockPos seat = BlockPos.m_274446_(at.m_82549_(along.m_82490_(step)));
                if (freeForFire(level, seat)) {
                    // The fire is placed with f_53408_ already at 15, the same value Smoulder
                    // forces on existing fire.
                    level.m_46597_(seat, Blocks.f_50083_.m_49966_()
                        .m_61124_(FireBlock.f_53408_, 15));
                    laid++;
                }
                // A flame shows at every step's seat whether or not fire was laid there.
                Sfx.flame(level, Vec3.m_82512_(seat), 0.4, EMBER_STRIPE, 30);
            }
            // The line's trace stays shown for SHOWN ticks under its own key.
            try (Sfx.As as = Sfx.as(EMBER_LINE, Sfx.standingKey(level.m_46472_(), caster.m_20148_(),
                    at, level.m_46467_()), SHOWN)) {
                // The key passed to this scope comes from the dimension, the caster's m_20148_,
                // the point and the current time, so lines cast by different casters or at
                // different times get different keys; the scope's life is SHOWN.
                Sfx.arc(level, at.m_82520_(0, 0.2, 0), at.m_82549_(along.m_82490_(REACH)).m_82520_(0, 0.2, 0),
                    EMBER_STRIPE);
            }
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11874_,
                SoundSource.BLOCKS, 0.9F, 1.2F);
            count(caster, "message.inkwright.ember_line.laid", laid);
        }
    }

    // --- Low Smoke -----------------------------------------------------------------------------------

    private static final class LowSmoke implements SpellEffects.Effect {

        /**
         * Radius 7, and 20 * 10 = 200 ticks of the effect, shown as 10 seconds.
         */
        static final int REACH = 7;
        static final int BLIND = 20 * 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int blinded = 0;
            // Every living entity in the box except the caster is affected, and the caster is
            // excluded by identity; other players count like any mob.
            for (LivingEntity caught : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                if (caught == caster) {
                    continue;
                }
                // Three-argument MobEffectInstance: length BLIND and amplifier 0, with that
                // constructor's defaults for the rest.
                caught.m_7292_(new MobEffectInstance(MobEffects.f_19610_, BLIND, 0));
                blinded++;
            }
            // Six puffs at 60° steps, each REACH * 0.6 = 4.2 blocks from the centre and 0.2 up;
            // the haze radius is 4.9 and the shockwave 5.6.
            for (int i = 0; i < 6; i++) {
                double angle = 2.0 * Math.PI * i / 6;
                Sfx.smoke(level, at.m_82520_(Math.cos(angle) * REACH * 0.6, 0.2, Math.sin(angle) * REACH * 0.6),
                    1.8, SMOKE_SLATE, 80);
            }
            Sfx.haze(level, at.m_82520_(0, 0.3, 0), REACH * 0.7, SMOKE_SLATE, 90);
            Sfx.shockwave(level, at, REACH * 0.8, SMOKE_SLATE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11937_,
                SoundSource.BLOCKS, 1.0F, 0.5F);
            count(caster, "message.inkwright.low_smoke.blinded", blinded);
        }
    }

    // --- Tempering -----------------------------------------------------------------------------------

    private static final class Tempering implements SpellEffects.Effect {

        /**
         * 20 * 2 = 40 ticks before the repair lands, shown as 2 seconds.
         */
        static final int WAIT = 20 * 2;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The landing is queued at the exact placed point; nothing is repaired during this
            // call.
            WAITING.add(new Waiting(level.m_46472_(), at,
                level.m_46467_() + WAIT, Waiting.Kind.TEMPER));
            Sfx.orbit(level, at.m_82520_(0, 0.7, 0), Orbit.Look.WEAVE, 1.1, TEMPER_VIOLET, 45);
            Sfx.shockwave(level, at, 1.0, TEMPER_VIOLET);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_,
                SoundSource.BLOCKS, 0.8F, 0.8F);
            say(caster, "message.inkwright.tempering.hung");
        }
    }

    /** The tempering lands: every damageable item lying close by is fully repaired. */
    private static void tempered(ServerLevel level, Vec3 at) {
        // Runs once from ripenWaiting. Items are found in the box around the stored point grown by
        // 2.0, which is much tighter than the cold forge's 5.0.
        try (Sfx.As as = Sfx.as(TEMPERING)) {
        int made = 0;
        for (ItemEntity lying : level.m_45976_(ItemEntity.class, new AABB(at, at).m_82400_(2.0))) {
            ItemStack stack = lying.m_32055_();
            if (stack.m_41768_()) {
                // The damage is set straight to 0 in one step, not lowered by a fixed amount as in
                // temperShop.
                stack.m_41721_(0);
                Sfx.burst(level, lying.m_20182_(), 0.7, TEMPER_VIOLET);
                made++;
            }
        }
        Sfx.burst(level, at.m_82520_(0, 0.6, 0), 1.2, TEMPER_VIOLET);
        Sfx.orbit(level, at.m_82520_(0, 0.7, 0), Orbit.Look.WEAVE, 1.4, TEMPER_VIOLET, 30);
        // The sound plays only when at least one item was repaired; the centre burst and orbit
        // play every time.
        if (made > 0) {
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11671_,
                SoundSource.BLOCKS, 0.8F, 1.4F);
        }
        }
    }

    // --- Wildfire ------------------------------------------------------------------------------------

    private static final class Wildfire implements SpellEffects.Effect {

        /**
         * Sphere radius 9, and LEAP sets the spacing of the diagonals that can catch.
         */
        static final int REACH = 9;
        static final int LEAP = 3;

        @Override
        public boolean ownsItsVerb() { return true; }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Fire only takes over growing ground, and only on every LEAP-th diagonal.
            int leapt = 0;
            for (BlockPos seat : seatsAround(at, REACH)) {
                BlockState below = level.m_8055_(seat.m_7495_());
                // The ground counts as growing when it is in tag f_13035_ or is one of the two
                // named blocks.
                boolean growing = below.m_204336_(BlockTags.f_13035_)
                    || below.m_60713_(Blocks.f_50440_)
                    || below.m_60713_(Blocks.f_50335_);
                // (x + z) % 3 == 0 picks every third diagonal. x = 4, z = 5 gives 9 and is lit,
                // while x = 4, z = 6 gives 10 and is skipped. Java's remainder keeps the sign, but
                // a multiple of 3 still gives 0, so x = -1, z = -2 gives -3 % 3 = 0 and is lit
                // too. The pattern depends on world coordinates, so it stays the same wherever the
                // centre lands.
                if (growing && freeForFire(level, seat) && (seat.m_123341_() + seat.m_123343_()) % LEAP == 0) {
                    level.m_46597_(seat, Blocks.f_50083_.m_49966_());
                    Sfx.flame(level, Vec3.m_82512_(seat), 0.4, WILDFIRE_GREEN, 30);
                    leapt++;
                }
            }
            // Visual radius of the shockwave: 9 * 0.9 = 8.1.
            Sfx.shockwave(level, at, REACH * 0.9, WILDFIRE_GREEN);
            Sfx.burst(level, at.m_82520_(0, 0.5, 0), 1.6, WILDFIRE_GREEN);
            Sfx.haze(level, at.m_82520_(0, 0.7, 0), 2.2, WILDFIRE_GREEN, 50);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11705_,
                SoundSource.BLOCKS, 0.9F, 0.7F);
            count(caster, "message.inkwright.wildfire.leapt", leapt);
        }
    }
}
