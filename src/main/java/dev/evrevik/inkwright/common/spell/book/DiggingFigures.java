package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Toil;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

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
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.FallingBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The underground figures.
 *
 * <ul>
 *   <li><b>adit</b> drives a passage forward, one two-by-two face at a time,
 *       stopping at bedrock, block entities, fluid or ore;
 *   <li><b>deadfall_watch</b> lays a one-minute watch where you stand and
 *       marks the nearest unsupported blocks above it;
 *   <li><b>dowser</b> finds the nearest water or lava, and the wright gets a
 *       figure for how far it is;
 *   <li><b>assay</b> reads a block -- what it is, what it gives -- and writes
 *       both up for the wright;
 *   <li><b>winze</b> sinks a shaft straight down, with a ladder on the wall
 *       the wright faces;
 *   <li><b>chokedamp</b> reads the enclosed, roofed air around;
 *   <li><b>prop</b> holds falling blocks in the column above a block for ten
 *       minutes;
 *   <li><b>ore_sense</b> outlines every block of the kind held in the main
 *       hand nearby;
 *   <li><b>sump_pump</b> keeps lifting water around it for five minutes;
 *   <li><b>backfill</b> fills the covered air around with the commonest spoil;
 *   <li><b>cage</b> hangs a cage where the wright stands, and rides it up or
 *       down as the wright looks.
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class DiggingFigures {

    private DiggingFigures() {}

    private static final int ADIT_DARK        = 0xFF5A5148;
    private static final int WARNING_RED      = 0xFFC4423A;
    private static final int DOWSER_GREEN     = 0xFF6FBFA0;
    private static final int ASSAY_WHITE      = 0xFFEFE7D2;
    private static final int WINZE_BLACK      = 0xFF3E3A36;
    private static final int CHOKE_YELLOW     = 0xFFC8B84A;
    private static final int PROP_GOLD        = 0xFFD5A94A;
    private static final int ORE_BLUE         = 0xFF5FA8D8;
    private static final int PUMP_BLUE        = 0xFF4E8FC0;
    private static final int BACKFILL_BROWN   = 0xFF8A7458;
    private static final int CAGE_AMBER       = 0xFFE0A860;

    // ---- the figures ----

    /** Drive a passage the way the wright is looking. */
    public static final Spell ADIT = ModSpells.register("adit",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE,
            List.of(),
            List.of(
                    // the passage mouth -- a square opening
                    Stroke.polyline(-0.86f,  0.72f, -0.86f, -0.20f),
                    Stroke.polyline( 0.86f,  0.72f,  0.86f, -0.20f),
                    Stroke.polyline(-0.92f, -0.20f,  0.92f, -0.20f),
                    Stroke.polyline(-0.92f, -0.34f,  0.92f, -0.34f),
                    Stroke.polyline(-0.86f, -0.34f, -0.86f, -0.48f),
                    Stroke.polyline( 0.86f, -0.34f,  0.86f, -0.48f),
                    // the dark going back from it
                    Stroke.polyline(-0.58f,  0.72f, -0.58f,  0.02f),
                    Stroke.polyline( 0.58f,  0.72f,  0.58f,  0.02f),
                    Stroke.polyline(-0.58f,  0.02f,  0.58f,  0.02f),
                    Stroke.polyline(-0.34f,  0.72f, -0.34f,  0.20f),
                    Stroke.polyline( 0.34f,  0.72f,  0.34f,  0.20f),
                    Stroke.polyline(-0.34f,  0.20f,  0.34f,  0.20f),
                    // and the last of it, far off
                    Stroke.polyline(-0.14f,  0.72f, -0.14f,  0.36f),
                    Stroke.polyline( 0.14f,  0.72f,  0.14f,  0.36f),
                    Stroke.polyline(-0.14f,  0.36f,  0.14f,  0.36f)));

    /** Rocks about to fall, near the wright. */
    public static final Spell DEADFALL_WATCH = ModSpells.register("deadfall_watch",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the rock, seen in section -- a face of it above
                    Stroke.polyline(-0.88f, -0.62f,  0.88f, -0.62f),
                    Stroke.polyline(-0.88f, -0.36f,  0.88f, -0.36f),
                    Stroke.polyline(-0.88f, -0.62f, -0.88f, -0.36f),
                    Stroke.polyline( 0.88f, -0.62f,  0.88f, -0.36f),
                    // its ceiling, studded with hanging stones
                    Stroke.polyline(-0.52f, -0.36f, -0.42f, -0.10f),
                    Stroke.polyline(-0.20f, -0.36f, -0.26f, -0.06f),
                    Stroke.polyline( 0.12f, -0.36f,  0.20f, -0.08f),
                    Stroke.polyline( 0.48f, -0.36f,  0.40f, -0.12f),
                    Stroke.polyline(-0.42f, -0.10f, -0.34f,  0.16f),
                    Stroke.polyline(-0.26f, -0.06f, -0.18f,  0.22f),
                    Stroke.polyline( 0.20f, -0.08f,  0.28f,  0.18f),
                    Stroke.polyline( 0.40f, -0.12f,  0.34f,  0.14f),
                    // and the notched watches holding them in
                    Stroke.polyline(-0.66f,  0.46f, -0.30f,  0.46f),
                    Stroke.polyline(-0.06f,  0.46f,  0.30f,  0.46f),
                    Stroke.polyline( 0.54f,  0.46f,  0.86f,  0.46f)));

    /** The nearest water or lava. */
    public static final Spell DOWSER = ModSpells.register("dowser",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the forked twig
                    Stroke.polyline(-0.74f, -0.66f, -0.20f, -0.06f),
                    Stroke.polyline( 0.74f, -0.66f,  0.20f, -0.06f),
                    Stroke.polyline(-0.20f, -0.06f,  0.20f, -0.06f),
                    Stroke.polyline( 0.00f, -0.06f,  0.00f,  0.30f),
                    // its two hands
                    Stroke.polyline(-0.74f, -0.66f, -0.62f, -0.78f),
                    Stroke.polyline( 0.74f, -0.66f,  0.62f, -0.78f),
                    Stroke.polyline(-0.66f, -0.44f, -0.50f, -0.44f),
                    Stroke.polyline( 0.66f, -0.44f,  0.50f, -0.44f),
                    // and what it is dipping for
                    Stroke.polyline(-0.12f,  0.30f,  0.12f,  0.30f),
                    Stroke.polyline( 0.00f,  0.42f,  0.00f,  0.54f),
                    Stroke.polyline( 0.00f,  0.62f,  0.00f,  0.74f),
                    // how far down it is
                    Stroke.arc(0.00f, 0.86f, 0.14f, 200.0f, 140.0f),
                    Stroke.arc(0.00f, 0.86f, 0.26f, 210.0f, 120.0f),
                    Stroke.polyline(-0.40f,  0.16f, -0.28f,  0.28f),
                    Stroke.polyline( 0.40f,  0.16f,  0.28f,  0.28f)));

    /** What a block is, and what it gives. */
    public static final Spell ASSAY = ModSpells.register("assay",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_REVEAL,
            List.of(),
            List.of(
                    // two blocks on a balance
                    Stroke.polyline(-0.82f, -0.30f, -0.14f, -0.30f,
                                    -0.14f,  0.34f, -0.82f,  0.34f, -0.82f, -0.30f),
                    Stroke.polyline( 0.14f, -0.30f,  0.82f, -0.30f,
                                     0.82f,  0.34f,  0.14f,  0.34f,  0.14f, -0.30f),
                    // their faces written up in two hands below
                    Stroke.polyline(-0.62f, -0.10f, -0.34f, -0.10f),
                    Stroke.polyline(-0.66f,  0.06f, -0.30f,  0.06f),
                    Stroke.polyline(-0.58f,  0.20f, -0.38f,  0.20f),
                    Stroke.polyline( 0.34f, -0.10f,  0.62f, -0.10f),
                    Stroke.polyline( 0.30f,  0.06f,  0.66f,  0.06f),
                    Stroke.polyline( 0.38f,  0.20f,  0.58f,  0.20f),
                    // a tray carrying them
                    Stroke.polyline(-0.90f,  0.52f,  0.90f,  0.52f),
                    Stroke.polyline(-0.70f,  0.52f, -0.70f,  0.72f),
                    Stroke.polyline( 0.70f,  0.52f,  0.70f,  0.72f),
                    // and a needle resting on the beam
                    Stroke.polyline(-0.06f, -0.62f,  0.06f, -0.62f),
                    Stroke.polyline( 0.00f, -0.62f,  0.00f, -0.44f),
                    Stroke.polyline(-0.20f, -0.50f, -0.06f, -0.62f),
                    Stroke.polyline( 0.20f, -0.50f,  0.06f, -0.62f)));

    /** Sink a shaft down the column. */
    public static final Spell WINZE = ModSpells.register("winze",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the shaft punched down into the page
                    Stroke.polyline(-0.44f, -0.52f, -0.44f,  0.84f),
                    Stroke.polyline( 0.44f, -0.52f,  0.44f,  0.84f),
                    // its collar, set in the ground
                    Stroke.polyline(-0.72f, -0.52f, -0.44f, -0.52f),
                    Stroke.polyline( 0.44f, -0.52f,  0.72f, -0.52f),
                    Stroke.polyline(-0.72f, -0.52f, -0.72f, -0.70f),
                    Stroke.polyline( 0.72f, -0.52f,  0.72f, -0.70f),
                    // a ladder climbing its far wall
                    Stroke.polyline(-0.30f, -0.30f, -0.30f,  0.84f),
                    Stroke.polyline(-0.10f, -0.30f, -0.10f,  0.84f),
                    Stroke.polyline(-0.30f, -0.16f, -0.10f, -0.16f),
                    Stroke.polyline(-0.30f,  0.06f, -0.10f,  0.06f),
                    Stroke.polyline(-0.30f,  0.28f, -0.10f,  0.28f),
                    Stroke.polyline(-0.30f,  0.50f, -0.10f,  0.50f),
                    Stroke.polyline(-0.30f,  0.72f, -0.10f,  0.72f),
                    // and the spoil coming up it
                    Stroke.polyline( 0.16f,  0.10f,  0.30f,  0.10f),
                    Stroke.polyline( 0.16f,  0.46f,  0.30f,  0.46f)));

    /** Mark the still, enclosed air around. */
    public static final Spell CHOKEDAMP = ModSpells.register("chokedamp",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL,
            List.of(),
            List.of(
                    // the passage roof it threatens
                    Stroke.polyline(-0.88f,  0.66f,  0.88f,  0.66f),
                    // air dead-ended in the pockets
                    Stroke.arc(-0.56f,  0.40f, 0.26f, 180.0f, 180.0f),
                    Stroke.arc(-0.10f,  0.36f, 0.30f, 180.0f, 180.0f),
                    Stroke.arc( 0.44f,  0.42f, 0.24f, 180.0f, 180.0f),
                    Stroke.arc(-0.34f,  0.06f, 0.22f, 180.0f, 180.0f),
                    Stroke.arc( 0.20f,  0.02f, 0.26f, 180.0f, 180.0f),
                    // and the body that will not move
                    Stroke.polyline(-0.68f, -0.16f, -0.52f, -0.34f),
                    Stroke.polyline(-0.20f, -0.24f, -0.04f, -0.44f),
                    Stroke.polyline( 0.30f, -0.20f,  0.46f, -0.40f),
                    Stroke.polyline(-0.52f, -0.34f, -0.60f, -0.56f),
                    Stroke.polyline(-0.04f, -0.44f, -0.14f, -0.66f),
                    Stroke.polyline( 0.46f, -0.40f,  0.38f, -0.62f)));

    /** Set a prop on the touched block. */
    public static final Spell PROP = ModSpells.register("prop",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the cap the prop carries
                    Stroke.polyline(-0.80f, -0.66f,  0.80f, -0.66f),
                    // the post -- two legs that part and set
                    Stroke.polyline(-0.16f, -0.66f, -0.16f,  0.56f),
                    Stroke.polyline( 0.16f, -0.66f,  0.16f,  0.56f),
                    Stroke.polyline(-0.36f,  0.56f,  0.36f,  0.56f),
                    Stroke.polyline(-0.36f,  0.56f, -0.36f,  0.72f),
                    Stroke.polyline( 0.36f,  0.56f,  0.36f,  0.72f),
                    Stroke.polyline(-0.36f,  0.72f,  0.36f,  0.72f),
                    // the wedge that wrings it home
                    Stroke.polyline(-0.16f, -0.46f, -0.34f, -0.34f),
                    Stroke.polyline( 0.16f, -0.46f,  0.34f, -0.34f),
                    Stroke.polyline(-0.34f, -0.34f, -0.16f, -0.30f),
                    Stroke.polyline( 0.34f, -0.34f,  0.16f, -0.30f),
                    // and the roof far up, now held apart from the floor
                    Stroke.polyline(-0.62f, -0.50f, -0.62f, -0.30f),
                    Stroke.polyline( 0.62f, -0.50f,  0.62f, -0.30f),
                    Stroke.polyline(-0.44f, -0.66f, -0.44f, -0.80f),
                    Stroke.polyline( 0.44f, -0.66f,  0.44f, -0.80f)));

    /** Show every block of the held kind nearby. */
    public static final Spell ORE_SENSE = ModSpells.register("ore_sense",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_REVEAL,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    // a seam, undulating through the rock
                    Stroke.polyline(-0.92f,  0.10f, -0.52f, -0.16f,
                                    -0.06f,  0.06f,  0.40f, -0.20f,  0.92f,  0.04f),
                    // ore in it, dark and unnamed
                    Stroke.polyline(-0.86f, -0.54f, -0.68f, -0.36f),
                    Stroke.polyline(-0.56f, -0.60f, -0.38f, -0.42f),
                    Stroke.polyline(-0.24f, -0.52f, -0.06f, -0.34f),
                    Stroke.polyline( 0.08f, -0.62f,  0.26f, -0.44f),
                    Stroke.polyline( 0.40f, -0.54f,  0.58f, -0.36f),
                    Stroke.polyline( 0.70f, -0.60f,  0.88f, -0.42f),
                    Stroke.polyline(-0.86f,  0.44f, -0.68f,  0.62f),
                    Stroke.polyline(-0.56f,  0.36f, -0.38f,  0.54f),
                    Stroke.polyline(-0.24f,  0.46f, -0.06f,  0.64f),
                    Stroke.polyline( 0.08f,  0.38f,  0.26f,  0.56f),
                    Stroke.polyline( 0.40f,  0.46f,  0.58f,  0.64f),
                    Stroke.polyline( 0.70f,  0.36f,  0.88f,  0.54f),
                    // the pan
                    Stroke.circle(-0.06f, 0.06f, 0.16f)));

    /** Lift water within a standing radius, a while. */
    public static final Spell SUMP_PUMP = ModSpells.register("sump_pump",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the engine block
                    Stroke.polyline(-0.22f,  0.76f, -0.22f, -0.28f),
                    Stroke.polyline( 0.22f,  0.76f,  0.22f, -0.28f),
                    Stroke.polyline(-0.22f, -0.28f,  0.22f, -0.28f),
                    // its bearing yoke
                    Stroke.polyline(-0.44f,  0.76f,  0.44f,  0.76f),
                    // the throat going down
                    Stroke.polyline( 0.22f, -0.06f,  0.62f, -0.06f),
                    Stroke.polyline( 0.62f, -0.06f,  0.62f,  0.16f),
                    // and the pipe the liquid comes up
                    Stroke.polyline(-0.22f, -0.16f, -0.72f, -0.44f),
                    Stroke.polyline(-0.72f, -0.44f, -0.86f, -0.30f),
                    // the rings it sets going
                    Stroke.arc(0.62f, 0.44f, 0.28f, 250.0f, 110.0f),
                    Stroke.arc(0.62f, 0.62f, 0.20f, 250.0f, 110.0f)));

    /** Fill open volume with matching spoil. */
    public static final Spell BACKFILL = ModSpells.register("backfill",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND,
            List.of(),
            List.of(
                    // the bin
                    Stroke.polyline(-0.86f, -0.60f, -0.86f,  0.60f),
                    Stroke.polyline( 0.86f, -0.60f,  0.86f,  0.60f),
                    Stroke.polyline(-0.86f, -0.60f,  0.86f, -0.60f),
                    Stroke.polyline(-0.86f,  0.60f,  0.86f,  0.60f),
                    // filling it with spoil in two layers
                    Stroke.polyline(-0.60f, -0.10f, -0.34f, -0.10f),
                    Stroke.polyline( 0.60f, -0.10f,  0.34f, -0.10f),
                    Stroke.polyline(-0.34f, -0.10f, -0.44f, -0.24f),
                    Stroke.polyline( 0.34f, -0.10f,  0.44f, -0.24f),
                    // the shovel driving it in
                    Stroke.polyline(-0.52f,  0.60f,  0.00f,  0.14f),
                    Stroke.polyline( 0.00f,  0.14f,  0.52f,  0.60f)));

    /** A cage on a rope, ridden by the wright, a while. */
    public static final Spell CAGE = ModSpells.register("cage",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the rope going up to the head
                    Stroke.polyline(0.00f, -0.86f, 0.00f, -0.52f),
                    Stroke.polyline(-0.46f, -0.52f, 0.46f, -0.52f),
                    // the cage -- bars round the sides
                    Stroke.polyline(-0.46f, -0.52f, -0.46f,  0.44f),
                    Stroke.polyline( 0.46f, -0.52f,  0.46f,  0.44f),
                    // its floor and roof
                    Stroke.polyline(-0.58f,  0.44f,  0.58f,  0.44f),
                    Stroke.polyline(-0.58f,  0.44f, -0.58f,  0.60f),
                    Stroke.polyline( 0.58f,  0.44f,  0.58f,  0.60f),
                    Stroke.polyline(-0.58f,  0.60f,  0.58f,  0.60f),
                    // the bars themselves
                    Stroke.polyline(-0.24f, -0.52f, -0.24f,  0.44f),
                    Stroke.polyline( 0.24f, -0.52f,  0.24f,  0.44f),
                    Stroke.polyline(-0.46f, -0.20f,  0.46f, -0.20f),
                    Stroke.polyline(-0.46f,  0.12f,  0.46f,  0.12f),
                    // and what holds it in the air
                    Stroke.polyline(-0.80f, -0.72f, -0.80f,  0.78f),
                    Stroke.polyline( 0.80f, -0.72f,  0.80f,  0.78f),
                    Stroke.polyline(-0.30f, -0.62f,  0.30f, -0.62f)));

    // ---- effects ----

    public static void install() {
        SpellEffects.register(ADIT, new Adit());
        SpellEffects.register(DEADFALL_WATCH, new DeadfallWatch());
        SpellEffects.register(DOWSER, new Dowser());
        SpellEffects.register(ASSAY, new Assay());
        SpellEffects.register(WINZE, new Winze());
        SpellEffects.register(CHOKEDAMP, new Chokedamp());
        SpellEffects.register(PROP, new Prop());
        SpellEffects.register(ORE_SENSE, new OreSense());
        SpellEffects.register(SUMP_PUMP, new SumpPump());
        SpellEffects.register(BACKFILL, new Backfill());
        SpellEffects.register(CAGE, new Cage());

        // The arguments each figure's effect text is formatted with.
        Reading.formatEffect("adit",            () -> new Object[]{ Adit.REACH });
        // Durations are in ticks; dividing by 20 gives seconds: 1200 / 20 = 60.
        Reading.formatEffect("deadfall_watch",  () -> new Object[]{ DeadfallWatch.STANDING / 20,
                                                                  DeadfallWatch.REACH });
        Reading.formatEffect("dowser",          () -> new Object[]{ Dowser.REACH });
        Reading.formatEffect("winze",           () -> new Object[]{ Winze.DEEP });
        Reading.formatEffect("chokedamp",       () -> new Object[]{ Chokedamp.REACH });
        // 12000 ticks / 20 = 600 seconds.
        Reading.formatEffect("prop",            () -> new Object[]{ Prop.STANDING / 20 });
        Reading.formatEffect("ore_sense",       () -> new Object[]{ OreSense.REACH,
                                                                  OreSense.SHOWN / 20 });
        // 6000 ticks / 20 = 300 seconds.
        Reading.formatEffect("sump_pump",       () -> new Object[]{ SumpPump.STANDING / 20,
                                                                  SumpPump.REACH });
        Reading.formatEffect("backfill",        () -> new Object[]{ Backfill.REACH });
        // LIFT goes out as squares, and 6000 ticks / 20 gives 300 seconds.
        Reading.formatEffect("cage",            () -> new Object[]{ Cage.LIFT,
                                                                  Cage.STANDING / 20 });
    }

    // ---- adit -- drive a passage the wright is looking down ----

    private static final class Adit implements SpellEffects.Effect {

        /**
         * REACH counts faces, and each face is one square along.
         */
        static final int REACH = 16;

        static final int PACE = 4;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Direction along = AfternoonFigures.squared(caster.m_20154_());
            BlockPos mouth = BlockPos.m_274446_(at);

            // step keeps the drive going while it returns true; false ends it.
            Toil.start(level, new Drive(level, caster, mouth, along)::step, PACE);

            // The 16.0 is the adit's length written out. It doesn't follow REACH.
            Sfx.arc(level, at.m_82520_(0, 1.0, 0),
                    at.m_82520_(along.m_122429_() * 16.0, 1.0, along.m_122431_() * 16.0),
                    ADIT_DARK);
            Sfx.smoke(level, at.m_82520_(0, 1.0, 0), 1.3, ADIT_DARK, 40);
            Sfx.shake(level, at, 0.3f, 7.0, 30);
            level.m_5594_(null, mouth, SoundEvents.f_12442_, SoundSource.BLOCKS, 1.0f, 0.7f);
        }
    }

    /** One adit's forward march, stepped by {@link Toil}. */
    private static final class Drive {
        private final ServerLevel level;
        private final Player wright;
        private final BlockPos mouth;
        private final Direction along;
        private int driven;
        private boolean stopped;

        Drive(ServerLevel level, Player wright, BlockPos mouth, Direction along) {
            this.level = level;
            this.wright = wright;
            this.mouth = mouth;
            this.along = along;
        }

        boolean step() {
            // The drive ends on the step after the last face. The call after the 16th face reports
            // 16 and returns false.
            if (stopped || driven >= Adit.REACH) {
                tell();
                return false;
            }

            // driven + 1 keeps the mouth itself uncut. With nothing driven yet, the first face is
            // one square along from the mouth.
            BlockPos face = mouth.m_5484_(along, driven + 1);
            List<BlockPos> seats = faceOf(face, along);

            // Every seat of the face is checked before any of it is cut.
            for (BlockPos seat : seats) {
                // A face with bedrock, a block entity, fluid or an ore in any one of its four
                // seats is left whole. stopped makes any later step only report.
                if (worthStopping(level, seat)) {
                    stopped = true;
                    Sfx.burst(level, Vec3.m_82512_(seat), 0.6, ADIT_DARK);
                    tell();
                    return false;
                }
            }
            for (BlockPos seat : seats) {
                // Seats drivable refuses, air among them, are passed over, and the face still
                // counts as driven.
                if (drivable(level, seat)) {
                    level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                }
            }

            driven++;
            Sfx.smoke(level, Vec3.m_82512_(face), 0.35, ADIT_DARK, 12);
            return true;
        }

        /**
         * Only a server player is told. The count is of faces driven.
         */
        private void tell() {
            if (wright instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_(
                        stopped ? "message.inkwright.adit.stopped"
                                : "message.inkwright.adit.driven", driven), true);
            }
        }
    }

    /** The four seats a square face of the adit takes: two wide, two tall. */
    public static List<BlockPos> faceOf(BlockPos at, Direction along) {
        // The face is the seat ahead, the one above it, and the pair beside them on one side. The
        // passage thus runs two wide and two tall, with the wright's line as one of its two
        // columns.
        Direction side = along.m_122427_();
        return List.of(at, at.m_7494_(), at.m_121945_(side), at.m_121945_(side).m_7494_());
    }

    /** Cuttable rock: a real block, not bedrock, no block entity, no fluid, breakable. */
    public static boolean drivable(ServerLevel level, BlockPos seat) {
        BlockState state = level.m_8055_(seat);
        // The last test keeps out states whose value there is negative, the unbreakable ones.
        return !state.m_60795_()
                && !state.m_60713_(Blocks.f_50752_)
                && !state.m_155947_()
                && state.m_60819_().m_76178_()
                && state.m_60800_(level, seat) >= 0;
    }

    /** Anything that should stop the drive: bedrock, a block entity, fluid, an ore. */
    public static boolean worthStopping(ServerLevel level, BlockPos seat) {
        BlockState state = level.m_8055_(seat);
        if (state.m_60713_(Blocks.f_50752_) || state.m_155947_()) return true;
        if (!state.m_60819_().m_76178_()) return true;
        return isOre(state);
    }

    /** The vanilla ore tags, plus a few ore blocks by name. */
    public static boolean isOre(BlockState state) {
        return state.m_204336_(BlockTags.f_144262_)
                || state.m_204336_(BlockTags.f_144258_)
                || state.m_204336_(BlockTags.f_13043_)
                || state.m_204336_(BlockTags.f_144264_)
                || state.m_204336_(BlockTags.f_144259_)
                || state.m_204336_(BlockTags.f_144263_)
                || state.m_204336_(BlockTags.f_144261_)
                || state.m_204336_(BlockTags.f_144260_)
                || state.m_60713_(Blocks.f_50722_)
                || state.m_60713_(Blocks.f_50331_)
                || state.m_60713_(Blocks.f_49998_);
    }

    // ---- deadfall_watch -- mark the loose stones in sight ----

    private static final class DeadfallWatch implements SpellEffects.Effect {

        static final int REACH = 8;

        /** One minute. */
        static final int STANDING = 20 * 60;

        /** Ticks between redraws. */
        static final int BEAT = 40;

        /** Most loose stones marked at once. */
        static final int MOST_SHOWN = 12;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<BlockPos> loose = unsupportedIn(level, BlockPos.m_274446_(at));

            Watch watch = new Watch(level.m_46472_(), BlockPos.m_274446_(at),
                    level.m_46467_() + STANDING, new HashSet<>());
            WATCHES.add(watch);

            // The count goes out once; the watch then redraws the loose
            // stones on its beat.
            Sfx.shockwave(level, at, 8.0, WARNING_RED);
            showLoose(level, watch, loose, level.m_46467_());
            Sfx.orbit(level, at, Orbit.Look.TEETH, 4.3, WARNING_RED, 60);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_144212_, SoundSource.BLOCKS, 0.8f, 0.6f);
            // The count is every loose seat found, though only the nearest twelve are marked.
            count(caster, "message.inkwright.deadfall_watch.marked", loose.size());
        }
    }

    /** A standing watch: where, until when, and which loose seats it currently marks. */
    private record Watch(ResourceKey<Level> dimension, BlockPos at, long until, Set<BlockPos> shown) {}

    /**
     * A plain ArrayList, added to on casting and walked on the server tick, so both must stay on
     * one thread. Each watch's shown set is its own and is changed in place on every redraw.
     */
    private static final List<Watch> WATCHES = new ArrayList<>();

    public static int watchesStanding() {
        return WATCHES.size();
    }

    public static void keepWatches(MinecraftServer server, long now) {
        Iterator<Watch> standing = WATCHES.iterator();
        while (standing.hasNext()) {
            Watch watch = standing.next();
            ServerLevel level = server.m_129880_(watch.dimension());
            // A watch is kept through its until tick and dropped on the tick after. A watch whose
            // dimension is gone is dropped without its marks being taken down, since there is no
            // level to take them from.
            if (level == null || now > watch.until()) {
                standing.remove();
                if (level != null) {
                    for (BlockPos seat : watch.shown()) {
                        Sfx.unstand(level, fallFrom(seat), DEADFALL_WATCH, looseKey(watch, seat), 1.0);
                    }
                }
                continue;
            }
            // Redraws happen only on this watch's beat, only with someone within 8 squares, and
            // only when every chunk the scan touches is loaded. The reach is REACH + 1 because
            // unsupported also reads the seat below and the four beside each scanned seat.
            if (Sfx.onBeat(now, DeadfallWatch.BEAT, Sfx.standingKey(watch.dimension(), watch.at(), watch.until()))
                    && Sfx.watched(level, Vec3.m_82512_(watch.at()), 8.0)
                    && loadedAround(level, watch.at(), DeadfallWatch.REACH + 1)) {
                showLoose(level, watch, unsupportedIn(level, watch.at()), now);
            }
        }
    }

    /** Marks the nearest loose seats and clears the marks of those no longer shown. */
    private static void showLoose(ServerLevel level, Watch watch, List<BlockPos> loose, long now) {
        // The sort runs on a copy, so the caller's list keeps its scan order. It orders by squared
        // distance from the watch's middle and is stable, so ties keep scan order.
        List<BlockPos> nearest = new ArrayList<>(loose);
        nearest.sort(Comparator.comparingDouble(seat -> seat.m_123331_(watch.at())));
        Set<BlockPos> shown = new HashSet<>();
        int life = Sfx.standingLife(DeadfallWatch.BEAT, now, watch.until());
        for (BlockPos seat : nearest.subList(0, Math.min(DeadfallWatch.MOST_SHOWN, nearest.size()))) {
            int key = looseKey(watch, seat);
            // The key set here is the one unstand is later given to take this mark down. Both must
            // come from looseKey with the same watch and seat.
            try (Sfx.As as = Sfx.as(DEADFALL_WATCH, key, life)) {
                Sfx.haze(level, fallFrom(seat), 0.35, WARNING_RED, life);
            }
            shown.add(seat);
        }
        // Seats marked last beat that have fallen out of the nearest twelve, or are no longer
        // loose, have their marks taken down. Seats still shown are simply drawn again.
        for (BlockPos was : watch.shown()) {
            if (!shown.contains(was)) {
                Sfx.unstand(level, fallFrom(was), DEADFALL_WATCH, looseKey(watch, was), 1.0);
            }
        }
        // The record holds this same set, so it is refilled in place, not replaced.
        watch.shown().clear();
        watch.shown().addAll(shown);
    }

    private static Vec3 fallFrom(BlockPos seat) {
        return Vec3.m_82539_(seat).m_82520_(0.0, -2.4, 0.0);
    }

    /**
     * The key joins the watch's dimension, middle and end tick with the seat, so each watch marks
     * each seat under its own key. Two watches alike in all three would share keys.
     */
    private static int looseKey(Watch watch, BlockPos seat) {
        return Sfx.standingKey(watch.dimension(), watch.at(), watch.until(), seat);
    }

    /** Whether every chunk within the reach of the middle is loaded. */
    private static boolean loadedAround(ServerLevel level, BlockPos middle, int reach) {
        // Block x and z become chunk coordinates by shifting right four bits, which floors
        // negatives. With x running from 91 to 109 the chunks are 5 to 6, and -3 gives chunk -1.
        // Each chunk is then tested at its corner block, x << 4 and z << 4, at the middle's
        // height.
        for (int x = (middle.m_123341_() - reach) >> 4; x <= (middle.m_123341_() + reach) >> 4; x++) {
            for (int z = (middle.m_123343_() - reach) >> 4; z <= (middle.m_123343_() + reach) >> 4; z++) {
                if (!level.m_46749_(new BlockPos(x << 4, middle.m_123342_(), z << 4))) {
                    return false;
                }
            }
        }
        return true;
    }

    /** Loose seats in the upper half of the sphere around the middle. */
    public static List<BlockPos> unsupportedIn(ServerLevel level, BlockPos middle) {
        List<BlockPos> found = new ArrayList<>();
        for (int x = -DeadfallWatch.REACH; x <= DeadfallWatch.REACH; x++)
        for (int y = 0; y <= DeadfallWatch.REACH; y++)
        for (int z = -DeadfallWatch.REACH; z <= DeadfallWatch.REACH; z++) {
            BlockPos seat = middle.m_7918_(x, y, z);
            // 64.0 is REACH squared, written out. y starts at 0, so seats level with the middle
            // count as well as those above. For example, (8, 0, 0) is in at 64, while (6, 6, 0) is
            // out at 72.
            if (seat.m_123331_(middle) <= 64.0 && unsupported(level, seat)) {
                found.add(seat.m_7949_());
            }
        }
        return found;
    }

    /** A solid block with air below it and no solid block beside it. */
    public static boolean unsupported(ServerLevel level, BlockPos seat) {
        BlockState state = level.m_8055_(seat);
        if (state.m_60795_() || !state.m_60804_(level, seat)) return false;
        // Only air below leaves a block unsupported. Any other state there, fluid included, holds
        // it up.
        if (!level.m_8055_(seat.m_7495_()).m_60795_()) return false;
        // One neighbour on any of the four sides that passes the same test as the block itself
        // also holds it.
        for (Direction face : Direction.Plane.HORIZONTAL) {
            if (level.m_8055_(seat.m_121945_(face)).m_60804_(level, seat.m_121945_(face))) return false;
        }
        return true;
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The event fires for both phases. Taking END alone runs all of this once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // One clock, read here, is compared against the until ticks of every dimension's watches,
        // props, pumps and cages.
        long now = server.m_129783_().m_46467_();
        keepWatches(server, now);
        // A prop goes once it is past its end tick or once it is taken. A prop whose seat isn't
        // loaded is not judged taken and stays until it runs out.
        PROPS.removeIf(p -> now > p.until() || propTaken(server, p));
        // Pumps lift every 20 server ticks, SumpPump.BEAT written out. This counter is the
        // server's own, not the level clock above.
        if (!PUMPS.isEmpty() && server.m_129921_() % 20 == 0) runPumps(server, now);
        // Cages carry riders every tick. The third argument is their beat, every 10 ticks,
        // matching Cage.BEAT.
        if (!CAGES.isEmpty()) rideCages(server, now, server.m_129921_() % 10 == 0);
    }

    // ---- the cage -- ride the wright up and down ----

    /**
     * Standing marks are redrawn on the beat as the cage rides each new
     * square, and everything in the cage is carried every tick.
     */
    private static final class Cage implements SpellEffects.Effect {

        /** How far from where it was hung the cage may ride, up or down. */
        static final int LIFT = 24;

        /** Five minutes hanging. */
        static final int STANDING = 20 * 60 * 5;

        static final int PACE = 1;
        static final int BEAT = 10;

        /** How near the centre counts as being in the cage. */
        static final double RIDES_WITHIN = 1.6;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Riding cage = new Riding(level.m_46472_(), BlockPos.m_274446_(at),
                    BlockPos.m_274446_(at), level.m_46467_() + STANDING);

            // One cage a wright: hanging a second takes the old one down.
            Riding before = CAGES.put(caster.m_20148_(), cage);
            if (before != null) {
                // The old cage may hang in another dimension, so its level is looked up from its
                // own key. The new cage is drawn after the old marks are gone.
                ServerLevel was = level.m_7654_().m_129880_(before.dimension());
                if (was != null) endCage(was, caster.m_20148_(), before);
            }

            drawCage(level, caster.m_20148_(), cage, level.m_46467_());
            Sfx.orbit(level, at, Orbit.Look.HALO, 1.5, CAGE_AMBER, 60);
            Sfx.flame(level, at.m_82520_(0, 0.2, 0), 0.2, CAGE_AMBER, 40);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11745_, SoundSource.BLOCKS, 0.9f, 1.3f);
            say(caster, "message.inkwright.cage.hung");
        }
    }

    private record Riding(ResourceKey<Level> dimension, BlockPos hung, BlockPos at, long until) {}

    private static final Map<UUID, Riding> CAGES = new HashMap<>();

    public static int cagesHanging() {
        return CAGES.size();
    }

    /**
     * Where the cage floor goes this beat: one square per beat in the way the
     * wright leans -- up while looking up, down while looking down, still
     * otherwise -- and never past the rope's length.
     */
    public static BlockPos ridesTo(BlockPos hung, BlockPos at, float pitch) {
        // Negative pitch is looking up. Within 20 degrees either side of level the cage stays put.
        // A pitch of -30 moves it one square up, and 45 moves it one down.
        int step = pitch < -20.0f ? 1 : pitch > 20.0f ? -1 : 0;
        int to = at.m_123342_() + step;
        // A move past LIFT either way leaves the cage where it is. Hung at y 64, the floor rides
        // between 40 and 88.
        if (to > hung.m_123342_() + Cage.LIFT || to < hung.m_123342_() - Cage.LIFT) return at;
        return new BlockPos(at.m_123341_(), to, at.m_123343_());
    }

    /** The square a wright's cage is riding at, if they hang one. */
    @Nullable
    public static BlockPos cageOf(Player wright) {
        Riding cage = CAGES.get(wright.m_20148_());
        return cage == null ? null : cage.at();
    }

    private static void rideCages(MinecraftServer server, long now, boolean beat) {
        // One scope wraps the whole pass and is closed in finally, so a cage that throws still
        // leaves it closed.
        Sfx.As as = Sfx.as(CAGE);
        try {
            Iterator<Map.Entry<UUID, Riding>> riding = CAGES.entrySet().iterator();
            while (riding.hasNext()) {
                Map.Entry<UUID, Riding> row = riding.next();
                Riding cage = row.getValue();
                ServerLevel level = server.m_129880_(cage.dimension());
                ServerPlayer wright = level == null ? null
                        : level.m_46003_(row.getKey()) instanceof ServerPlayer sp ? sp : null;

                // The wright is looked up in the cage's own level, so a wright who is offline or
                // in another dimension isn't found and the cage comes down. The entry is removed
                // through the iterator before endCage runs.
                if (level == null || now > cage.until()
                        || wright == null || wright.m_9236_() != level) {
                    riding.remove();
                    if (level != null) endCage(level, row.getKey(), cage);
                    continue;
                }

                if (beat) {
                    // Pitch is read only on the beat, so the cage moves at most one square every
                    // 10 ticks. The full 24 squares take 240 ticks.
                    BlockPos next = ridesTo(cage.hung(), cage.at(), wright.m_146909_());
                    if (!next.equals(cage.at())) {
                        cage = new Riding(cage.dimension(), cage.hung(), next, cage.until());
                        // The record can't change, so a moved cage is a new record written back
                        // through the entry, which the iteration allows.
                        row.setValue(cage);
                    }
                    if (Sfx.watched(level, Vec3.m_82539_(cage.at()), 24.0)) {
                        drawCage(level, row.getKey(), cage, now);
                    }
                }
                // Riders are carried every tick, beat or not, so they stay on the floor between
                // moves.
                carry(level, wright, cage);
            }
        } finally {
            as.close();
        }
    }

    private static void drawCage(ServerLevel level, UUID wright, Riding cage, long now) {
        int floorKey = cageKey(wright, cage, "floor");
        int ropeKey  = cageKey(wright, cage, "rope");
        int life = Sfx.standingLife(Cage.BEAT, now, cage.until());

        Vec3 floor = Vec3.m_82539_(cage.at());
        // The rope's top is 24 above where the cage was hung, the highest the floor can ride; 24.0
        // is LIFT written out. With the floor up there, the gap is 0, under 0.5, so the rope is
        // taken down instead of drawn.
        Vec3 top   = Vec3.m_82539_(cage.hung()).m_82520_(0, 24.0, 0);

        try (Sfx.As as = Sfx.as(CAGE, floorKey, life)) {
            Sfx.shockwave(level, floor, 1.9, CAGE_AMBER);
        }
        if (top.f_82480_ - floor.f_82480_ < 0.5) {
            Sfx.unstand(level, floor, CAGE, ropeKey, 24.0);
        } else {
            try (Sfx.As as = Sfx.as(CAGE, ropeKey, life)) {
                Sfx.arc(level, floor, top, CAGE_AMBER);
            }
        }
    }

    private static void endCage(ServerLevel level, UUID wright, Riding cage) {
        Vec3 floor = Vec3.m_82539_(cage.at());
        // Both marks are taken down from the floor's current square with a reach of 24, the rope's
        // full length.
        Sfx.unstand(level, floor, CAGE, cageKey(wright, cage, "floor"), 24.0);
        Sfx.unstand(level, floor, CAGE, cageKey(wright, cage, "rope"), 24.0);
    }

    /**
     * The key leaves out the floor's square. The cage therefore keeps one floor key and one rope
     * key wherever it rides, and endCage can find both from the cage alone.
     */
    private static int cageKey(UUID wright, Riding cage, String part) {
        return Sfx.standingKey(cage.dimension(), cage.hung(), wright, cage.until(), part);
    }

    /**
     * Puts everything alive standing in the cage onto its floor for this
     * tick, the wright included when within the cage.
     */
    private static void carry(ServerLevel level, ServerPlayer wright, Riding cage) {
        Vec3 floor = Vec3.m_82539_(cage.at());
        // The box reaches 1.6 each way across, matching RIDES_WITHIN, and runs from 2 below the
        // floor to 2 above it. Passing null excludes no one, so the wright can be found and lifted
        // here as well.
        AABB column = new AABB(floor.f_82479_ - 1.6, floor.f_82480_ - 1.0 - 1.0, floor.f_82481_ - 1.6,
                floor.f_82479_ + 1.6, floor.f_82480_ + 2.0, floor.f_82481_ + 1.6);
        for (Entity riding : level.m_6249_(null, column, Entity::m_6084_)) {
            double outX = riding.m_20185_() - floor.f_82479_;
            double outZ = riding.m_20189_() - floor.f_82481_;
            // Compared squared to skip the root: 1.6 squared is 2.56.
            if (outX * outX + outZ * outZ > Cage.RIDES_WITHIN * Cage.RIDES_WITHIN) continue;
            lift(riding, floor);
        }
        // The wright last.
        if (wright.m_6084_()) {
            double outX = wright.m_20185_() - floor.f_82479_;
            double outZ = wright.m_20189_() - floor.f_82481_;
            // The wright's own test is on feet height, within 2 squares of the floor either way,
            // not on the box.
            double above = wright.m_20186_() - floor.f_82480_;
            if (outX * outX + outZ * outZ <= Cage.RIDES_WITHIN * Cage.RIDES_WITHIN
                    && above >= -2.0 && above <= 2.0) {
                lift(wright, floor);
            }
        }
    }

    private static void lift(Entity riding, Vec3 floor) {
        // Only the height changes; x and z stay the rider's own.
        Kickback.put(riding, new Vec3(riding.m_20185_(), floor.f_82480_, riding.m_20189_()));
    }

    /** A wright leaving the server takes their cage down with them. */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        UUID wright = event.getEntity().m_20148_();
        Riding cage = CAGES.remove(wright);
        MinecraftServer server = event.getEntity().m_20194_();
        // Marks are taken down only while the server and the cage's level are still there. The
        // cage is forgotten either way.
        if (cage != null && server != null) {
            ServerLevel level = server.m_129880_(cage.dimension());
            if (level != null) endCage(level, wright, cage);
        }
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /**
     * These collections are static and outlive a server in the same JVM, so they are emptied when
     * it stops. Marks already drawn are not taken down here.
     */
    public static void forgetAll() {
        WATCHES.clear();
        PROPS.clear();
        PUMPS.clear();
        CAGES.clear();
    }

    // ---- sump_pump -- lift the standing water, on a beat ----

    private static final class SumpPump implements SpellEffects.Effect {

        static final int REACH = 6;

        /** Five minutes running, drawing the pool on the beat. */
        static final int STANDING = 20 * 60 * 5;

        /** Once a second. */
        static final int BEAT = 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            PUMPS.add(new Pump(level.m_46472_(), BlockPos.m_274446_(at),
                    level.m_46467_() + STANDING));
            // The first lift happens at casting; runPumps then repeats it on the server's beat.
            int lifted = pump(level, BlockPos.m_274446_(at));

            // REACH / 2.0 is 3.0 squares up.
            Sfx.arc(level, at, at.m_82520_(0, REACH / 2.0, 0), PUMP_BLUE);
            Sfx.frost(level, at, 1.7, PUMP_BLUE);
            Sfx.orbit(level, at, Orbit.Look.SWELL, 2.1, PUMP_BLUE, 60);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11781_, SoundSource.BLOCKS, 0.8f, 0.8f);
            count(caster, "message.inkwright.sump_pump.lifted", lifted);
        }
    }

    private record Pump(ResourceKey<Level> dimension, BlockPos at, long until) {}

    private static final List<Pump> PUMPS = new ArrayList<>();

    public static int pumpsRunning() {
        return PUMPS.size();
    }

    /** One lift: every water block in the box at and below the pump becomes air, and waterlogged blocks are drained. */
    public static int pump(ServerLevel level, BlockPos at) {
        Sfx.As as = Sfx.as(SUMP_PUMP);
        try {
            int lifted = 0;
            // The box is 13 by 13 across and 7 deep, from the pump's seat down 6. It is a box, not
            // a sphere, and nothing above the pump is touched. Either of the two water fluids
            // counts.
            for (int y = -SumpPump.REACH; y <= 0; y++)
            for (int x = -SumpPump.REACH; x <= SumpPump.REACH; x++)
            for (int z = -SumpPump.REACH; z <= SumpPump.REACH; z++) {
                BlockPos seat = at.m_7918_(x, y, z);
                if (level.m_8055_(seat).m_60819_().m_192917_(Fluids.f_76193_)
                        || level.m_8055_(seat).m_60819_().m_192917_(Fluids.f_76192_)) {
                    BlockState wet = level.m_8055_(seat);
                    if (wet.m_61138_(BlockStateProperties.f_61362_)) {
                        level.m_7731_(seat, wet.m_61124_(BlockStateProperties.f_61362_, false), 2);
                    } else {
                        level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                    }
                    Sfx.burst(level, Vec3.m_82512_(seat), 0.25, PUMP_BLUE);
                    lifted++;
                }
            }
            return lifted;
        } finally {
            as.close();
        }
    }

    private static void runPumps(MinecraftServer server, long now) {
        Iterator<Pump> running = PUMPS.iterator();
        while (running.hasNext()) {
            Pump pump = running.next();
            ServerLevel level = server.m_129880_(pump.dimension());
            if (level == null || now > pump.until()) {
                running.remove();
                continue;
            }
            // A pump whose seat isn't loaded skips the lift but keeps running down its time.
            if (level.m_46805_(pump.at())) pump(level, pump.at());
        }
    }

    // ---- backfill -- fill the open volume around with matching spoil ----

    private static final class Backfill implements SpellEffects.Effect {

        static final int REACH = 5;

        static final int PACE = 40;

        /** How far around the middle the spoil is sampled. */
        static final int SPOIL = 2;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            Block spoil = spoilAround(level, middle);
            // The spoil is chosen before the holes are counted, so with nothing to fill from,
            // nothing is queued.
            if (spoil == null) {
                say(caster, "message.inkwright.backfill.no_spoil");
                return;
            }
            List<BlockPos> holes = hollowIn(level, middle);
            if (holes.isEmpty()) {
                say(caster, "message.inkwright.backfill.nothing");
                return;
            }

            // The holes go to Toil in scan order, from the lowest x, y and z corner.
            Toil.over(level, holes.iterator(), PACE, seat -> {
                // skip seats filled since the count
                if (!level.m_8055_(seat).m_60795_()) return;
                level.m_7731_(seat, spoil.m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(seat), 0.2, BACKFILL_BROWN);
            });

            Sfx.shockwave(level, at, 5.0, BACKFILL_BROWN);
            Sfx.smoke(level, at, 2.7, BACKFILL_BROWN, 50);
            Sfx.shake(level, at, 0.45f, 4.0, 30);
            level.m_5594_(null, middle, SoundEvents.f_11993_, SoundSource.BLOCKS, 1.0f, 0.6f);
            // This reports the holes counted now. Seats filled by other means before their turn
            // are skipped, so fewer may be filled.
            count(caster, "message.inkwright.backfill.filled", holes.size());
        }
    }

    /**
     * The spoil the room already brought: its commonest earth or stone block
     * within two squares, or null if there is none.
     */
    @Nullable
    public static Block spoilAround(ServerLevel level, BlockPos middle) {
        Map<Block, Integer> seen = new HashMap<>();
        // The loop samples the 5 by 5 by 5 cube around the middle, 125 seats, middle included. Its
        // bounds are written out as 2, the same reach as SPOIL.
        for (int x = -2; x <= 2; x++)
        for (int y = -2; y <= 2; y++)
        for (int z = -2; z <= 2; z++) {
            BlockState state = level.m_8055_(middle.m_7918_(x, y, z));
            if (state.m_60795_() || state.m_60713_(Blocks.f_50752_) || state.m_155947_()) continue;
            if (state.m_204336_(BlockTags.f_13061_) || state.m_60713_(Blocks.f_49994_)
                    || state.m_60713_(Blocks.f_50493_) || state.m_60713_(Blocks.f_50652_)) {
                seen.merge(state.m_60734_(), 1, Integer::sum);
            }
        }
        // Ties are settled by the map's order, which HashMap leaves unspecified. Only a strictly
        // larger count takes over.
        Block best = null;
        int most = 0;
        for (Map.Entry<Block, Integer> row : seen.entrySet()) {
            if (row.getValue() > most) {
                most = row.getValue();
                best = row.getKey();
            }
        }
        return best;
    }

    /** The open volume to fill: air within the sphere that cannot see the sky. */
    public static List<BlockPos> hollowIn(ServerLevel level, BlockPos middle) {
        List<BlockPos> found = new ArrayList<>();
        for (int x = -Backfill.REACH; x <= Backfill.REACH; x++)
        for (int y = -Backfill.REACH; y <= Backfill.REACH; y++)
        for (int z = -Backfill.REACH; z <= Backfill.REACH; z++) {
            BlockPos seat = middle.m_7918_(x, y, z);
            // 25 is REACH squared.
            if (seat.m_123331_(middle) > Backfill.REACH * Backfill.REACH) continue;
            // Air open to the sky is left, so an enclosed room is filled but ground open above is
            // not.
            if (level.m_8055_(seat).m_60795_() && !level.m_45527_(seat)) {
                found.add(seat.m_7949_());
            }
        }
        return found;
    }

    // ---- chokedamp -- read the still air ----

    private static final class Chokedamp implements SpellEffects.Effect {

        static final int REACH = 8;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<BlockPos> bad = badAirIn(level, BlockPos.m_274446_(at));

            Sfx.haze(level, at, REACH * 0.5, CHOKE_YELLOW, 80);
            Sfx.smoke(level, at.m_82520_(0, 0.5, 0), 2.3, CHOKE_YELLOW, 60);
            Sfx.orbit(level, at, Orbit.Look.WEAVE, 3.1, CHOKE_YELLOW, 60);
            // At most twelve pockets are shown.
            for (BlockPos seat : bad.subList(0, Math.min(bad.size(), 12))) {
                Sfx.burst(level, Vec3.m_82512_(seat), 0.3, CHOKE_YELLOW);
            }
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11880_, SoundSource.BLOCKS, 0.3f, 1.8f);
            // The pockets burst above are the first twelve in scan order, from the lowest corner,
            // not the nearest. The count sent covers all of them.
            count(caster, "message.inkwright.chokedamp.read", bad.size());
        }
    }

    /** Every seat of bad air within the sphere around the middle. */
    public static List<BlockPos> badAirIn(ServerLevel level, BlockPos middle) {
        List<BlockPos> found = new ArrayList<>();
        for (int x = -Chokedamp.REACH; x <= Chokedamp.REACH; x++)
        for (int y = -Chokedamp.REACH; y <= Chokedamp.REACH; y++)
        for (int z = -Chokedamp.REACH; z <= Chokedamp.REACH; z++) {
            BlockPos seat = middle.m_7918_(x, y, z);
            if (seat.m_123331_(middle) > Chokedamp.REACH * Chokedamp.REACH) continue;
            if (bad(level, seat)) found.add(seat.m_7949_());
        }
        return found;
    }

    /** Still air: an open square out of the sky, with at least three walls and a roof. */
    public static boolean bad(ServerLevel level, BlockPos seat) {
        if (!level.m_8055_(seat).m_60795_()) return false;
        // Air open to the sky is never bad.
        if (level.m_45527_(seat)) return false;
        int walls = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (!level.m_8055_(seat.m_121945_(d)).m_60795_()) walls++;
        }
        // Any non-air neighbour counts as a wall, water included. The end of a one-wide tunnel has
        // three walls and a roof and qualifies. A straight one-wide tunnel has two walls and
        // doesn't.
        return walls >= 3 && !level.m_8055_(seat.m_7494_()).m_60795_();
    }

    // ---- prop -- a column above the touched block that holds ----

    private static final class Prop implements SpellEffects.Effect {

        /** Ten minutes of roof. */
        static final int STANDING = 20 * 60 * 10;

        /** How many squares above the prop it holds. */
        static final int HOLDS = 8;

        @Override
        public boolean ownsItsVerb() {
            return true;
        }

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = touched(level, at);
            if (seat == null) {
                say(caster, "message.inkwright.prop.no_block");
                return;
            }

            PROPS.add(new Propped(level.m_46472_(), seat, level.m_46467_() + STANDING));

            // 8 is HOLDS written out.
            Sfx.arc(level, Vec3.m_82512_(seat), Vec3.m_82512_(seat.m_6630_(8)), PROP_GOLD);
            Sfx.burst(level, Vec3.m_82512_(seat), 0.6, PROP_GOLD);
            Sfx.flame(level, Vec3.m_82512_(seat.m_7494_()), 0.25, PROP_GOLD, 60);
            Sfx.frost(level, Vec3.m_82512_(seat), 0.8, PROP_GOLD);
            level.m_5594_(null, seat, SoundEvents.f_11745_, SoundSource.BLOCKS, 0.8f, 0.7f);
            say(caster, "message.inkwright.prop.set");
        }
    }

    private record Propped(ResourceKey<Level> dimension, BlockPos at, long until) {}

    private static final List<Propped> PROPS = new ArrayList<>();

    public static int propsStanding() {
        return PROPS.size();
    }

    /** Same column, never more than {@link Prop#HOLDS} squares above. */
    public static boolean propped(BlockPos prop, BlockPos seat) {
        // A prop at y 60 holds 61 through 68. The prop's own seat is not held.
        return prop.m_123341_() == seat.m_123341_()
                && prop.m_123343_() == seat.m_123343_()
                && seat.m_123342_() > prop.m_123342_()
                && seat.m_123342_() - prop.m_123342_() <= Prop.HOLDS;
    }

    /**
     * This walks every prop for each falling block that joins.
     */
    public static boolean holds(ServerLevel level, BlockPos seat) {
        long now = level.m_46467_();
        for (Propped prop : PROPS) {
            if (!prop.dimension().equals(level.m_46472_())) continue;
            if (now > prop.until()) continue;
            // A prop holds only while its own block is still there. Expired props are ignored here
            // even before the tick removes them.
            if (propped(prop.at(), seat) && !level.m_8055_(prop.at()).m_60795_()) return true;
        }
        return false;
    }

    /**
     * A falling block spawned in a propped column is set back where it stood,
     * waterlogged if it can be and water is there, instead of falling. Blocks
     * with a block entity fall as usual.
     */
    @SubscribeEvent
    public static void onCeilingFalls(EntityJoinLevelEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        // Entities read back from disk are skipped, so only falling blocks spawned now are caught.
        // With no props there is nothing to check.
        if (event.loadedFromDisk() || PROPS.isEmpty()) return;
        if (!(event.getEntity() instanceof FallingBlockEntity falling)) return;

        BlockPos seat = falling.m_20183_();
        // A block is put back only if there is open space below it, by FallingBlock's own test,
        // and its own seat is free to take it again. Otherwise the entity is left to fall.
        if (!FallingBlock.m_53241_(level.m_8055_(seat.m_7495_())) || !level.m_8055_(seat).m_247087_()) {
            return;
        }
        if (!holds(level, seat)) return;

        BlockState state = falling.m_31980_();
        if (state.m_155947_()) return;
        if (state.m_61138_(BlockStateProperties.f_61362_)
                && level.m_6425_(seat).m_192917_(Fluids.f_76193_)) {
            state = state.m_61124_(BlockStateProperties.f_61362_, true);
        }
        // The block goes back first and the spawn is then cancelled. The block ends up in its seat
        // exactly once, and no entity joins.
        level.m_7731_(seat, state, 2);
        event.setCanceled(true);
    }

    private static boolean propTaken(MinecraftServer server, Propped prop) {
        ServerLevel level = server.m_129880_(prop.dimension());
        // A missing dimension counts as taken.
        return level == null || (level.m_46805_(prop.at()) && level.m_8055_(prop.at()).m_60795_());
    }

    // ---- ore_sense -- outline the held kind of block nearby ----

    private static final class OreSense implements SpellEffects.Effect {

        static final int REACH = 16;

        /** Ten seconds of outline. */
        static final int SHOWN = 20 * 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Block asked = askedFor(caster.m_21205_());
            if (asked == null) {
                say(caster, "message.inkwright.ore_sense.no_sample");
                return;
            }
            List<BlockPos> seam = seamIn(level, BlockPos.m_274446_(at), asked);
            if (seam.isEmpty()) {
                say(caster, "message.inkwright.ore_sense.nothing");
                return;
            }

            // The first 64 in scan order are outlined, while the count covers every match. The
            // scan reads up to 33 cubed, 35,937 seats, and keeps those within 16, 256 squared.
            for (BlockPos seat : seam.subList(0, Math.min(seam.size(), 64))) {
                Outline.reveal(level, ORE_SENSE, seat,
                        Outline.Style.FACET, ORE_BLUE, SHOWN);
            }

            Sfx.shockwave(level, at, 8.0, ORE_BLUE);
            Sfx.orbit(level, at, Orbit.Look.PETALS, 2.7, ORE_BLUE, SHOWN);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12104_, SoundSource.PLAYERS, 0.8f, 1.5f);
            count(caster, "message.inkwright.ore_sense.found", seam.size());
        }
    }

    /**
     * The block the wright is holding. Empty hand, or anything that is not a
     * block item, asks nothing.
     */
    @Nullable
    public static Block askedFor(ItemStack held) {
        // Anything but a block item gives null, which onPlace reports as no sample.
        return held.m_41720_() instanceof BlockItem sample ? sample.m_40614_() : null;
    }

    /** Every seat within the sphere that holds the asked block. */
    public static List<BlockPos> seamIn(ServerLevel level, BlockPos middle, Block asked) {
        List<BlockPos> found = new ArrayList<>();
        for (int x = -OreSense.REACH; x <= OreSense.REACH; x++)
        for (int y = -OreSense.REACH; y <= OreSense.REACH; y++)
        for (int z = -OreSense.REACH; z <= OreSense.REACH; z++) {
            BlockPos seat = middle.m_7918_(x, y, z);
            if (seat.m_123331_(middle) > OreSense.REACH * OreSense.REACH) continue;
            if (level.m_8055_(seat).m_60713_(asked)) found.add(seat.m_7949_());
        }
        return found;
    }

    // ---- dowser -- a figure for the water or lava the rock keeps ----

    private static final class Dowser implements SpellEffects.Effect {

        static final int REACH = 24;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Found found = dowse(level, BlockPos.m_274446_(at));
            if (found == null) {
                say(caster, "message.inkwright.dowser.nothing");
                return;
            }
            Vec3 to = Vec3.m_82512_(found.at());
            Sfx.arc(level, at.m_82520_(0, 1.2, 0), to, DOWSER_GREEN);
            Sfx.burst(level, to, 0.7, DOWSER_GREEN);
            Sfx.frost(level, at.m_82520_(0, 1.2, 0), 0.9, DOWSER_GREEN);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_144243_, SoundSource.PLAYERS, 0.7f, 1.4f);
            if (caster instanceof ServerPlayer sp) {
                // The distance is straight-line and rounded: a hit 3 across and 4 down reads as 5.
                // The kind is joined onto the key, so water and lava each get their own message.
                sp.m_5661_(Component.m_237110_("message.inkwright.dowser.found",
                        Component.m_237115_("message.inkwright.dowser." + found.kind()),
                        (int) Math.round(Math.sqrt(found.at().m_123331_(BlockPos.m_274446_(at))))), true);
            }
        }
    }

    public record Found(BlockPos at, String kind) {}

    /** The nearest water or lava, searched shell by shell outward. */
    @Nullable
    public static Found dowse(ServerLevel level, BlockPos from) {
        // Searches cube shells. The ring is the largest of the three offsets, so "nearest" is
        // measured that way, not in a straight line. A hit at (5, 5, 5) is ring 5 and beats one at
        // (0, 0, 6), though it is about 8.7 away against 6. The seat itself, ring 0, is never
        // read.
        for (int ring = 1; ring <= Dowser.REACH; ring++) {
            Found best = null;
            for (int x = -ring; x <= ring; x++)
            for (int y = -ring; y <= ring; y++)
            for (int z = -ring; z <= ring; z++) {
                if (Math.max(Math.abs(x), Math.max(Math.abs(y), Math.abs(z))) != ring) continue;
                BlockPos seat = from.m_7918_(x, y, z);
                String kind = kindOf(level, seat);
                // Within one shell the first hit in scan order is kept, not the closest in that
                // shell. The rest of the shell is still scanned.
                if (kind != null && best == null) best = new Found(seat.m_7949_(), kind);
            }
            if (best != null) return best;
        }
        // With nothing within 24 squares on every axis, the answer is null.
        return null;
    }

    @Nullable
    public static String kindOf(ServerLevel level, BlockPos seat) {
        BlockState state = level.m_8055_(seat);
        if (state.m_60819_().m_192917_(Fluids.f_76193_) || state.m_60819_().m_192917_(Fluids.f_76192_)) {
            return "water";
        }
        if (state.m_60819_().m_192917_(Fluids.f_76195_) || state.m_60819_().m_192917_(Fluids.f_76194_)) {
            return "lava";
        }
        return null;
    }

    // ---- assay -- what a block is, and what it gives ----

    private static final class Assay implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = touched(level, at);
            if (seat == null) {
                say(caster, "message.inkwright.assay.no_block");
                return;
            }
            BlockState state = level.m_8055_(seat);
            List<ItemStack> gives = givenBy(level, seat);

            Sfx.burst(level, Vec3.m_82512_(seat), 0.8, ASSAY_WHITE);
            Sfx.frost(level, Vec3.m_82512_(seat), 1.1, ASSAY_WHITE);
            Outline.reveal(level, ASSAY, seat, Outline.Style.FACET, ASSAY_WHITE, 40);
            level.m_5594_(null, seat, SoundEvents.f_144243_, SoundSource.BLOCKS, 0.8f, 1.1f);

            if (caster instanceof ServerPlayer sp) {
                sp.m_5661_(Component.m_237110_("message.inkwright.assay.is",
                        state.m_60734_().m_49954_()), false);
                if (gives.isEmpty()) {
                    sp.m_5661_(Component.m_237115_("message.inkwright.assay.gives_nothing"), false);
                } else {
                    for (ItemStack drop : gives) {
                        sp.m_5661_(Component.m_237110_("message.inkwright.assay.gives",
                                drop.m_41613_(), drop.m_41786_()), false);
                    }
                }
            }
        }
    }

    /** What the block actually gives, read from its own loot table. */
    public static List<ItemStack> givenBy(ServerLevel level, BlockPos seat) {
        return Block.m_49869_(
                level.m_8055_(seat), level, seat, level.m_7702_(seat));
    }

    @Nullable
    public static BlockPos touched(ServerLevel level, Vec3 at) {
        BlockPos here = BlockPos.m_274446_(at);
        for (BlockPos seat : List.of(here, here.m_7495_(), here.m_7494_())) {
            // The first non-air seat among here, below and above wins, so a block underfoot is
            // preferred to one overhead.
            if (!level.m_8055_(seat).m_60795_()) return seat.m_7949_();
        }
        return null;
    }

    // ---- winze -- sink a shaft down the column ----

    private static final class Winze implements SpellEffects.Effect {

        static final int DEEP = 16;

        static final int PACE = 2;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos head = BlockPos.m_274446_(at);
            List<BlockPos> shaft = shaftOf(level, head);
            if (shaft.isEmpty()) {
                say(caster, "message.inkwright.winze.no_rock");
                return;
            }
            // the ladder climbs whichever wall the wright faces
            Direction ladder = AfternoonFigures.squared(caster.m_20154_());

            Toil.over(level, shaft.iterator(), PACE, seat -> {
                // Seats are cut a few at a time after the count, so each is tested again. Anything
                // now undrivable but not air is left. Air seats go on to take a ladder.
                if (!drivable(level, seat) && !level.m_8055_(seat).m_60795_()) return;
                // The seat is cleared before the wall test, so a seat with nothing to hang a
                // ladder on is left open.
                level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                // the ladder goes only where its face has a block to hang on
                BlockPos wall = seat.m_121945_(ladder);
                // Any non-air state counts as a wall here.
                if (!level.m_8055_(wall).m_60795_()) {
                    // A ladder faces away from the wall it hangs on, hence the opposite of the
                    // wall's direction.
                    level.m_7731_(seat, Blocks.f_50155_.m_49966_()
                            .m_61124_(LadderBlock.f_54337_, ladder.m_122424_()), 2);
                }
                Sfx.smoke(level, Vec3.m_82512_(seat), 0.3, WINZE_BLACK, 12);
            });

            Sfx.arc(level, at, at.m_82520_(0, -DEEP, 0), WINZE_BLACK);
            Sfx.shake(level, at, 0.4f, 5.0, 25);
            Sfx.scorch(level, at, 1.3, WINZE_BLACK);
            level.m_5594_(null, head, SoundEvents.f_12023_, SoundSource.BLOCKS, 0.9f, 0.8f);
            count(caster, "message.inkwright.winze.sunk", shaft.size());
        }
    }

    /** Down the column, stopping at bedrock, fluid or a block entity. */
    public static List<BlockPos> shaftOf(ServerLevel level, BlockPos head) {
        List<BlockPos> found = new ArrayList<>();
        // Seats run from the head itself down 15 more, 16 in all. Open seats are kept, so the
        // count sent to the wright includes them.
        for (int drop = 0; drop < Winze.DEEP; drop++) {
            BlockPos seat = head.m_6625_(drop);
            BlockState state = level.m_8055_(seat);
            // The first bedrock, fluid or block entity ends the shaft above it, and nothing below
            // is cut.
            if (state.m_60713_(Blocks.f_50752_) || !state.m_60819_().m_76178_() || state.m_155947_()) break;
            found.add(seat.m_7949_());
        }
        return found;
    }

    /**
     * Casters other than server players get no message, here or from count.
     */
    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_(key), true);
        }
    }

    private static void count(Player caster, String key, int howMany) {
        if (caster instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }
}
