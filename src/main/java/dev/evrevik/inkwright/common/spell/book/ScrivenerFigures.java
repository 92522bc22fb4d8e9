/*
 * Defines sixteen spell figures with their stroke shapes and binds each to an effect object
 * through install(). Some effects act at once on items, Weft, mastery or the world; others arm a
 * per-player pocket in HELD that takes() resolves and spends on that player's next cast.
 * spendsInk, fromGround, mayDraw and botched answer the casting code between those points. Figures
 * that stay in the world are kept in STOOD, with DRAFTED and BILLED keyed by their position. The
 * server tick expires pockets and clocks, re-emits standing figures and advances the
 * stroke-by-stroke repeats queued by observed(). All of this state is static and shared, and
 * forgetAll() clears it on server stop.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.item.InkItem;
import dev.evrevik.inkwright.common.item.InscribedDiagramItem;
import dev.evrevik.inkwright.common.item.RulingCordItem;
import dev.evrevik.inkwright.common.registry.MaterialItems;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.registry.ModItems;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.Diagram;
import dev.evrevik.inkwright.common.spell.Hands;
import dev.evrevik.inkwright.common.spell.KnownSpells;
import dev.evrevik.inkwright.common.spell.LastDrawn;
import dev.evrevik.inkwright.common.spell.Mastery;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.SubArts;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import dev.evrevik.inkwright.common.weft.Weft;
import dev.evrevik.inkwright.common.weft.WeftCapability;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The scrivener's figures. Several of them alter a later cast: each writes that state to a server
 * pocket ({@link #HELD}) when its figure is placed, and the next cast consults it. Pockets die at
 * the end of their window and on server stop.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class ScrivenerFigures {

    // Figure pigments.
    private static final int CHEAP_THIN = -4672344, COPY_CREAM = -988976, RULE_BLUE = -9402184;
    private static final int SLOW_BLACK = -13620172, SECOND_PIGMENT = -6533984, WASTE_GREY = -7566192;
    private static final int LEARNER_PALE = -2562836, OVERDRAWN_RUST = -4169672, DRY_BONE = -2041664;
    private static final int TEMPLATE_MINT = -7810896, FORGOTTEN_ASH = -9672592, LONG_UMBER = -9677768;
    private static final int BOTCH_MAROON = -8376252, DRAFT_CHALK = -1512208, COLD_STEEL = -5717808;
    private static final int LEDGER_GREEN = -11760540;

    private ScrivenerFigures() {}

    // ── The figures ──────────────────────────────────────────────────────────

    /** Halve the scored accuracy of the next cast; the next cast spends no ink. */
    public static final Spell CHEAP_LINE = ModSpells.register("cheap_line",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(Stroke.polyline(-0.9f, 0f, -0.6f, 0f), Stroke.polyline(-0.46f, 0f, -0.26f, 0f),
                    Stroke.polyline(-0.1f, 0f, 0.14f, 0f), Stroke.polyline(0.28f, 0f, 0.44f, 0f),
                    Stroke.polyline(0.58f, 0f, 0.9f, 0f),
                    Stroke.polyline(-0.30f, -0.72f, 0.30f, -0.72f),
                    Stroke.polyline(-0.30f, -0.72f, -0.20f, -0.40f),
                    Stroke.polyline(0.30f, -0.72f, 0.20f, -0.40f)));

    /** Copy the inscribed diagram held in the off hand, for Weft. */
    public static final Spell FAIR_COPY = ModSpells.register("fair_copy",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_MEND, List.of(),
            List.of(Stroke.polyline(-0.62f, -0.6f, 0.1f, -0.6f), Stroke.polyline(-0.62f, 0.4f, 0.1f, 0.4f),
                    Stroke.polyline(-0.62f, -0.6f, -0.62f, 0.4f), Stroke.polyline(-0.1f, -0.44f, 0.62f, -0.44f),
                    Stroke.polyline(-0.1f, 0.56f, 0.62f, 0.56f), Stroke.polyline(0.62f, -0.44f, 0.62f, 0.56f),
                    Stroke.polyline(-0.62f, -0.60f, -0.10f, -0.44f), Stroke.polyline(0.10f, 0.40f, 0.62f, 0.56f),
                    Stroke.polyline(-0.36f, -0.10f, -0.10f, -0.02f)));

    /** While held, the next casts are read as the figure the ruling cord reaches for. */
    public static final Spell RULED_PAGE = ModSpells.register("ruled_page",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-0.8f, -0.8f, 0.8f, -0.8f), Stroke.polyline(-0.8f, 0.8f, 0.8f, 0.8f),
                    Stroke.polyline(-0.8f, -0.8f, -0.8f, 0.8f), Stroke.polyline(0.8f, -0.8f, 0.8f, 0.8f),
                    Stroke.polyline(-0.66f, -0.4f, 0.66f, -0.4f), Stroke.polyline(-0.66f, 0f, 0.66f, 0f),
                    Stroke.polyline(-0.66f, 0.4f, 0.66f, 0.4f), Stroke.polyline(-0.4f, -0.4f, -0.4f, 0f),
                    Stroke.polyline(-0.48f, -0.4f, -0.32f, -0.4f), Stroke.polyline(-0.48f, 0f, -0.32f, 0f)));

    /** While held, casts score at least a floor, and each is followed by a working pause. */
    public static final Spell SLOW_HAND = ModSpells.register("slow_hand",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-0.8f, -0.2f, 0.5f, -0.2f), Stroke.polyline(-0.8f, -0.06f, 0.5f, -0.06f),
                    Stroke.polyline(-0.8f, 0.08f, 0.5f, 0.08f), Stroke.polyline(-0.8f, -0.2f, -0.8f, 0.08f),
                    Stroke.polyline(0.5f, -0.2f, 0.5f, 0.08f), Stroke.polyline(-0.70f, 0.46f, -0.70f, 0.72f),
                    Stroke.polyline(-0.42f, 0.46f, -0.42f, 0.72f), Stroke.polyline(-0.14f, 0.46f, -0.14f, 0.72f),
                    Stroke.polyline(0.14f, 0.46f, 0.14f, 0.72f), Stroke.polyline(0.42f, 0.46f, 0.42f, 0.72f)));

    /** Turn a carried ink stack into the next pigment, less two. */
    public static final Spell SECOND_INK = ModSpells.register("second_ink",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_KINDLE, List.of(),
            List.of(Stroke.polyline(-0.44f, -0.30f, -0.34f, 0.56f), Stroke.polyline(0.44f, -0.30f, 0.34f, 0.56f),
                    Stroke.polyline(-0.34f, 0.56f, 0.34f, 0.56f), Stroke.polyline(-0.44f, -0.30f, 0.44f, -0.30f),
                    Stroke.arc(0f, 0.12f, 0.22f, 0f, 300f), Stroke.arc(0f, 0.12f, 0.11f, 180f, 300f),
                    Stroke.polyline(-0.86f, -0.60f, -0.62f, -0.60f), Stroke.polyline(0.62f, -0.60f, 0.86f, -0.60f)));

    /** The next cast is refused and spends no ink. */
    public static final Spell WASTED_DRAW = ModSpells.register("wasted_draw",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(Stroke.polyline(-0.9f, 0.62f, 0.9f, 0.62f), Stroke.arc(0.30f, 0.20f, 0.30f, 0f, 300f),
                    Stroke.arc(0.30f, 0.20f, 0.15f, 90f, 300f), Stroke.polyline(-0.7f, 0.62f, -0.4f, 0.3f),
                    Stroke.polyline(-0.4f, 0.3f, 0.02f, 0.22f), Stroke.polyline(-0.5f, 0.62f, -0.24f, 0.36f),
                    Stroke.polyline(-0.24f, 0.36f, 0.06f, 0.3f), Stroke.polyline(-0.62f, -0.4f, -0.62f, -0.10f)));

    /** Stand a circle that redraws, stroke by stroke, every figure cast near it: a learning aid. */
    public static final Spell LEARNERS_CIRCLE = ModSpells.register("learners_circle",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.arc(0f, 0f, 0.86f, 0f, 40f), Stroke.arc(0f, 0f, 0.86f, 60f, 40f),
                    Stroke.arc(0f, 0f, 0.86f, 120f, 40f), Stroke.arc(0f, 0f, 0.86f, 180f, 40f),
                    Stroke.arc(0f, 0f, 0.86f, 240f, 40f), Stroke.arc(0f, 0f, 0.86f, 300f, 40f),
                    Stroke.polyline(-0.30f, -0.24f, 0.00f, 0.30f), Stroke.polyline(0.00f, 0.30f, 0.30f, -0.24f),
                    Stroke.polyline(-0.30f, -0.24f, 0.30f, -0.24f), Stroke.polyline(-0.16f, 0.00f, 0.16f, 0.00f),
                    Stroke.polyline(-0.62f, 0.62f, -0.44f, 0.44f), Stroke.polyline(-0.44f, 0.62f, -0.62f, 0.44f)));

    /** Amplify the next cast, and draw it from the ground. */
    public static final Spell OVERDRAWN_LINE = ModSpells.register("overdrawn_line",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_QUIET),
            List.of(Stroke.circle(0f, -0.10f, 0.44f), Stroke.arc(0f, -0.10f, 0.66f, 0f, 340f),
                    Stroke.polyline(0f, -0.10f, 0f, -0.54f), Stroke.polyline(-0.22f, -0.32f, 0.22f, -0.32f),
                    Stroke.polyline(0f, 0.56f, 0f, 0.90f), Stroke.polyline(-0.14f, 0.76f, 0f, 0.90f),
                    Stroke.polyline(0.14f, 0.76f, 0f, 0.90f), Stroke.polyline(-0.9f, 0.56f, 0.9f, 0.56f),
                    Stroke.polyline(-0.66f, -0.86f, -0.40f, -0.86f)));

    /** Empty a carried ink stack back into plain pigment. */
    public static final Spell DRY_PEN = ModSpells.register("dry_pen",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_UNMAKE, List.of(),
            List.of(Stroke.polyline(-0.36f, 0.20f, -0.30f, 0.72f), Stroke.polyline(0.36f, 0.20f, 0.30f, 0.72f),
                    Stroke.polyline(-0.30f, 0.72f, 0.30f, 0.72f), Stroke.polyline(-0.22f, 0.14f, -0.30f, -0.50f),
                    Stroke.polyline(0.00f, 0.14f, 0.00f, -0.62f), Stroke.polyline(0.22f, 0.14f, 0.30f, -0.50f),
                    Stroke.polyline(-0.36f, 0.20f, 0.36f, 0.20f)));

    /** Hang the last drawn figure before the caster as a template. */
    public static final Spell PRACTISED_EYE = ModSpells.register("practised_eye",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.arc(0f, -0.56f, 0.44f, 200f, 140f), Stroke.arc(0f, -0.56f, 0.44f, 20f, 140f),
                    Stroke.circle(0f, -0.56f, 0.14f), Stroke.polyline(-0.40f, -0.78f, -0.50f, -0.92f),
                    Stroke.polyline(-0.16f, -0.90f, -0.20f, -0.98f), Stroke.polyline(0.16f, -0.90f, 0.20f, -0.98f),
                    Stroke.polyline(0.40f, -0.78f, 0.50f, -0.92f), Stroke.polyline(0f, -0.34f, 0f, -0.20f),
                    Stroke.polyline(-0.62f, -0.12f, -0.42f, -0.12f), Stroke.polyline(-0.24f, -0.12f, -0.04f, -0.12f),
                    Stroke.polyline(0.14f, -0.12f, 0.34f, -0.12f), Stroke.polyline(0.50f, -0.12f, 0.62f, -0.12f),
                    Stroke.polyline(-0.62f, -0.12f, -0.62f, 0.72f), Stroke.polyline(0.62f, -0.12f, 0.62f, 0.72f),
                    Stroke.polyline(-0.62f, 0.72f, 0.62f, 0.72f), Stroke.polyline(-0.62f, 0.16f, 0.62f, 0.16f),
                    Stroke.polyline(-0.62f, 0.44f, 0.62f, 0.44f), Stroke.polyline(-0.20f, -0.12f, -0.20f, 0.72f),
                    Stroke.polyline(0.20f, -0.12f, 0.20f, 0.72f), Stroke.polyline(-0.40f, 0.58f, -0.02f, 0.24f),
                    Stroke.polyline(-0.02f, 0.24f, 0.36f, 0.58f), Stroke.polyline(-0.40f, 0.58f, 0.36f, 0.58f)));

    /** Forget the last drawn figure; its mastery spreads over the figures that remain. */
    public static final Spell FORGOTTEN_FIGURE = ModSpells.register("forgotten_figure",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_UNMAKE, List.of(),
            List.of(Stroke.polyline(-0.86f, -0.50f, -0.20f, -0.50f), Stroke.polyline(-0.86f, 0.30f, -0.20f, 0.30f),
                    Stroke.polyline(-0.86f, -0.50f, -0.86f, 0.30f), Stroke.polyline(-0.20f, -0.50f, -0.20f, 0.30f),
                    Stroke.polyline(0.10f, -0.10f, 0.44f, -0.44f), Stroke.polyline(0.10f, -0.10f, 0.50f, -0.10f),
                    Stroke.polyline(0.10f, -0.10f, 0.44f, 0.24f), Stroke.polyline(-0.20f, -0.10f, 0.10f, -0.10f),
                    Stroke.polyline(-0.86f, 0.66f, -0.20f, 0.66f)));

    /** The next ten casts spend no ink, at a quarter more waste. */
    public static final Spell LONG_INK = ModSpells.register("long_ink",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-0.40f, -0.66f, -0.34f, 0.62f), Stroke.polyline(0.40f, -0.66f, 0.34f, 0.62f),
                    Stroke.polyline(-0.34f, 0.62f, 0.34f, 0.62f), Stroke.polyline(-0.38f, -0.20f, 0.38f, -0.20f),
                    Stroke.polyline(-0.30f, -0.06f, -0.16f, -0.06f), Stroke.polyline(-0.30f, 0.10f, -0.16f, 0.10f),
                    Stroke.polyline(-0.30f, 0.26f, -0.16f, 0.26f), Stroke.polyline(-0.30f, 0.42f, -0.16f, 0.42f),
                    Stroke.arc(0.72f, 0.10f, 0.20f, 0f, 90f),
                    Stroke.arc(0.72f, 0.10f, 0.20f, 120f, 90f),
                    Stroke.arc(0.72f, 0.10f, 0.20f, 240f, 90f)));

    /** Botch the next cast on purpose. */
    public static final Spell DELIBERATE_BOTCH = ModSpells.register("deliberate_botch",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(Stroke.arc(0f, -0.16f, 0.62f, 20f, 140f), Stroke.arc(0f, -0.16f, 0.62f, 200f, 140f),
                    Stroke.polyline(-0.44f, -0.60f, -0.14f, -0.30f), Stroke.polyline(0.44f, -0.60f, 0.14f, -0.30f),
                    Stroke.polyline(-0.44f, 0.28f, -0.14f, -0.02f), Stroke.polyline(0.44f, 0.28f, 0.14f, -0.02f),
                    Stroke.polyline(0f, 0.56f, 0f, 0.86f), Stroke.polyline(-0.14f, 0.70f, 0f, 0.56f),
                    Stroke.polyline(0.14f, 0.70f, 0f, 0.56f)));

    /** Leave the last drawn figure standing; a later standing draft cast in reach finishes it. */
    public static final Spell STANDING_DRAFT = ModSpells.register("standing_draft",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-0.86f, -0.40f, -0.50f, -0.40f), Stroke.polyline(-0.30f, -0.40f, 0.06f, -0.40f),
                    Stroke.polyline(0.26f, -0.40f, 0.62f, -0.40f), Stroke.polyline(-0.86f, 0.00f, -0.50f, 0.00f),
                    Stroke.polyline(-0.20f, 0.00f, 0.16f, 0.00f), Stroke.polyline(-0.86f, 0.40f, -0.44f, 0.40f),
                    Stroke.polyline(-0.16f, 0.40f, 0.20f, 0.40f), Stroke.polyline(0.40f, 0.40f, 0.62f, 0.40f),
                    Stroke.polyline(-0.86f, -0.40f, -0.86f, 0.40f), Stroke.polyline(0.86f, 0.66f, 0.62f, 0.42f),
                    Stroke.polyline(0.86f, 0.46f, 0.66f, 0.26f), Stroke.polyline(0.62f, 0.42f, 0.66f, 0.26f),
                    Stroke.polyline(-0.94f, -0.80f, 0.94f, -0.80f)));

    /** The next cast wastes a tenth; the one after it, within five minutes, wastes double. */
    public static final Spell COLD_START = ModSpells.register("cold_start",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_KINDLE, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(Stroke.circle(-0.42f, -0.10f, 0.48f), Stroke.circle(-0.42f, -0.10f, 0.30f),
                    Stroke.polyline(-0.42f, -0.58f, -0.42f, -0.40f), Stroke.polyline(-0.42f, 0.20f, -0.42f, 0.38f),
                    Stroke.polyline(-0.90f, -0.10f, -0.72f, -0.10f), Stroke.polyline(0.06f, -0.10f, -0.12f, -0.10f),
                    Stroke.polyline(-0.76f, -0.44f, -0.63f, -0.31f), Stroke.polyline(-0.08f, -0.44f, -0.21f, -0.31f),
                    Stroke.polyline(-0.76f, 0.24f, -0.63f, 0.11f), Stroke.polyline(-0.08f, 0.24f, -0.21f, 0.11f),
                    Stroke.polyline(-0.54f, -0.10f, -0.30f, -0.10f), Stroke.polyline(-0.42f, -0.22f, -0.42f, 0.02f),
                    Stroke.polyline(-0.94f, 0.62f, 0.10f, 0.62f),
                    Stroke.polyline(0.34f, -0.66f, 0.34f, 0.50f), Stroke.polyline(0.50f, -0.66f, 0.50f, 0.50f),
                    Stroke.polyline(0.66f, -0.66f, 0.66f, 0.50f), Stroke.polyline(0.82f, -0.66f, 0.82f, 0.50f),
                    Stroke.polyline(0.34f, -0.66f, 0.82f, -0.66f), Stroke.polyline(0.34f, 0.50f, 0.82f, 0.50f),
                    Stroke.polyline(0.34f, -0.30f, 0.82f, -0.30f), Stroke.polyline(0.34f, 0.10f, 0.82f, 0.10f),
                    Stroke.polyline(0.30f, 0.62f, 0.86f, 0.62f), Stroke.polyline(0.30f, 0.72f, 0.86f, 0.72f),
                    Stroke.polyline(-0.94f, -0.86f, 0.94f, -0.86f)));

    /** Open a ledger column that records ground draws near it; casting it again beside it reads
     *  the entries. Several may stand in a world. */
    public static final Spell LEDGER_LINE = ModSpells.register("ledger_line",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(Stroke.polyline(-0.30f, -0.86f, -0.30f, 0.80f),
                    Stroke.polyline(-0.66f, -0.66f, -0.40f, -0.66f), Stroke.polyline(-0.66f, -0.36f, -0.40f, -0.36f),
                    Stroke.polyline(-0.66f, -0.06f, -0.40f, -0.06f), Stroke.polyline(-0.66f, 0.24f, -0.40f, 0.24f),
                    Stroke.polyline(-0.66f, 0.54f, -0.40f, 0.54f), Stroke.polyline(-0.18f, -0.66f, 0.40f, -0.66f),
                    Stroke.polyline(-0.18f, -0.36f, 0.62f, -0.36f), Stroke.polyline(-0.18f, -0.06f, 0.24f, -0.06f),
                    Stroke.polyline(-0.18f, 0.24f, 0.50f, 0.24f), Stroke.polyline(-0.18f, 0.54f, 0.34f, 0.54f),
                    Stroke.polyline(-0.78f, 0.80f, 0.78f, 0.80f)));

    /** Register effects and format args, and watch cast figures for the learner's circles. */
    public static void install() {
        // Each figure constant has to map to exactly one effect here; a figure left out would
        // register its shape but do nothing when placed.
        SpellEffects.register(CHEAP_LINE, new CheapLine());
        SpellEffects.register(FAIR_COPY, new FairCopy());
        SpellEffects.register(RULED_PAGE, new RuledPage());
        SpellEffects.register(SLOW_HAND, new SlowHand());
        SpellEffects.register(SECOND_INK, new SecondInk());
        SpellEffects.register(WASTED_DRAW, new WastedDraw());
        SpellEffects.register(LEARNERS_CIRCLE, new LearnersCircle());
        SpellEffects.register(OVERDRAWN_LINE, new OverdrawnLine());
        SpellEffects.register(DRY_PEN, new DryPen());
        SpellEffects.register(PRACTISED_EYE, new PractisedEye());
        SpellEffects.register(FORGOTTEN_FIGURE, new ForgottenFigure());
        SpellEffects.register(LONG_INK, new LongInk());
        SpellEffects.register(DELIBERATE_BOTCH, new DeliberateBotch());
        SpellEffects.register(STANDING_DRAFT, new StandingDraft());
        SpellEffects.register(COLD_START, new ColdStart());
        SpellEffects.register(LEDGER_LINE, new LedgerLine());

        // Each supplier yields the numbers a figure's translated description is formatted with.
        // Tick counts are divided by 20 to give seconds, so ruled_page shows 60, slow_hand shows
        // 120 and 3, learners_circle and standing_draft each show 300 seconds with reaches of 10
        // and 4, and ledger_line shows 16 and 1200. Fractions become whole percents: cheap_line
        // shows 50, and long_ink shows 10 casts and (1.25 - 1) × 100 = 25.
        Reading.formatEffect("cheap_line", () -> new Object[]{(int) (CheapLine.WORSE * 100)});
        Reading.formatEffect("fair_copy", () -> new Object[]{(int) FairCopy.PRICE});
        Reading.formatEffect("ruled_page", () -> new Object[]{RuledPage.HELD / 20});
        Reading.formatEffect("slow_hand", () -> new Object[]{SlowHand.HELD / 20, SlowHand.PAUSE});
        Reading.formatEffect("second_ink", () -> new Object[]{SecondInk.LOSS});
        Reading.formatEffect("learners_circle", () -> new Object[]{LearnersCircle.REACH, LearnersCircle.STANDING / 20});
        Reading.formatEffect("overdrawn_line", () -> new Object[]{OverdrawnLine.HELD / 20});
        Reading.formatEffect("practised_eye", () -> new Object[]{PractisedEye.HELD / 20});
        Reading.formatEffect("long_ink", () -> new Object[]{LongInk.CASTS, (int) ((LongInk.DIMMER - 1f) * 100)});
        Reading.formatEffect("standing_draft", () -> new Object[]{StandingDraft.REACH, StandingDraft.STANDING / 20});
        Reading.formatEffect("cold_start", () -> new Object[]{(int) ColdStart.DOUBLE});
        Reading.formatEffect("ledger_line", () -> new Object[]{LedgerLine.REACH, LedgerLine.STANDING / 20});

        // The watcher is what feeds learner's circles. Without it, observed() is never called and
        // no Repeat is ever queued.
        SubArts.watch(ScrivenerFigures::observed);
    }

    // ── Shared helpers ───────────────────────────────────────────────────────

    /** A translated line to one player's action bar. */
    private static void say(Player who, String key) {
        // Only server players get the message, because the action-bar call lives on ServerPlayer;
        // any other Player passed in is silently skipped. The true flag puts the line on the
        // action bar rather than in chat.
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237115_(key), true);
        }
    }

    /** A translated line carrying one named thing. */
    private static void named(Player who, String key, Component what) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, what), true);
        }
    }

    /** A translated line carrying one count. */
    private static void count(Player who, String key, int howMany) {
        if (who instanceof ServerPlayer told) {
            told.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }

    /** A carried stack of the given item, or the empty stack. */
    private static ItemStack carried(Player wright, Item kind) {
        // Walks the inventory's item list and returns the first stack that matches. That stack is
        // the live object in the slot, so any change to its count changes the inventory.
        for (ItemStack stack : wright.m_150109_().f_35974_) {
            if (stack.m_150930_(kind)) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    /** A carried ink stack, whichever pigment it holds, or the empty stack. */
    private static ItemStack anyInk(Player wright) {
        // Matches by the item's class, so every InkItem counts whatever its pigment. The first
        // stack found wins, and because it is the live slot object, SecondInk and DryPen can empty
        // the slot by setting its count to zero.
        for (ItemStack stack : wright.m_150109_().f_35974_) {
            if (stack.m_41720_() instanceof InkItem) {
                return stack;
            }
        }
        return ItemStack.f_41583_;
    }

    // ── Armed state — the server-side pockets ───────────────────────────────

    /** One wright's armed state of one kind, good until a game time. */
    private static final class Held {
        /**
         * OVERDRAWN_GROUND and COLD_DEBT are never armed by a figure of their own. OverdrawnLine
         * arms the ground pocket next to its main one, and takes() creates the debt when it spends
         * COLD_START.
         */
        enum Kind { CHEAP_LINE, RULED_PAGE, SLOW_HAND, WASTED_DRAW, OVERDRAWN_LINE, OVERDRAWN_GROUND,
            PRACTISED_EYE, LONG_INK, DELIBERATE_BOTCH, COLD_START, COLD_DEBT }
        final UUID who;
        final Kind kind;
        /**
         * The pocket is good up to and including this game tick: held() accepts now <= until, and
         * the server tick drops it only once now > until.
         */
        long until;
        /**
         * Only the LONG_INK pocket counts this down, once per cast. Single-shot pockets are
         * released outright by takes(), and clock-held pockets are armed with 0.
         */
        int left;

        Held(UUID who, Kind kind, long until, int left) {
            this.who = who;
            this.kind = kind;
            this.until = until;
            this.left = left;
        }
    }

    /**
     * A plain list scanned linearly by held(), hold() and release(). hold() keeps at most one
     * entry per player and kind, so the list grows with players times kinds and not with how often
     * a figure is cast.
     */
    private static final List<Held> HELD = new ArrayList<>();

    /** A figure that hangs in the world until a game time. */
    private record Standing(ResourceKey<Level> dimension, Vec3 at, long until, UUID by, Kind kind) {
        /**
         * The kind picks which hum tickStanding emits, which sigils the cast-time loops look for,
         * and which extra cleanup happens at expiry.
         */
        enum Kind { LEARNER, DRAFT, LEDGER }
    }

    /**
     * Read by groundBilled, observed and the placement loops, and changed by tickStanding and the
     * placement effects. Those loops that add or remove entries while iterating go through an
     * Iterator or List.copyOf.
     */
    private static final List<Standing> STOOD = new ArrayList<>();

    /** The key every hum of one standing figure is filed under. */
    private static int standingKey(Standing one) {
        // Builds a hum key from all five record fields, so two figures differing in any one of
        // them file their effects under different keys.
        return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.by(), one.kind());
    }

    /** The figure each standing draft holds, by its position. */
    private static final Map<Vec3, Spell> DRAFTED = new HashMap<>();

    /** The entries billed to each ledger column, by its position. */
    private static final Map<Vec3, List<String>> BILLED = new HashMap<>();

    /** A working-conditions clock: no cast may begin before this game-time. */
    private static final Map<UUID, Long> NOT_BEFORE = new HashMap<>();

    /** Pockets held this moment. */
    public static int heldCount() {
        return HELD.size();
    }

    /** Figures standing this moment. */
    public static int standingCount() {
        return STOOD.size();
    }

    /** Drop every pocket: a server boundary never carries state forward. */
    public static void forgetAll() {
        // These are static, so they outlive a server in the same process. Clearing them keeps one
        // world's pockets, figures, drafts, entries, clocks and repeats out of the next.
        HELD.clear();
        STOOD.clear();
        DRAFTED.clear();
        BILLED.clear();
        NOT_BEFORE.clear();
        REPEATING.clear();
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /** The unexpired pocket of this kind this wright holds right now — or {@code null}. */
    @Nullable
    private static Held held(Player wright, Held.Kind kind) {
        // The time is read from the player's own level, so a pocket is judged by the clock of the
        // dimension the player is in when asked.
        long now = wright.m_9236_().m_46467_();
        for (Held one : HELD) {
            // Expired pockets that the server tick has not yet removed are skipped here, so a
            // lapsed pocket never applies even within its last tick.
            if (one.who.equals(wright.m_20148_()) && one.kind == kind && now <= one.until) {
                return one;
            }
        }
        return null;
    }

    /** Arm a pocket, replacing any of the same kind: arming twice is arming once. */
    private static void hold(Player wright, Held.Kind kind, long until, int left) {
        // Removes before adding, so arming again resets both the window and the count. Casting
        // LONG_INK twice, for example, restores the full 10 casts instead of stacking to 20.
        HELD.removeIf(one -> one.who.equals(wright.m_20148_()) && one.kind == kind);
        HELD.add(new Held(wright.m_20148_(), kind, until, left));
    }

    /** Disarm every pocket of this kind. */
    private static void release(Player wright, Held.Kind kind) {
        // Unlike held(), this ignores expiry: it drops both live and lapsed pockets of the kind.
        HELD.removeIf(one -> one.who.equals(wright.m_20148_()) && one.kind == kind);
    }

    // ── The cast interlock ──────────────────────────────────────────────────

    /** How the armed pockets reshape one cast. */
    public record Hand(Spell figure, float accuracy, boolean guided, boolean ink, float waste,
                       boolean amplify, boolean refuse, boolean botch) {}

    /**
     * Resolve every armed pocket this wright holds against the cast about to happen, and spend the
     * ones that apply.
     */
    public static Hand takes(ServerPlayer caster, Spell figure, float accuracy, boolean guided) {
        // These locals start as the cast's own values; each armed pocket below may overwrite them.
        // Waste begins at 1 and is only ever multiplied, so its effects compound.
        Spell read = figure;
        float scored = accuracy;
        boolean bank = guided;
        boolean ink = true;
        float waste = 1f;
        boolean amplify = false;
        // The ruling cord is checked first, so a later refusal or botch still carries the cord's
        // figure in the returned Hand. This pocket is never released here and keeps rereading the
        // cord on every cast until its clock runs out.
        if (held(caster, Held.Kind.RULED_PAGE) != null) {
            ResourceLocation meantId = RulingCordItem.reachedFor(caster);
            Spell meant = meantId == null ? null : ModSpells.byId(meantId);
            if (meant != null && meant != read) {
                read = meant; // the cord's figure wins over the drawn one
                say(caster, "message.inkwright.ruled_page.held");
            }
        }
        // A refused cast returns before any other pocket is looked at. A cheap line, long ink,
        // overdrawn line, cold start or botch armed alongside it is left untouched and waits for
        // the following cast.
        if (held(caster, Held.Kind.WASTED_DRAW) != null) {
            release(caster, Held.Kind.WASTED_DRAW);
            return new Hand(read, scored, bank, false, waste, false, true, false); // no ink either
        }
        // The floor is applied before the cheap-line halving, so the two combine: a drawn accuracy
        // of 0.6 is raised to 0.92 and then halved to 0.46.
        Held slow = held(caster, Held.Kind.SLOW_HAND);
        if (slow != null) {
            // The pause is stored in seconds, so 3 × 20 = 60 ticks are added to the current game
            // time, and mayDraw refuses this player until then. Each cast under the slow hand
            // pushes the clock forward again.
            scored = Math.max(scored, SlowHand.FLOOR);
            NOT_BEFORE.put(caster.m_20148_(), caster.m_9236_().m_46467_() + SlowHand.PAUSE * 20L);
            // Held, not spent: it lasts by the clock, not by the cast.
        }
        // Setting bank to true overrides whatever guided value the caller passed in, for this cast
        // only.
        Held cheap = held(caster, Held.Kind.CHEAP_LINE);
        if (cheap != null) {
            release(caster, Held.Kind.CHEAP_LINE);
            // WORSE is 0.5, so a cast scored at 0.8 comes out at 0.4.
            scored *= CheapLine.WORSE;
            ink = false;
            bank = true;
        }
        // Long ink also clears the ink flag, so it and a cheap line in the same cast cost no more
        // ink than either alone. Their waste differs, though: only long ink multiplies it.
        Held pot = held(caster, Held.Kind.LONG_INK);
        if (pot != null) {
            ink = false;
            waste *= LongInk.DIMMER;
            // Counts down before testing, so a pocket armed with 10 covers exactly ten casts. On
            // the tenth cast left reaches 0, the pocket is released, and the player is told it has
            // run dry.
            if (--pot.left <= 0) {
                release(caster, Held.Kind.LONG_INK);
                say(caster, "message.inkwright.long_ink.dry");
            }
        }
        // Only the amplify pocket is spent here. The matching OVERDRAWN_GROUND pocket is left for
        // fromGround() and lapses on its own clock.
        if (held(caster, Held.Kind.OVERDRAWN_LINE) != null) {
            release(caster, Held.Kind.OVERDRAWN_LINE);
            amplify = true;
            say(caster, "message.inkwright.overdrawn_line.spent");
        }
        // Debt is created only when the cold start is spent, and the else-if stops that same cast
        // from paying it. With long ink also held, this cast's waste is 1.25 × 0.1 = 0.125.
        if (held(caster, Held.Kind.COLD_START) != null) {
            release(caster, Held.Kind.COLD_START);
            waste *= ColdStart.FREE;
            hold(caster, Held.Kind.COLD_DEBT, caster.m_9236_().m_46467_() + ColdStart.OWED, 1);
            say(caster, "message.inkwright.cold_start.free");
        } else if (held(caster, Held.Kind.COLD_DEBT) != null) {
            release(caster, Held.Kind.COLD_DEBT);
            waste *= ColdStart.DOUBLE;
            say(caster, "message.inkwright.cold_start.owed");
        }
        // The botch is only reported in the Hand; collapsing the cast and returning its ground
        // draw is left to the caller through botched().
        boolean botch = held(caster, Held.Kind.DELIBERATE_BOTCH) != null;
        if (botch) {
            release(caster, Held.Kind.DELIBERATE_BOTCH);
        }
        // The refuse flag is false on this path; only the wasted-draw early return sets it.
        return new Hand(read, scored, bank, ink, waste, amplify, false, botch);
    }

    /** Whether this caster's cast spends ink: not while a cheap line or a long ink is held. */
    public static boolean spendsInk(Player caster) {
        // Anything other than a server player always spends ink. This reads the same pockets that
        // takes() consumes, so asking after takes() has released a cheap line gives a different
        // answer for the same cast.
        return !(caster instanceof ServerPlayer wright)
                || (held(wright, Held.Kind.CHEAP_LINE) == null && held(wright, Held.Kind.LONG_INK) == null);
    }

    /** Whether this caster's cast draws from the ground, as an armed overdrawn line makes it. */
    public static boolean fromGround(Player caster) {
        // The ground pocket is never spent by takes(), so this stays true for every cast until the
        // OVERDRAWN_GROUND window ends.
        return caster instanceof ServerPlayer wright && held(wright, Held.Kind.OVERDRAWN_GROUND) != null;
    }

    /**
     * Return a deliberately botched cast's ground debit to the chunk, and show the collapse.
     */
    public static void botched(ServerLevel level, ServerPlayer caster, Vec3 at, float groundDebit) {
        // Only a finite, positive debit is handed back, so zero, negative, NaN or infinite amounts
        // return nothing to the chunk.
        if (Float.isFinite(groundDebit) && groundDebit > 0f) {
            ChunkWeftCapability.restore(level, BlockPos.m_274446_(at), groundDebit);
        }
        // The try-with-resources block groups both effects under the DELIBERATE_BOTCH figure and
        // closes the Sfx.As scope even if an effect call throws.
        try (Sfx.As as = Sfx.as(ScrivenerFigures.DELIBERATE_BOTCH)) {
            Sfx.fractureInAir(level, caster.m_20182_().m_82520_(0.0, 0.8, 0.0), 1.2, ScrivenerFigures.BOTCH_MAROON);
            Sfx.shockwave(level, caster.m_20182_(), 1.4, ScrivenerFigures.BOTCH_MAROON);
        }
        say(caster, "message.inkwright.deliberate_botch.collapsed");
    }

    /** Is this wright free to begin a cast — the working-conditions clock has not moved it? */
    public static boolean mayDraw(Player caster) {
        // A player with no entry has never been paused, or the tick has already removed a clock
        // that ran out. The test is >=, so the cast may begin on the exact tick the pause ends.
        Long not = NOT_BEFORE.get(caster.m_20148_());
        return not == null || caster.m_9236_().m_46467_() >= not;
    }

    // ── Books and ledgers — the ledger column ───────────────────────────────

    /**
     * Bill one chunk-ground draw to every ledger column close enough to see it.
     */
    public static void groundBilled(ServerLevel level, Vec3 at, Player by, float amount) {
        // Checking for an empty list first skips the loop and the dimension lookup on every ground
        // draw when no figures stand.
        if (STOOD.isEmpty()) {
            return;
        }
        for (Standing one : STOOD) {
            // The squared distance is compared with REACH squared, 16 × 16 = 256, so a draw
            // exactly 16 blocks away is still billed. One draw is billed once to every ledger in
            // range, not only the nearest.
            if (one.kind() == Standing.Kind.LEDGER && one.dimension().equals(level.m_46472_())
                    && !(one.at().m_82557_(at) > LedgerLine.REACH * (double) LedgerLine.REACH)) {
                // An entry is the player's name, a space and the amount to one decimal place; a
                // draw of 3.14159 becomes "… 3.1". Locale.ROOT keeps the decimal point a dot on
                // any server locale. computeIfAbsent covers a ledger whose list is missing.
                BILLED.computeIfAbsent(one.at(), key -> new ArrayList<>())
                        .add(by.m_36316_().getName() + " " + String.format(Locale.ROOT, "%.1f", amount));
                try (Sfx.As as = Sfx.as(ScrivenerFigures.LEDGER_LINE)) {
                    Sfx.burst(level, one.at().m_82520_(0.0, 1.2, 0.0), 0.35, ScrivenerFigures.LEDGER_GREEN);
                }
                showLedger(level, one);
            }
        }
    }

    /** The column as it stands, when someone is near: an arc rising above it, carrying the entry
     *  count. */
    private static void showLedger(ServerLevel level, Standing one) {
        // The arc is only raised when Sfx.watched reports someone near; otherwise the method ends
        // before reading the entries or building a key.
        if (!Sfx.watched(level, one.at(), 2.0)) {
            return;
        }
        // A ledger with no list is treated as having zero entries, and that count is handed to
        // Sfx.arc.
        int entries = BILLED.getOrDefault(one.at(), List.of()).size();
        // The effect's lifetime comes from the current game time and the ledger's expiry, so a
        // column about to close gets a shorter-lived arc.
        int life = Sfx.standingLife(20, level.m_46467_(), one.until());
        int key = ledgerKey(one);
        try (Sfx.As as = Sfx.as(ScrivenerFigures.LEDGER_LINE, key, life)) {
            Sfx.arc(level, one.at(), one.at().m_82520_(0.0, 1.4, 0.0), ScrivenerFigures.LEDGER_GREEN, entries);
        }
    }

    /** The key of one ledger column's arc — shared by the raise and the drop, so the column that
     *  stands is the column that falls. */
    private static int ledgerKey(Standing one) {
        // Passing "column" instead of the record's kind keeps the arc's key apart from the
        // standing hum's key, so the arc and the hum can be dropped separately.
        return Sfx.standingKey(one.dimension(), one.at(), one.until(), one.by(), "column");
    }

    /** The most entries billed to any column within three blocks of this point. */
    public static int billedAt(Vec3 at) {
        // Uses 9.0, three blocks squared, and keeps the largest list among all columns in range;
        // it returns 0 when none is in range.
        int most = 0;
        for (Map.Entry<Vec3, List<String>> row : BILLED.entrySet()) {
            // The point is compared with each ledger's position key in BILLED, not with STOOD, so
            // only columns that still have a list count.
            if (row.getKey().m_82557_(at) <= 9.0) {
                most = Math.max(most, row.getValue().size());
            }
        }
        return most;
    }

    // ── Learner's circles — repetition ──────────────────────────────────────

    /**
     * A figure was cast. Every learner's circle within reach of the caster re-draws it, one
     * stroke a pause.
     */
    private static void observed(ServerPlayer caster, Spell figure) {
        // Casts in any non-server level are ignored.
        ServerLevel level = caster.m_9236_() instanceof ServerLevel lit ? lit : null;
        if (level == null) {
            return;
        }
        for (Standing one : STOOD) {
            // The caster's distance to each learner's circle is compared with REACH squared, 10 ×
            // 10 = 100. Every circle in range queues its own repeat, so two overlapping circles
            // each redraw the figure.
            if (one.kind() == Standing.Kind.LEARNER && one.dimension().equals(level.m_46472_())
                    && !(caster.m_20182_().m_82557_(one.at()) > LearnersCircle.REACH * (double) LearnersCircle.REACH)) {
                // The first stroke is due PAUSE ticks after the cast, by the level's game time,
                // starting from stroke 0.
                REPEATING.add(new Repeat(level.m_46472_(), one.at(), figure, level.m_46467_() + LearnersCircle.PAUSE, 0));
            }
        }
    }

    /** A figure re-drawing itself, one stroke a pause. */
    private static final class Repeat {
        final ResourceKey<Level> dimension;
        final Vec3 at;
        final Spell figure;
        long next;
        int stroke;

        Repeat(ResourceKey<Level> dimension, Vec3 at, Spell figure, long next, int stroke) {
            this.dimension = dimension;
            this.at = at;
            this.figure = figure;
            this.next = next;
            this.stroke = stroke;
        }
    }

    /**
     * Repeats hold mutable progress: next and stroke are advanced in place by tickRepeats, one
     * stroke per visit.
     */
    private static final List<Repeat> REPEATING = new ArrayList<>();

    /** Pocket and clock expiry, standing figures and repeats hang off the server tick. */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Running only in the END phase means each server tick is handled once, not twice.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // The expiry time is read from the server's m_129783_ level. Pockets and clocks are then
        // compared with it in a single pass.
        long now = server.m_129783_().m_46467_();
        // Pockets are removed only once strictly past their last tick, the same boundary held()
        // uses.
        HELD.removeIf(one -> now > one.until);
        // Removing a spent clock gives the same answer in mayDraw as keeping it, since a missing
        // entry means free to draw.
        NOT_BEFORE.entrySet().removeIf(row -> now > row.getValue());
        // Standing figures are handled before repeats, so a circle taken down on this tick still
        // lets its queued repeats run, since those hold their own position and dimension.
        tickStanding(server);
        tickRepeats(server);
    }

    /** Re-emit the figures that still stand, and take down the ones whose time has come. */
    private static void tickStanding(MinecraftServer server) {
        if (STOOD.isEmpty()) {
            return;
        }
        // An explicit Iterator is used so figures can be removed in the middle of the walk without
        // a ConcurrentModificationException.
        Iterator<Standing> standing = STOOD.iterator();
        while (standing.hasNext()) {
            Standing one = standing.next();
            ServerLevel level = server.m_129880_(one.dimension());
            // A figure whose dimension the server no longer returns is dropped along with expired
            // ones. The unstand calls then run only when the level exists.
            if (level == null || level.m_46467_() > one.until()) {
                if (level != null && one.kind() == Standing.Kind.DRAFT) {
                    Sfx.unstand(level, one.at().m_82520_(0.0, 1.0, 0.0), ScrivenerFigures.STANDING_DRAFT,
                            standingKey(one), 0.9);
                }
                if (level != null && one.kind() == Standing.Kind.LEDGER) {
                    Sfx.unstand(level, one.at(), ScrivenerFigures.LEDGER_LINE,
                            ledgerKey(one), 2.0);
                }
                // A ledger's entries are dropped together with the column, so billedAt no longer
                // counts them and a new column at the same spot starts empty.
                if (one.kind() == Standing.Kind.LEDGER) {
                    BILLED.remove(one.at());
                }
                standing.remove();
                continue;
            }
            // Uses the figure's own level time, so a standing figure hums on ticks that are a
            // multiple of 20, once a second.
            if (level.m_46467_() % 20 != 0) {
                continue; // the hum comes again once a second
            }
            // Each hum is filed under standingKey with a lifetime from standingLife; the ledger's
            // TEETH orbit is separate from the arc that showLedger draws under ledgerKey.
            switch (one.kind()) {
                case LEARNER -> {
                    int key = standingKey(one);
                    int life = Sfx.standingLife(20, level.m_46467_(), one.until());
                    try (Sfx.As as = Sfx.as(ScrivenerFigures.LEARNERS_CIRCLE, key, life)) {
                        Sfx.orbit(level, one.at().m_82520_(0.0, 0.5, 0.0), Orbit.Look.WEAVE, 7.0, ScrivenerFigures.LEARNER_PALE, 22);
                    }
                }
                case DRAFT -> {
                    int key = standingKey(one);
                    int life = Sfx.standingLife(20, level.m_46467_(), one.until());
                    try (Sfx.As as = Sfx.as(ScrivenerFigures.STANDING_DRAFT, key, life)) {
                        Sfx.haze(level, one.at().m_82520_(0.0, 1.0, 0.0), 0.9, ScrivenerFigures.DRAFT_CHALK, 22);
                    }
                }
                case LEDGER -> {
                    int key = standingKey(one);
                    int life = Sfx.standingLife(20, level.m_46467_(), one.until());
                    try (Sfx.As as = Sfx.as(ScrivenerFigures.LEDGER_LINE, key, life)) {
                        Sfx.orbit(level, one.at().m_82520_(0.0, 1.4, 0.0), Orbit.Look.TEETH, 0.55, ScrivenerFigures.LEDGER_GREEN, 22);
                    }
                    showLedger(level, one);
                }
            }
        }
    }

    /** Draw a learner's figure out once more, one stroke a pause. */
    private static void tickRepeats(MinecraftServer server) {
        // Returning early when there are no repeats skips the Iterator when nothing is queued.
        if (REPEATING.isEmpty()) {
            return;
        }
        Iterator<Repeat> going = REPEATING.iterator();
        while (going.hasNext()) {
            Repeat one = going.next();
            ServerLevel level = server.m_129880_(one.dimension);
            if (level == null) {
                going.remove();
                continue;
            }
            // A repeat not yet due is left untouched, so its stroke count does not advance.
            if (level.m_46467_() < one.next) {
                continue;
            }
            List<Stroke> sigil = one.figure.sigil();
            // The check comes after the due-time test, so the repeat is removed one pause after
            // its last stroke. A figure of 8 strokes cast at tick t draws at t+8, t+16 and so on
            // to t+64, and is dropped at t+72.
            if (one.stroke >= sigil.size()) {
                going.remove();
                continue;
            }
            Stroke stroke = sigil.get(one.stroke);
            // The board sits 1.6 blocks above the circle. Stroke points are scaled by 1.4 with y
            // negated, so a point at stroke y 0.5 is drawn 0.7 below the board centre, and strokes
            // lie in a fixed x–y plane at the circle's z.
            Vec3 board = one.at.m_82520_(0.0, 1.6, 0.0);
            try (Sfx.As as = Sfx.as(ScrivenerFigures.LEARNERS_CIRCLE)) {
                // A stroke of n points is drawn as n - 1 arcs between neighbouring points; a
                // stroke with fewer than two points draws nothing but still uses up its pause.
                for (int i = 0; i + 1 < stroke.size(); i++) {
                    Sfx.arc(level, board.m_82520_(stroke.x(i) * 1.4, stroke.y(i) * -1.4, 0.0),
                            board.m_82520_(stroke.x(i + 1) * 1.4, stroke.y(i + 1) * -1.4, 0.0), ScrivenerFigures.LEARNER_PALE);
                }
            }
            // Advances to the next stroke and waits another PAUSE ticks counted from now, not from
            // the planned time.
            one.stroke++;
            one.next = level.m_46467_() + LearnersCircle.PAUSE;
        }
    }

    // ── Effects ──────────────────────────────────────────────────────────────

    /** Arm the next cast to score half and spend no ink. */
    private static final class CheapLine implements SpellEffects.Effect {
        /**
         * 1200 ticks at 20 per second is one minute. The pocket is armed with left 1, but takes()
         * releases it outright on the first cast.
         */
        static final int HELD_FOR = 1200; // one minute
        static final float WORSE = 0.5f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // hold() replaces any earlier cheap line, so arming twice only resets the one-minute
            // window.
            hold(caster, Held.Kind.CHEAP_LINE, level.m_46467_() + HELD_FOR, 1);
            Sfx.orbit(level, caster, Orbit.Look.WEAVE, 0.6, ScrivenerFigures.CHEAP_THIN, 40);
            Sfx.haze(level, caster.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.7, ScrivenerFigures.CHEAP_THIN, 40);
            Sfx.slash(level, caster.m_20182_().m_82520_(0.0, 1.0, 0.0), caster.m_20154_(), 0.0f, 0.9, ScrivenerFigures.CHEAP_THIN);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12335_, SoundSource.PLAYERS, 0.8f, 1.4f);
            say(caster, "message.inkwright.cheap_line.ready");
        }
    }

    /** Copy the inscribed diagram in the off hand, for Weft. */
    private static final class FairCopy implements SpellEffects.Effect {
        static final double REACH = 3.0;
        static final float PRICE = 40f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only the off hand is read; a diagram in the main hand gives the "nothing" message.
            ItemStack sheet = caster.m_21206_();
            // A sheet that is blank, or not an inscribed diagram at all, is turned away before it
            // is read or any Weft is touched.
            if (!sheet.m_150930_(ModItems.INSCRIBED_DIAGRAM.get()) || InscribedDiagramItem.isBlank(sheet)) {
                say(caster, "message.inkwright.fair_copy.nothing");
                return;
            }
            Diagram written = InscribedDiagramItem.read(sheet);
            if (written == null) {
                say(caster, "message.inkwright.fair_copy.nothing");
                return;
            }
            Weft weft = caster.getCapability(WeftCapability.WEFT).orElse(null);
            // A caster with no Weft capability gets the same "short" message as one who cannot
            // afford the price.
            if (weft == null || !weft.canAfford(PRICE)) {
                say(caster, "message.inkwright.fair_copy.short");
                return;
            }
            // Weft is spent before the copy is built. After this line the copy is always
            // delivered, either into the inventory or onto the ground.
            weft.spend(PRICE);
            ItemStack copy = InscribedDiagramItem.of(written);
            // When the inventory cannot take the copy, it is dropped as an item entity 0.6 above
            // the placement point instead.
            if (!caster.m_150109_().m_36054_(copy)) {
                level.m_7967_(new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, copy));
            }
            Sfx.orbit(level, caster, Orbit.Look.PETALS, 0.7, ScrivenerFigures.COPY_CREAM, 40);
            Sfx.burst(level, caster.m_20182_().m_82520_(0.0, 1.2, 0.0), 0.8, ScrivenerFigures.COPY_CREAM);
            Sfx.fractureInAir(level, caster.m_20182_().m_82520_(0.0, 1.2, 0.0), 0.5, ScrivenerFigures.COPY_CREAM);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1f, 0.9f);
            say(caster, "message.inkwright.fair_copy.taken");
        }
    }

    /** Arm the ruling cord to choose the figure of the next casts. */
    private static final class RuledPage implements SpellEffects.Effect {
        static final int HELD = 1200;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Armed with left 0 because takes() never counts it down; it lasts its full 1200
            // ticks, one minute, and applies to every cast in that window.
            hold(caster, Held.Kind.RULED_PAGE, level.m_46467_() + HELD, 0);
            Sfx.orbit(level, caster, Orbit.Look.TEETH, 0.9, ScrivenerFigures.RULE_BLUE, 60);
            Sfx.shockwave(level, caster.m_20182_(), 1.1, ScrivenerFigures.RULE_BLUE);
            Sfx.haze(level, caster.m_20182_().m_82520_(0.0, 1.1, 0.0), 0.7, ScrivenerFigures.RULE_BLUE, 60);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12015_, SoundSource.PLAYERS, 0.9f, 1.4f);
            say(caster, "message.inkwright.ruled_page.ruled");
        }
    }

    /** Raise a floor under casts while held; each is followed by a three-second pause. */
    private static final class SlowHand implements SpellEffects.Effect {
        static final int HELD = 2400; // two minutes
        static final int PAUSE = 3;
        /**
         * The floor only raises scores: a cast already above 0.92 keeps its own accuracy.
         */
        static final float FLOOR = 0.92f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Armed for 2400 ticks, two minutes. takes() reads it on every cast and never releases
            // it.
            hold(caster, Held.Kind.SLOW_HAND, level.m_46467_() + HELD, 0);
            Sfx.orbit(level, caster, Orbit.Look.SWELL, 0.55, ScrivenerFigures.SLOW_BLACK, 60);
            Sfx.haze(level, caster.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.6, ScrivenerFigures.SLOW_BLACK, 60);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11728_, SoundSource.PLAYERS, 0.8f, 0.6f);
            say(caster, "message.inkwright.slow_hand.slowed");
        }
    }

    /** Turn a carried ink stack into the pigment one rung on, less two. */
    private static final class SecondInk implements SpellEffects.Effect {
        /**
         * A stack must hold more than LOSS items, at least 3, before it can be turned.
         */
        static final int LOSS = 2;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack pot = anyInk(caster);
            // An empty stack and a stack of 1 or 2 both fail here, and nothing is changed.
            if (pot.m_41619_() || pot.m_41613_() <= LOSS) {
                say(caster, "message.inkwright.second_ink.nothing");
                return;
            }
            Item was = pot.m_41720_();
            Item becomes;
            // Chalk ink becomes oak gall and oak gall becomes tallow. Any other ink item falls to
            // the else branch and becomes chalk ink.
            if (was == ModItems.CHALK_INK.get()) {
                becomes = MaterialItems.OAK_GALL.get();
            } else if (was == MaterialItems.OAK_GALL.get()) {
                becomes = MaterialItems.TALLOW.get();
            } else {
                becomes = ModItems.CHALK_INK.get();
            }
            // The count is taken before the stack is emptied: a stack of 10 gives 8 of the next
            // pigment.
            int made = pot.m_41613_() - LOSS;
            // Zeroing the live slot stack removes the old ink; the new stack is then added as a
            // separate item.
            pot.m_41764_(0);
            ItemStack turned = new ItemStack(becomes, made);
            if (!caster.m_150109_().m_36054_(turned)) {
                level.m_7967_(new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, turned));
            }
            Sfx.orbit(level, caster, Orbit.Look.SWELL, 0.5, ScrivenerFigures.SECOND_PIGMENT, 40);
            Sfx.smoke(level, caster.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.6, ScrivenerFigures.SECOND_PIGMENT, 40);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11772_, SoundSource.PLAYERS, 0.9f, 1.1f);
            count(caster, "message.inkwright.second_ink.turned", made);
        }
    }

    /** Arm the next cast to be refused. */
    private static final class WastedDraw implements SpellEffects.Effect {
        /**
         * 600 ticks is thirty seconds. If no cast comes in that time, the refusal lapses unused.
         */
        static final int HELD = 600;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The pocket has left 1, but takes() releases it outright on the cast it refuses.
            hold(caster, Held.Kind.WASTED_DRAW, level.m_46467_() + HELD, 1);
            Sfx.orbit(level, caster, Orbit.Look.PETALS, 0.65, ScrivenerFigures.WASTE_GREY, 40);
            Sfx.shockwave(level, caster.m_20182_(), 0.9, ScrivenerFigures.WASTE_GREY);
            Sfx.smoke(level, caster.m_20182_().m_82520_(0.0, 0.8, 0.0), 0.6, ScrivenerFigures.WASTE_GREY, 40);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12639_, SoundSource.PLAYERS, 0.8f, 1.2f);
            say(caster, "message.inkwright.wasted_draw.ready");
        }
    }

    // ── Figures that hang in the world, and the rest ────────────────────────

    /** Leave the last drawn figure standing; a later cast of this figure in reach finishes it. */
    private static final class StandingDraft implements SpellEffects.Effect {
        /**
         * A reach of 4 is compared as 16 blocks squared when looking for a draft to finish; 6000
         * ticks is five minutes of standing.
         */
        static final int REACH = 4;
        static final int STANDING = 6000; // five minutes

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A nearby draft is finished, not overwritten.
            for (Standing one : List.copyOf(STOOD)) {
                // STOOD is walked through a copy because the loop removes from it. The first draft
                // in range is consumed whatever the caster last drew.
                if (one.kind() == Standing.Kind.DRAFT && one.dimension().equals(level.m_46472_())
                        && !(one.at().m_82557_(at) > REACH * (double) REACH)) {
                    // The draft is taken down whether or not a figure was stored for it. Nothing
                    // is cast for an empty one, and the loop moves on to the next draft in range.
                    Spell waiting = DRAFTED.remove(one.at());
                    STOOD.remove(one);
                    if (waiting == null) {
                        continue;
                    }
                    Sfx.burst(level, one.at().m_82520_(0.0, 1.0, 0.0), 1.2, ScrivenerFigures.DRAFT_CHALK);
                    named(caster, "message.inkwright.standing_draft.finished",
                            Component.m_237115_(waiting.translationKey()));
                    // The stored figure is performed at the new placement point with an empty
                    // diagram list, with the finishing caster as its caster, which may be a
                    // different player from the one who stood the draft.
                    Casting.perform(waiting.toDiagram(List.of()), level, caster, at, waiting);
                    return;
                }
            }
            // Reached only when no filled draft stood in range, so casting next to a draft never
            // stands a second draft there.
            LastDrawn.Drawing last = LastDrawn.of(caster);
            Spell held = last == null ? null : last.figure();
            // Refuses to store the standing draft figure itself, so a draft can never hold another
            // draft.
            if (held == null || held == ScrivenerFigures.STANDING_DRAFT) {
                say(caster, "message.inkwright.standing_draft.nothing");
                return;
            }
            // The draft's figure is keyed by its exact position in DRAFTED, while its lifetime and
            // dimension live in STOOD; finishing a draft clears both.
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING, caster.m_20148_(), Standing.Kind.DRAFT));
            DRAFTED.put(at, held);
            Sfx.haze(level, at.m_82520_(0.0, 1.0, 0.0), 0.9, ScrivenerFigures.DRAFT_CHALK, 60);
            Sfx.shockwave(level, at, 1.2, ScrivenerFigures.DRAFT_CHALK);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144101_, SoundSource.BLOCKS, 0.8f, 1.2f);
            named(caster, "message.inkwright.standing_draft.left", Component.m_237115_(held.translationKey()));
        }
    }

    /** Stand a circle that redraws the figures cast within reach of it. */
    private static final class LearnersCircle implements SpellEffects.Effect {
        /**
         * Reach 10 is compared as 100 squared blocks in observed(). Each circle stands 6000 ticks,
         * five minutes, and redraws one stroke every 8 ticks.
         */
        static final int REACH = 10;
        static final int STANDING = 6000;
        static final int PAUSE = 8;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // No check is made for circles already nearby, so several can stand together and each
            // repeats every nearby cast.
            STOOD.add(new Standing(level.m_46472_(), at, level.m_46467_() + STANDING, caster.m_20148_(), Standing.Kind.LEARNER));
            Sfx.orbit(level, at.m_82520_(0.0, 0.5, 0.0), Orbit.Look.WEAVE, 7.0, ScrivenerFigures.LEARNER_PALE, 60);
            Sfx.shockwave(level, at, 8.0, ScrivenerFigures.LEARNER_PALE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144243_, SoundSource.PLAYERS, 0.8f, 0.7f);
            say(caster, "message.inkwright.learners_circle.stood");
        }
    }

    /** Arm the next cast to be amplified and drawn from the ground. */
    private static final class OverdrawnLine implements SpellEffects.Effect {
        static final int HELD = 600;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Two pockets share one 600-tick window. takes() spends the first on the next cast,
            // while fromGround() reads the second until the window ends.
            hold(caster, Held.Kind.OVERDRAWN_LINE, level.m_46467_() + HELD, 1);
            hold(caster, Held.Kind.OVERDRAWN_GROUND, level.m_46467_() + HELD, 1);
            Sfx.orbit(level, caster, Orbit.Look.HALO, 1.2, ScrivenerFigures.OVERDRAWN_RUST, 40);
            Sfx.scorch(level, caster.m_20182_(), 1.4, ScrivenerFigures.OVERDRAWN_RUST, 40);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144108_, SoundSource.PLAYERS, 0.7f, 0.7f);
            say(caster, "message.inkwright.overdrawn_line.armed");
        }
    }

    /** Empty a carried ink stack back into as much plain pigment. */
    private static final class DryPen implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Any ink stack qualifies, whatever its pigment, including a stack of 1.
            ItemStack pot = anyInk(caster);
            if (pot.m_41619_()) {
                say(caster, "message.inkwright.dry_pen.nothing");
                return;
            }
            // The whole stack is emptied, and the pigment returned equals its count, with nothing
            // lost.
            int emptied = pot.m_41613_();
            pot.m_41764_(0);
            ItemStack pigment = new ItemStack(Items.f_42499_, emptied);
            if (!caster.m_150109_().m_36054_(pigment)) {
                level.m_7967_(new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.6, at.f_82481_, pigment));
            }
            Sfx.orbit(level, caster, Orbit.Look.SWELL, 0.55, ScrivenerFigures.DRY_BONE, 40);
            Sfx.burst(level, caster.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.7, ScrivenerFigures.DRY_BONE);
            // Three vertical arcs are spaced 120 degrees apart on a circle of radius 0.16 around
            // the caster, each rising from 0.3 to 1.6 blocks.
            for (int i = 0; i < 3; i++) {
                double angle = 2 * Math.PI * i / 3;
                Sfx.arc(level, caster.m_20182_().m_82520_(Math.cos(angle) * 0.16, 0.3, Math.sin(angle) * 0.16),
                        caster.m_20182_().m_82520_(Math.cos(angle) * 0.16, 1.6, Math.sin(angle) * 0.16), ScrivenerFigures.DRY_BONE);
            }
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11769_, SoundSource.PLAYERS, 0.9f, 1.3f);
            count(caster, "message.inkwright.dry_pen.emptied", emptied);
        }
    }

    /** Hang the last drawn figure before the caster as a template. */
    private static final class PractisedEye implements SpellEffects.Effect {
        static final int HELD = 2400;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The pocket is armed before the figure is looked up, so it is armed even when the eye
            // falls back to its own figure.
            hold(caster, Held.Kind.PRACTISED_EYE, level.m_46467_() + HELD, 0);
            LastDrawn.Drawing last = LastDrawn.of(caster);
            Spell shown = last == null ? null : last.figure();
            if (shown == null) {
                shown = ScrivenerFigures.PRACTISED_EYE;
            }
            // The board is 1.6 times the look vector's horizontal parts ahead and 1.5 blocks up.
            // The look vector is not normalised first, so looking steeply up or down brings the
            // board closer.
            Vec3 board = caster.m_20182_().m_82520_(caster.m_20154_().f_82479_ * 1.6, 1.5, caster.m_20154_().f_82481_ * 1.6);
            // A stroke's x runs along the caster's right, so the board faces the caster.
            double flat = Math.hypot(caster.m_20154_().f_82479_, caster.m_20154_().f_82481_);
            // The right-hand direction is (-z, x) of the flattened look: looking along +z gives rx
            // = -1, rz = 0. Looking straight up or down leaves no horizontal part, so it falls
            // back to +x to avoid dividing by zero.
            double rx = flat < 1.0e-6 ? 1.0 : -caster.m_20154_().f_82481_ / flat;
            double rz = flat < 1.0e-6 ? 0.0 : caster.m_20154_().f_82479_ / flat;
            for (Stroke stroke : shown.sigil()) {
                for (int i = 0; i + 1 < stroke.size(); i++) {
                    // Each point's x runs along the right-hand direction and its y is negated, all
                    // scaled by 0.8. A stroke point at (0.5, 0.5) lands 0.4 to the caster's right
                    // and 0.4 below the board centre.
                    Sfx.arc(level, board.m_82520_(stroke.x(i) * 0.8 * rx, stroke.y(i) * -0.8, stroke.x(i) * 0.8 * rz),
                            board.m_82520_(stroke.x(i + 1) * 0.8 * rx, stroke.y(i + 1) * -0.8, stroke.x(i + 1) * 0.8 * rz), ScrivenerFigures.TEMPLATE_MINT);
                }
            }
            Sfx.orbit(level, caster, Orbit.Look.HALO, 0.6, ScrivenerFigures.TEMPLATE_MINT, 60);
            Sfx.haze(level, board, 0.9, ScrivenerFigures.TEMPLATE_MINT, 60);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_144052_, SoundSource.PLAYERS, 0.7f, 1.7f);
            named(caster, "message.inkwright.practised_eye.hung", Component.m_237115_(shown.translationKey()));
        }
    }

    /** Forget the last drawn figure; its mastery spreads over the figures that remain. */
    private static final class ForgottenFigure implements SpellEffects.Effect {
        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Forgetting and mastery both need a server player, so any other caster makes the
            // effect end without a message.
            ServerPlayer player = caster instanceof ServerPlayer wright ? wright : null;
            if (player == null) {
                return;
            }
            LastDrawn.Drawing last = LastDrawn.of(player);
            Spell losing = last == null ? null : last.figure();
            // The forgetting figure cannot forget itself; that case gets the "nothing" message.
            if (losing == null || losing == ScrivenerFigures.FORGOTTEN_FIGURE) {
                say(player, "message.inkwright.forgotten_figure.nothing");
                return;
            }
            Mastery mastery = player.getCapability(Mastery.MASTERY).orElse(null);
            // The figure is forgotten only when the mastery capability is present. If forget()
            // reports failure, no mastery is moved.
            if (mastery == null || !KnownSpells.forget(player, losing)) {
                say(player, "message.inkwright.forgotten_figure.nothing");
                return;
            }
            // Share the forgotten figure's mastery evenly among the figures still known.
            float spare = mastery.masteryOf(losing.id()) * 90f;
            // rest.remove guards against the forgotten figure still being listed after forget().
            // With no other figures known, the forgotten mastery is not passed on.
            List<Spell> rest = new ArrayList<>(KnownSpells.vocabularyOf(player).keySet());
            rest.remove(losing);
            if (!rest.isEmpty()) {
                // Worked example: mastery 0.6 gives a spare of 54; split over 3 remaining figures
                // that is 18 each, recorded as 18 / 90 = 0.2.
                float each = spare / rest.size();
                for (Spell other : rest) {
                    // Each remaining figure is recorded with 1f and its share scaled back by 90,
                    // so the shares add up to the forgotten figure's own mastery value.
                    mastery.record(other.id(), 1f, each / 90f);
                }
            }
            Sfx.orbit(level, player, Orbit.Look.PETALS, 0.8, ScrivenerFigures.FORGOTTEN_ASH, 60);
            Sfx.smoke(level, player.m_20182_().m_82520_(0.0, 1.2, 0.0), 0.9, ScrivenerFigures.FORGOTTEN_ASH, 40);
            level.m_5594_(null, player.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1f, 0.5f);
            named(player, "message.inkwright.forgotten_figure.gone", Component.m_237115_(losing.translationKey()));
        }
    }

    /** Arm the next ten casts to spend no ink, at a quarter more waste. Needs ink carried. */
    private static final class LongInk implements SpellEffects.Effect {
        static final int HELD = 12000; // ten minutes
        static final int CASTS = 10;
        static final float DIMMER = 1.25f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Ink is only required at the moment of placement; takes() does not check for ink
            // again on the ten casts that follow.
            if (anyInk(caster).m_41619_()) {
                say(caster, "message.inkwright.long_ink.nothing");
                return;
            }
            // The window is 12000 ticks, ten minutes, and the count is 10. The pocket ends at
            // whichever comes first, the tenth cast or the end of the window.
            hold(caster, Held.Kind.LONG_INK, level.m_46467_() + HELD, CASTS);
            Sfx.orbit(level, caster, Orbit.Look.SWELL, 0.5, ScrivenerFigures.LONG_UMBER, 60);
            Sfx.haze(level, caster.m_20182_().m_82520_(0.0, 1.0, 0.0), 0.55, ScrivenerFigures.LONG_UMBER, 60);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11770_, SoundSource.PLAYERS, 0.9f, 0.6f);
            count(caster, "message.inkwright.long_ink.stretched", CASTS);
        }
    }

    /** Arm the next cast to collapse on purpose. */
    private static final class DeliberateBotch implements SpellEffects.Effect {
        static final int HELD = 600;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Held for 600 ticks, thirty seconds. takes() releases it on the next cast and reports
            // it in the Hand's botch flag.
            hold(caster, Held.Kind.DELIBERATE_BOTCH, level.m_46467_() + HELD, 1);
            Sfx.orbit(level, caster, Orbit.Look.TEETH, 0.8, ScrivenerFigures.BOTCH_MAROON, 40);
            // The fracture is drawn at Hands.of(caster), not at the placement point.
            Sfx.fractureInAir(level, Hands.of(caster), 0.9, ScrivenerFigures.BOTCH_MAROON);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11983_, SoundSource.PLAYERS, 0.6f, 0.5f);
            say(caster, "message.inkwright.deliberate_botch.armed");
        }
    }

    /** The next cast wastes a tenth; the one after it, within five minutes, wastes double. */
    private static final class ColdStart implements SpellEffects.Effect {
        static final int HELD = 600;
        /**
         * 6000 ticks is five minutes: the window in which the cast after the discounted one pays
         * double.
         */
        static final int OWED = 6000;
        /**
         * Multiplies waste, so the discounted cast wastes a tenth of what it otherwise would;
         * DOUBLE then doubles the next cast's waste.
         */
        static final float FREE = 0.1f;
        static final float DOUBLE = 2f;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Only the start is armed here; takes() creates the COLD_DEBT pocket when it spends
            // this one.
            hold(caster, Held.Kind.COLD_START, level.m_46467_() + HELD, 1);
            Sfx.orbit(level, caster, Orbit.Look.HALO, 0.85, ScrivenerFigures.COLD_STEEL, 40);
            Sfx.frost(level, caster.m_20182_(), 1.1, ScrivenerFigures.COLD_STEEL);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_12376_, SoundSource.PLAYERS, 0.7f, 1.8f);
            say(caster, "message.inkwright.cold_start.armed");
        }
    }

    /** Open a ledger column; cast again beside one, it reads the column instead. */
    private static final class LedgerLine implements SpellEffects.Effect {
        /**
         * Reach 16 is the billing range in groundBilled; 24000 ticks is twenty minutes of
         * standing.
         */
        static final int REACH = 16;
        static final int STANDING = 24000; // twenty minutes

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A column within three blocks is read, not doubled.
            for (Standing one : List.copyOf(STOOD)) {
                // Uses three blocks, 9.0 squared, not the 16-block billing reach. The first column
                // found is read, and the method returns without opening a new one.
                if (one.kind() == Standing.Kind.LEDGER && one.dimension().equals(level.m_46472_())
                        && !(one.at().m_82557_(at) > 9.0)) {
                    List<String> lines = BILLED.getOrDefault(one.at(), List.of());
                    if (lines.isEmpty()) {
                        say(caster, "message.inkwright.ledger_line.nothing");
                    } else if (caster instanceof ServerPlayer reader) {
                        count(reader, "message.inkwright.ledger_line.entries", lines.size());
                        // Only the last 8 entries are shown, oldest first; with 12 entries,
                        // entries 5 to 12 are sent. Math.max keeps the start at 0 for shorter
                        // lists.
                        for (String line : lines.subList(Math.max(0, lines.size() - 8), lines.size())) {
                            // The false flag sends each entry to chat in gray instead of the
                            // action bar, so several lines can be shown one after another.
                            reader.m_5661_(Component.m_237113_(line).m_130940_(ChatFormatting.GRAY), false);
                        }
                    }
                    Sfx.orbit(level, one.at().m_82520_(0.0, 1.4, 0.0), Orbit.Look.TEETH, 0.55, ScrivenerFigures.LEDGER_GREEN, 40);
                    return;
                }
            }
            // A new column starts at the placement point with no entries; BILLED.put replaces any
            // list left at that exact position.
            Standing ledger = new Standing(level.m_46472_(), at, level.m_46467_() + STANDING, caster.m_20148_(), Standing.Kind.LEDGER);
            STOOD.add(ledger);
            // The list is created before showLedger so the first arc shows a count of zero, and
            // groundBilled can append to it at once.
            BILLED.put(at, new ArrayList<>());
            // Show the column at once, not only on a later tick.
            showLedger(level, ledger);
            Sfx.orbit(level, at.m_82520_(0.0, 1.4, 0.0), Orbit.Look.TEETH, 0.55, ScrivenerFigures.LEDGER_GREEN, 60);
            Sfx.shockwave(level, at, 1.3, ScrivenerFigures.LEDGER_GREEN);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11714_, SoundSource.BLOCKS, 0.9f, 1.1f);
            say(caster, "message.inkwright.ledger_line.opened");
        }
    }
}
