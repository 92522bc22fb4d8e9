package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;
import dev.evrevik.inkwright.common.spell.Toil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The masonry figures: eleven spells for working stone — laying a run of blocks (COURSE),
 * snapping placed blocks to a course (SET_SQUARE), catching falling blocks (FALSEWORK),
 * marking keystones (KEYSTONE), hollowing out a room (ROUGH_OUT), finishing rough blocks
 * (RENDER), aging blocks (WEATHERING), clearing fluids under a roof (SOUND_ROOF), filling
 * hollows from above (UNDERPINNING), raising a temporary wall (STRAIGHT_WALL) and dressing a
 * block into its cut form (DRESSING).
 *
 * Several of them stand for a while (squares, falseworks, roofs, walls) and are kept up or
 * pruned on the server tick; the in-memory ones are forgotten when the server stops.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class MasonryFigures {

    private static final int COURSE_GREY = 0xFFB4B0A6;

    private static final int SQUARE_BLUE = 0xFF7FA8C4;

    private static final int FALSEWORK_PALE = 0xFFE0D2A8;

    private static final int KEYSTONE_GOLD = 0xFFD8A93C;

    private static final int ROUGH_DUST = 0xFFA89880;

    private static final int RENDER_WHITE = 0xFFEDE8DC;

    private static final int WEATHERED_GREEN = 0xFF7A8C5A;

    private static final int ROOF_SLATE = 0xFF6E7683;

    private static final int UNDER_BROWN = 0xFF8A7150;

    private static final int WALL_STONE = 0xFFC0BDB4;

    private static final int DRESSING_CHIP = 0xFFF2E9C8;

    private static final int LOOK_BEAT = 20;

    private MasonryFigures() {}

    // ---------------------------------------------------------------------------- content

    /**
     * The course: lay a level run of up to sixteen of the held block in the direction the
     * caster looks, one block per step, consuming the held stack.
     */
    public static final Spell COURSE = ModSpells.register("course",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MEND, List.of(),
            List.of(
                    Stroke.polyline(-0.9f, 0.1f, -0.54f, 0.1f, -0.54f, 0.4f, -0.9f, 0.4f, -0.9f, 0.1f),
                    Stroke.polyline(-0.5f, 0.1f, -0.14f, 0.1f, -0.14f, 0.4f, -0.5f, 0.4f, -0.5f, 0.1f),
                    Stroke.polyline(-0.1f, 0.1f, 0.26f, 0.1f, 0.26f, 0.4f, -0.1f, 0.4f, -0.1f, 0.1f),
                    Stroke.polyline(0.3f, 0.1f, 0.66f, 0.1f, 0.66f, 0.4f, 0.3f, 0.4f, 0.3f, 0.1f),
                    Stroke.polyline(0.7f, 0.1f, 0.94f, 0.1f, 0.94f, 0.4f, 0.7f, 0.4f, 0.7f, 0.1f),
                    Stroke.polyline(-0.94f, -0.16f, 0.94f, -0.16f),
                    Stroke.polyline(-0.94f, -0.16f, -0.94f, -0.44f),
                    Stroke.polyline(0.94f, -0.16f, 0.94f, -0.44f),
                    Stroke.polyline(-0.94f, -0.44f, -0.78f, -0.44f),
                    Stroke.polyline(0.94f, -0.44f, 0.78f, -0.44f),
                    Stroke.polyline(-0.72f, 0.1f, -0.72f, 0.4f),
                    Stroke.polyline(-0.32f, 0.1f, -0.32f, 0.4f),
                    Stroke.polyline(0.08f, 0.1f, 0.08f, 0.4f),
                    Stroke.polyline(0.48f, 0.1f, 0.48f, 0.4f)));

    /**
     * The set square: a standing square at the cast point. The first block the caster places
     * within six blocks becomes its anchor; later placements are moved onto the anchor's
     * course.
     */
    public static final Spell SET_SQUARE = ModSpells.register("set_square",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.8f, 0.62f, -0.8f, -0.62f),
                    Stroke.polyline(-0.8f, 0.62f, 0.6f, 0.62f),
                    Stroke.polyline(-0.8f, 0.16f, -0.34f, 0.62f),
                    Stroke.polyline(-0.62f, 0.62f, -0.62f, 0.44f),
                    Stroke.polyline(-0.34f, 0.62f, -0.34f, 0.44f),
                    Stroke.polyline(-0.06f, 0.62f, -0.06f, 0.44f),
                    Stroke.polyline(0.22f, 0.62f, 0.22f, 0.44f),
                    Stroke.polyline(-0.8f, 0.34f, -0.62f, 0.34f),
                    Stroke.polyline(-0.8f, 0.06f, -0.62f, 0.06f),
                    Stroke.polyline(-0.8f, -0.22f, -0.62f, -0.22f),
                    Stroke.polyline(0.1f, -0.1f, 0.9f, -0.1f),
                    Stroke.polyline(0.1f, -0.5f, 0.9f, -0.5f),
                    Stroke.polyline(0.3f, 0.06f, 0.3f, -0.66f),
                    Stroke.polyline(0.7f, 0.06f, 0.7f, -0.66f)));

    /**
     * The falsework: a standing frame at the cast point. Falling blocks that appear within
     * twelve blocks of it are set in place instead of falling.
     */
    public static final Spell FALSEWORK = ModSpells.register("falsework",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.arc(0.0f, 0.3f, 0.82f, 180.0f, 180.0f),
                    Stroke.polyline(-0.82f, 0.3f, -0.82f, 0.74f),
                    Stroke.polyline(0.82f, 0.3f, 0.82f, 0.74f),
                    Stroke.polyline(-0.86f, 0.74f, 0.86f, 0.74f),
                    Stroke.polyline(-0.62f, 0.74f, -0.62f, -0.22f),
                    Stroke.polyline(-0.3f, 0.74f, -0.3f, -0.46f),
                    Stroke.polyline(0.02f, 0.74f, 0.02f, -0.52f),
                    Stroke.polyline(0.34f, 0.74f, 0.34f, -0.44f),
                    Stroke.polyline(0.66f, 0.74f, 0.66f, -0.18f),
                    Stroke.polyline(-0.62f, 0.36f, -0.3f, 0.16f),
                    Stroke.polyline(-0.3f, 0.16f, 0.02f, 0.1f),
                    Stroke.polyline(0.02f, 0.1f, 0.34f, 0.16f),
                    Stroke.polyline(0.34f, 0.16f, 0.66f, 0.36f),
                    Stroke.polyline(-0.82f, 0.52f, 0.82f, 0.52f)));

    /**
     * The keystone: mark the touched block as a keystone, recorded per level. A keystone
     * carries the blocks in its column up to twenty-four above it.
     */
    public static final Spell KEYSTONE = ModSpells.register("keystone",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    Stroke.polyline(-0.16f, -0.62f, 0.16f, -0.62f, 0.26f, -0.2f, -0.26f, -0.2f, -0.16f, -0.62f),
                    Stroke.polyline(-0.26f, -0.2f, -0.58f, -0.06f),
                    Stroke.polyline(0.26f, -0.2f, 0.58f, -0.06f),
                    Stroke.polyline(-0.58f, -0.06f, -0.46f, -0.48f),
                    Stroke.polyline(0.58f, -0.06f, 0.46f, -0.48f),
                    Stroke.polyline(-0.46f, -0.48f, -0.16f, -0.62f),
                    Stroke.polyline(0.46f, -0.48f, 0.16f, -0.62f),
                    Stroke.polyline(-0.58f, -0.06f, -0.76f, 0.24f),
                    Stroke.polyline(0.58f, -0.06f, 0.76f, 0.24f),
                    Stroke.polyline(-0.76f, 0.24f, -0.52f, 0.34f),
                    Stroke.polyline(0.76f, 0.24f, 0.52f, 0.34f),
                    Stroke.polyline(-0.76f, 0.24f, -0.76f, 0.78f),
                    Stroke.polyline(0.76f, 0.24f, 0.76f, 0.78f),
                    Stroke.polyline(-0.86f, 0.78f, 0.86f, 0.78f)));

    /**
     * The rough-out: hollow a room — every cuttable block within six blocks of the cast
     * point is replaced with air, top layer first, paced over time.
     */
    public static final Spell ROUGH_OUT = ModSpells.register("rough_out",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_SPLIT),
            List.of(
                    Stroke.polyline(-0.88f, -0.72f, 0.88f, -0.72f),
                    Stroke.polyline(-0.88f, -0.72f, -0.88f, -0.36f),
                    Stroke.polyline(0.88f, -0.72f, 0.88f, -0.36f),
                    Stroke.polyline(-0.88f, -0.36f, -0.64f, -0.36f),
                    Stroke.polyline(0.88f, -0.36f, 0.64f, -0.36f),
                    Stroke.polyline(-0.64f, -0.36f, -0.64f, 0.02f),
                    Stroke.polyline(0.64f, -0.36f, 0.64f, 0.02f),
                    Stroke.polyline(-0.64f, 0.02f, -0.4f, 0.02f),
                    Stroke.polyline(0.64f, 0.02f, 0.4f, 0.02f),
                    Stroke.polyline(-0.4f, 0.02f, -0.4f, 0.4f),
                    Stroke.polyline(0.4f, 0.02f, 0.4f, 0.4f),
                    Stroke.polyline(-0.4f, 0.4f, 0.4f, 0.4f),
                    Stroke.polyline(-0.2f, 0.62f, 0.2f, 0.62f),
                    Stroke.polyline(0.0f, 0.62f, 0.0f, 0.84f)))
   ;

    /**
     * The render: every exposed block within six blocks that has a finished form
     * ({@link #FINISHED}) is turned into it, paced over time.
     */
    public static final Spell RENDER = ModSpells.register("render",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND, List.of(),
            List.of(
                    Stroke.polyline(-0.86f, 0.06f, -0.06f, -0.34f, 0.1f, -0.14f, -0.7f, 0.26f, -0.86f, 0.06f),
                    Stroke.polyline(0.1f, -0.14f, 0.34f, -0.26f),
                    Stroke.polyline(0.34f, -0.26f, 0.46f, -0.46f),
                    Stroke.arc(0.0f, 0.34f, 0.36f, 200.0f, 140.0f),
                    Stroke.arc(0.0f, 0.34f, 0.56f, 200.0f, 140.0f),
                    Stroke.arc(0.0f, 0.34f, 0.76f, 200.0f, 140.0f),
                    Stroke.polyline(-0.88f, 0.62f, 0.88f, 0.62f),
                    Stroke.polyline(-0.6f, 0.62f, -0.6f, 0.82f),
                    Stroke.polyline(-0.2f, 0.62f, -0.2f, 0.82f),
                    Stroke.polyline(0.2f, 0.62f, 0.2f, 0.82f),
                    Stroke.polyline(0.6f, 0.62f, 0.6f, 0.82f)));

    /**
     * The weathering: every exposed block within six blocks that has an aged form
     * ({@link #AGED}) weathers one stage along its chain, paced over time.
     */
    public static final Spell WEATHERING = ModSpells.register("weathering",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.74f, -0.62f, 0.74f, -0.62f),
                    Stroke.polyline(-0.74f, -0.62f, -0.74f, 0.66f),
                    Stroke.polyline(0.74f, -0.62f, 0.74f, 0.66f),
                    Stroke.polyline(-0.74f, 0.66f, 0.74f, 0.66f),
                    Stroke.polyline(-0.1f, -0.62f, 0.06f, -0.3f, -0.12f, 0.04f, 0.08f, 0.36f, -0.04f, 0.66f),
                    Stroke.arc(-0.48f, -0.50f, 0.16f, 20.0f, 200.0f),
                    Stroke.arc(-0.16f, -0.48f, 0.13f, 20.0f, 200.0f),
                    Stroke.arc(0.44f, -0.50f, 0.18f, 20.0f, 200.0f),
                    Stroke.polyline(-0.74f, 0.1f, 0.74f, 0.1f)));

    /**
     * The sound roof: a standing roof over the cast point. While it stands, every water or
     * lava block up to eight blocks above it (and eight to each side) is cleared.
     */
    public static final Spell SOUND_ROOF = ModSpells.register("sound_roof",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_WARD, List.of(),
            List.of(
                    Stroke.polyline(-0.9f, 0.24f, 0.0f, -0.46f, 0.9f, 0.24f),
                    Stroke.polyline(-0.66f, 0.24f, 0.0f, -0.28f),
                    Stroke.polyline(0.66f, 0.24f, 0.0f, -0.28f),
                    Stroke.polyline(-0.42f, 0.24f, 0.0f, -0.10f),
                    Stroke.polyline(0.42f, 0.24f, 0.0f, -0.10f),
                    Stroke.polyline(-0.18f, 0.24f, 0.0f, 0.08f),
                    Stroke.polyline(0.18f, 0.24f, 0.0f, 0.08f),
                    Stroke.polyline(-0.9f, 0.24f, 0.9f, 0.24f),
                    Stroke.polyline(-0.94f, 0.44f, -0.78f, 0.72f),
                    Stroke.polyline(-0.60f, 0.44f, -0.44f, 0.72f),
                    Stroke.polyline(0.60f, 0.44f, 0.76f, 0.72f),
                    Stroke.polyline(0.26f, 0.44f, 0.42f, 0.72f),
                    Stroke.polyline(0.0f, -0.46f, 0.0f, -0.76f)));

    /**
     * The underpinning: every open spot up to four blocks below the cast point (six to each
     * side) that has a solid block above it is filled with that block, paced over time.
     */
    public static final Spell UNDERPINNING = ModSpells.register("underpinning",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_DELAY),
            List.of(
                    Stroke.polyline(-0.86f, -0.44f, 0.86f, -0.44f),
                    Stroke.polyline(-0.86f, -0.44f, -0.86f, -0.72f),
                    Stroke.polyline(0.86f, -0.44f, 0.86f, -0.72f),
                    Stroke.polyline(-0.56f, 0.76f, -0.56f, -0.44f),
                    Stroke.polyline(0.56f, 0.76f, 0.56f, -0.44f),
                    Stroke.polyline(-0.56f, 0.76f, 0.56f, 0.76f),
                    Stroke.polyline(-0.42f, 0.44f, 0.42f, 0.44f),
                    Stroke.polyline(-0.30f, 0.14f, 0.30f, 0.14f),
                    Stroke.polyline(-0.18f, -0.16f, 0.18f, -0.16f)));

    /**
     * The straight wall: raise a wall three blocks high and up to eight long in the direction
     * the caster looks. The wall is recorded and struck again once its time is up.
     */
    public static final Spell STRAIGHT_WALL = ModSpells.register("straight_wall",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_WARD, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.88f, -0.5f, 0.72f, -0.5f),
                    Stroke.polyline(-0.88f, -0.14f, 0.80f, -0.14f),
                    Stroke.polyline(-0.88f, 0.22f, 0.88f, 0.22f),
                    Stroke.polyline(-0.88f, 0.58f, 0.88f, 0.58f),
                    Stroke.polyline(-0.88f, -0.5f, -0.88f, 0.58f),
                    Stroke.polyline(-0.36f, -0.5f, -0.36f, -0.14f),
                    Stroke.polyline(-0.62f, -0.14f, -0.62f, 0.22f),
                    Stroke.polyline(-0.10f, -0.14f, -0.10f, 0.22f),
                    Stroke.polyline(-0.36f, 0.22f, -0.36f, 0.58f)));

    /**
     * The dressing: turn the touched block into its cut form ({@link #CUT}).
     */
    public static final Spell DRESSING = ModSpells.register("dressing",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    Stroke.polyline(-0.10f, 0.10f, 0.70f, 0.10f, 0.70f, 0.74f, -0.10f, 0.74f, -0.10f, 0.10f),
                    Stroke.polyline(-0.10f, 0.10f, 0.16f, -0.18f),
                    Stroke.polyline(0.70f, 0.10f, 0.96f, -0.18f),
                    Stroke.polyline(0.16f, -0.18f, 0.96f, -0.18f),
                    Stroke.polyline(-0.78f, -0.72f, -0.30f, -0.24f),
                    Stroke.polyline(-0.60f, -0.78f, -0.12f, -0.3f),
                    Stroke.polyline(-0.30f, -0.24f, -0.12f, -0.3f),
                    Stroke.polyline(-0.04f, -0.06f, 0.14f, 0.06f)));

    // ---------------------------------------------------------------------------- effects + reading

    public static void install() {
        SpellEffects.register(COURSE, new Course());
        SpellEffects.register(SET_SQUARE, new SetSquare());
        SpellEffects.register(FALSEWORK, new Falsework());
        SpellEffects.register(KEYSTONE, new Keystone());
        SpellEffects.register(ROUGH_OUT, new RoughOut());
        SpellEffects.register(RENDER, new Render());
        SpellEffects.register(WEATHERING, new Weathering());
        SpellEffects.register(SOUND_ROOF, new SoundRoof());
        SpellEffects.register(UNDERPINNING, new Underpinning());
        SpellEffects.register(STRAIGHT_WALL, new StraightWall());
        SpellEffects.register(DRESSING, new Dressing());

        // These literals duplicate Course.REACH and the six-block reaches of ROUGH_OUT, RENDER,
        // WEATHERING and UNDERPINNING; keep them in step when a reach changes.
        Reading.formatEffect("course", () -> new Object[]{16});
        Reading.formatEffect("set_square", () ->
                new Object[]{SetSquare.STANDING / 20, SetSquare.REACH});
        Reading.formatEffect("falsework", () ->
                new Object[]{Falsework.STANDING / 20, Falsework.REACH});
        Reading.formatEffect("rough_out", () -> new Object[]{6});
        Reading.formatEffect("render", () -> new Object[]{6});
        Reading.formatEffect("weathering", () -> new Object[]{6});
        Reading.formatEffect("sound_roof", () ->
                new Object[]{SoundRoof.STANDING / 20, SoundRoof.REACH});
        Reading.formatEffect("underpinning", () ->
                new Object[]{6, Underpinning.DEEP});
        Reading.formatEffect("straight_wall", () ->
                new Object[]{StraightWall.LENGTH, StraightWall.HEIGHT, StraightWall.STANDING / 20});
    }

    // ---------------------------------------------------------------------------- 1. COURSE

    /**
     * Lays the held block in a straight run along the squared look direction, starting next
     * to the cast point. Needs a block item in the main hand and an open first spot.
     */
    private static final class Course implements SpellEffects.Effect {

        static final int REACH = 16;
        static final int PACE = 1;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack held = caster.m_21205_();
            if (!(held.m_41720_() instanceof BlockItem laying)) {
                say(caster, "message.inkwright.course.no_stone");
                return;
            }
            Direction along = squared(caster.m_20154_());
            BlockPos start = BlockPos.m_274446_(at);
            // Only the first spot is checked here; each later spot is checked by Run.step as it is
            // reached.
            if (!open(level, start.m_121945_(along))) {
                say(caster, "message.inkwright.course.no_room");
                return;
            }

            Run run = new Run(level, caster, held, laying.m_40614_(), start, along);
            Toil.start(level, run::step, PACE);
            Sfx.arc(level, at.m_82520_(0, 0.4, 0),
                    at.m_82520_(along.m_122429_() * REACH, 0.4, along.m_122431_() * REACH),
                    COURSE_GREY);
            Sfx.shockwave(level, at, 0.9, COURSE_GREY);
            level.m_5594_(null, start, SoundEvents.f_12447_, SoundSource.BLOCKS, 0.8f, 0.9f);
        }
    }

    /** A course being laid, one block per step. */
    private static final class Run {

        private final ServerLevel level;
        private final Player wright;
        private final ItemStack stack;
        private final Block block;
        private final BlockPos start;
        private final Direction along;
        private int laid;

        Run(ServerLevel level, Player wright, ItemStack stack, Block block,
                BlockPos start, Direction along) {
            this.level = level;
            this.wright = wright;
            this.stack = stack;
            this.block = block;
            this.start = start;
            this.along = along;
        }

        /** Lays the next block; once the run stops, reports how many were laid and returns false. */
        boolean step() {
            // The seat is always laid + 1 steps from start, so the first block goes next to the
            // cast point and the run never overwrites start itself.
            BlockPos seat = this.start.m_5484_(this.along, this.laid + 1);
            // The run stops on the first of three conditions: sixteen laid, the stack empty, or
            // the next spot taken. A taken spot ends the run instead of skipping ahead, so the
            // course never has gaps.
            if (this.laid >= Course.REACH || this.stack.m_41619_() || !open(this.level, seat)) {
                if (this.wright instanceof ServerPlayer server) {
                    server.m_5661_(Component.m_237110_(
                            "message.inkwright.course.laid", this.laid), true);
                }
                return false;
            }
            this.level.m_7731_(seat, this.block.m_49966_(), 2);
            // This shrinks the stack captured at cast time, which is how the run uses up the
            // caster's held blocks.
            this.stack.m_41774_(1);
            this.laid++;
            Sfx.burst(this.level, Vec3.m_82512_(seat), 0.4, COURSE_GREY);
            // The pitch rises 0.02 per block, from 0.92 on the first to 1.22 on the sixteenth.
            this.level.m_5594_(null, seat, SoundEvents.f_12447_, SoundSource.BLOCKS,
                    0.5f, 0.9f + this.laid * 0.02f);
            return true;
        }
    }

    /** Whether a block can be placed here: the state in the spot is replaceable. */
    public static boolean open(ServerLevel level, BlockPos seat) {
        return level.m_8055_(seat).m_247087_();
    }

    /**
     * The horizontal direction the look vector points along.
     *
     * <p>Delegates to {@link AfternoonFigures#squared}.
     *
     * @param look the caster's look vector
     * @return the square horizontal direction the staff points along
     */
    public static Direction squared(Vec3 look) {
        return AfternoonFigures.squared(look);
    }

    // ---------------------------------------------------------------------------- 2. SET_SQUARE

    /**
     * The standing set square. The first block the caster places within six blocks of it
     * becomes the anchor; later placements there are moved onto the anchor's course.
     */
    private static final class SetSquare implements SpellEffects.Effect {

        static final int REACH = 6;
        /** Ticks the square stands (5 minutes). */
        static final int STANDING = 6_000;
        static final int PITCH = 2;
        /** Ticks between re-lights of the square. */
        static final int BEAT = 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The new square goes into the map before the old one is ended, so a wright never has
            // two entries. The old square's effect key includes its own deadline, so clearing it
            // cannot touch the new square's effect.
            Square before = SQUARES.put(caster.m_20148_(), new Square(level.m_46472_(),
                    BlockPos.m_274446_(at), null, level.m_46467_() + STANDING));
            // Re-siting ends the old square — a wright holds one square at a time.
            if (before != null) {
                endSquare(level.m_7654_(), caster.m_20148_(), before);
            }
            Sfx.shockwave(level, at, REACH, SQUARE_BLUE);
            Sfx.frost(level, at, 1.3, SQUARE_BLUE);
            Sfx.orbit(level, at, Orbit.Look.TEETH, 2.3, SQUARE_BLUE, 40);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11998_, SoundSource.BLOCKS,
                    0.7f, 1.6f);
            say(caster, "message.inkwright.set_square.set");
        }
    }

    private record Square(ResourceKey<Level> dimension, BlockPos at, @Nullable BlockPos anchor,
            long until) {}

    /** Live squares by wright, pruned on the server tick. */
    private static final Map<UUID, Square> SQUARES = new HashMap<>();

    /** The standing square's effect key, distinct per square. */
    private static int squareKey(UUID wright, Square square) {
        return Sfx.standingKey(wright, square.dimension(), square.at(), square.until());
    }

    /** Where a square is shown: its anchor once one is placed, else its site. */
    private static Vec3 squareOrigin(Square square) {
        BlockPos origin = square.anchor() != null ? square.anchor() : square.at();
        return new Vec3(origin.m_123341_() + 0.5, origin.m_123342_() + 0.02, origin.m_123343_() + 0.5);
    }

    /** One beat of a square: light it if someone is watching. */
    private static void showSquare(ServerLevel level, UUID wright, Square square, long now) {
        Vec3 origin = squareOrigin(square);
        if (!Sfx.watched(level, origin, SetSquare.REACH)) {
            return;
        }
        // The literal 20 matches SetSquare.BEAT; keep them equal so each re-light lasts about
        // until the next beat.
        int life = Sfx.standingLife(20, now, square.until());
        try (Sfx.As as = Sfx.as(SET_SQUARE, squareKey(wright, square), life)) {
            Sfx.frost(level, origin, SetSquare.REACH, SQUARE_BLUE);
        }
    }

    /** Clear a square's standing effect when it ends (expiry, logout or re-site). */
    private static void endSquare(MinecraftServer server, UUID wright, Square square) {
        // The server may be null here, as in the logout path; then, or when the dimension is gone,
        // nothing is cleared.
        ServerLevel level = server == null ? null : server.m_129880_(square.dimension());
        if (level != null) {
            Sfx.unstand(level, squareOrigin(square), SET_SQUARE, squareKey(wright, square), SetSquare.REACH);
        }
    }

    /** How many squares stand. */
    public static int squaresStanding() {
        return SQUARES.size();
    }

    /**
     * The snap-to-course: the placed block moves onto the anchor's x/z parity — the nearest
     * spot that continues the anchored run.
     */
    public static BlockPos snap(BlockPos anchor, BlockPos placed) {
        // Only x and z are snapped; the placed y is kept, so the square lines up runs across a
        // level but never moves a block up or down.
        return new BlockPos(
                nearest(anchor.m_123341_(), placed.m_123341_()),
                placed.m_123342_(),
                nearest(anchor.m_123343_(), placed.m_123343_()));
    }

    /** The nearest coordinate to {@code placed} with {@code anchor}'s parity (ties round up). */
    private static int nearest(int anchor, int placed) {
        int off = placed - anchor;
        // Round the offset to the nearest even number: the run's blocks sit at anchor,
        // anchor+2, anchor+4, ...
        int rounded = Math.floorDiv(off + 1, 2) * 2;
        return anchor + rounded;
    }

    /**
     * Per block placed inside the caster's square: the first becomes the anchor; after that
     * each one is moved onto the course if its snapped spot is open.
     */
    @SubscribeEvent
    public static void onPlaced(BlockEvent.EntityPlaceEvent event) {
        try (Sfx.As as = Sfx.as(SET_SQUARE)) {
            if (SQUARES.isEmpty() || !(event.getEntity() instanceof ServerPlayer wright)
                    || !(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            Square square = SQUARES.get(wright.m_20148_());
            if (square == null || square.dimension() != level.m_46472_()) {
                return;
            }
            BlockPos placed = event.getPos();
            if (!placed.m_123314_(square.at(), SetSquare.REACH)) {
                return;
            }
            if (square.anchor() == null) {
                // The first block placed under the square becomes its anchor.
                SQUARES.put(wright.m_20148_(), new Square(square.dimension(), square.at(),
                        placed.m_7949_(), square.until()));
                Sfx.burst(level, Vec3.m_82512_(placed), 0.35, SQUARE_BLUE);
                return;
            }
            BlockPos seat = snap(square.anchor(), placed);
            BlockState state = event.getPlacedBlock();
            // A block already on the course stays where it is, and one whose snapped spot is taken
            // is also left as placed rather than overwriting what is there. A block with a block
            // entity is left as placed too, so its contents stay with it.
            if (seat.equals(placed) || !open(level, seat) || state.m_155947_()) {
                return;
            }
            // The placed spot is cleared before the state is set at the new seat, so the block
            // exists in exactly one place once both calls finish.
            level.m_7731_(placed, Blocks.f_50016_.m_49966_(), 2);
            level.m_7731_(seat, state, 2);
            Sfx.arc(level, Vec3.m_82512_(placed), Vec3.m_82512_(seat), SQUARE_BLUE);
            Sfx.burst(level, Vec3.m_82512_(seat), 0.35, SQUARE_BLUE);
        }
    }

    // ---------------------------------------------------------------------------- 3. FALSEWORK

    /** The standing falsework: kept in memory until its time is up. */
    private static final class Falsework implements SpellEffects.Effect {

        static final int REACH = 12;
        static final int STANDING = 1_200; // 1 minute

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            FRAMES.add(new Frame(level.m_46472_(), at, level.m_46467_() + STANDING));
            Sfx.shockwave(level, at, REACH, FALSEWORK_PALE);
            Sfx.orbit(level, at, Orbit.Look.WEAVE, 4.5, FALSEWORK_PALE, 60);
            Sfx.haze(level, at.m_82520_(0, 1, 0), 2.3, FALSEWORK_PALE, 50);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12339_, SoundSource.BLOCKS,
                    0.9f, 0.8f);
            say(caster, "message.inkwright.falsework.up");
        }
    }

    private record Frame(ResourceKey<Level> dimension, Vec3 at, long until) {}

    /** Standing falseworks, pruned on the server tick. */
    private static final List<Frame> FRAMES = new ArrayList<>();

    /** How many falseworks stand. */
    public static int framesStanding() {
        return FRAMES.size();
    }

    /** Whether a position is within twelve blocks of a falsework. */
    public static boolean holds(Vec3 frame, Vec3 pos) {
        // Distances are compared squared: 12 * 12 = 144, inclusive, so a block exactly twelve out
        // is held. The cast to double keeps the product in the same type as the distance.
        return frame.m_82557_(pos) <= Falsework.REACH * (double) Falsework.REACH;
    }

    /**
     * A falling block that appears within a falsework's reach is set in place instead (if
     * its spot is open) and never joins the level.
     */
    @SubscribeEvent
    public static void onFalling(EntityJoinLevelEvent event) {
        try (Sfx.As as = Sfx.as(FALSEWORK)) {
            if (FRAMES.isEmpty() || !(event.getEntity() instanceof FallingBlockEntity falling)
                    || !(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            // The first frame that holds the block handles it and the loop returns, so overlapping
            // falseworks place a falling block only once.
            for (Frame frame : FRAMES) {
                if (frame.dimension() == level.m_46472_() && holds(frame.at(), falling.m_20182_())) {
                    BlockPos seat = falling.m_20183_();
                    if (open(level, seat)) {
                        level.m_7731_(seat, falling.m_31980_(), 2);
                    }
                    Sfx.burst(level, Vec3.m_82512_(seat), 0.55, FALSEWORK_PALE);
                    // Cancelling the join event keeps the falling entity out of the level; the
                    // block is now either set at its seat or not present at all.
                    event.setCanceled(true);
                    return;
                }
            }
        }
    }

    // ---------------------------------------------------------------------------- 4. KEYSTONE

    private static final class Keystone implements SpellEffects.Effect {

        static final int CARRIES = 24;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = touched(level, caster, at);
            if (seat == null) {
                say(caster, "message.inkwright.keystone.no_block");
                return;
            }
            Stones stones = Stones.of(level);
            if (stones.has(seat)) {
                say(caster, "message.inkwright.keystone.already");
                return;
            }
            stones.set(seat);
            Sfx.burst(level, Vec3.m_82512_(seat), 0.7, KEYSTONE_GOLD);
            Sfx.arc(level, Vec3.m_82512_(seat), Vec3.m_82512_(seat.m_6630_(4)), KEYSTONE_GOLD);
            Sfx.flame(level, Vec3.m_82512_(seat), 0.3, KEYSTONE_GOLD, 60);
            level.m_5594_(null, seat, SoundEvents.f_11671_, SoundSource.BLOCKS, 0.7f, 1.4f);
            say(caster, "message.inkwright.keystone.set");
        }
    }

    /** The first non-air, non-bedrock block at, below or above the cast point. */
    @Nullable
    private static BlockPos touched(ServerLevel level, Player caster, Vec3 at) {
        BlockPos here = BlockPos.m_274446_(at);
        // The cast point is tried first, then the block below, then the block above; f_50752_ is
        // passed over like air.
        for (BlockPos seat : List.of(here, here.m_7495_(), here.m_7494_())) {
            if (!level.m_8055_(seat).m_60795_() && !level.m_8055_(seat).m_60713_(Blocks.f_50752_)) {
                return seat.m_7949_();
            }
        }
        return null;
    }

    /** Whether a stone carries a position: same column, above it, within reach. */
    public static boolean carries(BlockPos stone, BlockPos pos) {
        // The carried span starts one above the stone and ends 24 above it; the stone itself is
        // not carried.
        return stone.m_123341_() == pos.m_123341_() && stone.m_123343_() == pos.m_123343_()
                && pos.m_123342_() > stone.m_123342_() && pos.m_123342_() - stone.m_123342_() <= Keystone.CARRIES;
    }

    /** Breaking a keystone removes it from the level's record. */
    @SubscribeEvent
    public static void onBroken(BlockEvent.BreakEvent event) {
        try (Sfx.As as = Sfx.as(KEYSTONE)) {
            if (!(event.getLevel() instanceof ServerLevel level)) {
                return;
            }
            // This runs for every block broken on the server, so it reads the level's keystone
            // record even when no keystone is involved.
            Stones stones = Stones.of(level);
            if (stones.has(event.getPos())) {
                stones.clear(event.getPos());
                Sfx.fracture(level, Vec3.m_82512_(event.getPos()), 1.1, KEYSTONE_GOLD);
            }
        }
    }

    /**
     * The keystones set in a level, kept as saved data. {@link #carries} tells what each one
     * carries.
     */
    public static class Stones extends SavedData {

        private static final String FILE = "inkwright_keystones";

        private final List<BlockPos> stones = new ArrayList<>();

        public static Stones of(ServerLevel level) {
            // A level without saved keystones gets a new empty record from Stones::new on first
            // access.
            return level.m_8895_().m_164861_(Stones::read, Stones::new, FILE);
        }

        public List<BlockPos> all() {
            return stones;
        }

        public boolean has(BlockPos pos) {
            return stones.contains(pos.m_7949_());
        }

        public void set(BlockPos pos) {
            // Adding a stone already present leaves the data unchanged and unflagged.
            if (!has(pos)) {
                stones.add(pos.m_7949_());
                this.m_77762_();
            }
        }

        public void clear(BlockPos pos) {
            if (stones.remove(pos.m_7949_())) {
                this.m_77762_();
            }
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (BlockPos pos : stones) {
                CompoundTag entry = new CompoundTag();
                entry.m_128405_("X", pos.m_123341_());
                entry.m_128405_("Y", pos.m_123342_());
                entry.m_128405_("Z", pos.m_123343_());
                list.add(entry);
            }
            tag.m_128365_("Stones", list);
            return tag;
        }

        public static Stones read(CompoundTag tag) {
            Stones roll = new Stones();
            ListTag list = tag.m_128437_("Stones", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                roll.stones.add(new BlockPos(entry.m_128451_("X"), entry.m_128451_("Y"), entry.m_128451_("Z")));
            }
            return roll;
        }
    }

    // ---------------------------------------------------------------------------- 5. ROUGH_OUT

    /**
     * The rough-out. Every cuttable block within six blocks of the cast point is replaced
     * with air on the toil wheel, top layer first. No drops: the blocks are simply cleared.
     */
    private static final class RoughOut implements SpellEffects.Effect {

        static final int REACH = 6;
        static final int PACE = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos middle = BlockPos.m_274446_(at);
            List<BlockPos> room = roomOf(level, middle);
            if (room.isEmpty()) {
                say(caster, "message.inkwright.rough_out.nothing");
                return;
            }

            Toil.over(level, room.iterator(), PACE, seat -> {
                // The spot may have changed since it was found.
                if (!cuttable(level, seat)) {
                    return;
                }
                level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                // A key per cut, with the low bit forced on.
                int key = Objects.hash(seat, level.m_46467_()) | 1;
                try (Sfx.As as = Sfx.as(ROUGH_OUT, key, 20)) {
                    Sfx.smoke(level, Vec3.m_82512_(seat), 0.3, ROUGH_DUST, 12);
                }
            });
            Sfx.shockwave(level, at, REACH, ROUGH_DUST);
            Sfx.haze(level, at, 3.7, ROUGH_DUST, 60);
            Sfx.shake(level, at, 0.35f, REACH, 30);
            level.m_5594_(null, middle, SoundEvents.f_12442_, SoundSource.BLOCKS, 1.0f, 0.6f);
            count(caster, "message.inkwright.rough_out.hollowed", room.size());
        }
    }

    /**
     * The blocks a rough-out will clear around a point: every cuttable position within
     * {@link RoughOut#REACH} of it.
     */
    public static List<BlockPos> roomOf(ServerLevel level, BlockPos middle) {
        List<BlockPos> found = new ArrayList<>();
        // y runs from +6 down to -6 as the outer loop, which gives the top-first order the list
        // keeps.
        for (int y = RoughOut.REACH; y >= -RoughOut.REACH; y--) {
            for (int x = -RoughOut.REACH; x <= RoughOut.REACH; x++) {
                for (int z = -RoughOut.REACH; z <= RoughOut.REACH; z++) {
                    BlockPos seat = middle.m_7918_(x, y, z);
                    // The loops walk a 13-block cube, but the squared-distance test against 36
                    // trims it to a ball of radius six.
                    if (seat.m_123331_(middle) <= RoughOut.REACH * RoughOut.REACH
                            && cuttable(level, seat)) {
                        found.add(seat);
                    }
                }
            }
        }
        // Top layer first.
        return found;
    }

    /**
     * Whether a block may be cleared: not air, not bedrock, without a block entity, and not
     * unbreakable.
     */
    public static boolean cuttable(ServerLevel level, BlockPos seat) {
        BlockState state = level.m_8055_(seat);
        return !state.m_60795_()
                && !state.m_60713_(Blocks.f_50752_)
                && !state.m_155947_()
                && state.m_60800_(level, seat) >= 0.0f;
    }

    // ---------------------------------------------------------------------------- 6. RENDER

    /**
     * The render. Every exposed block within six blocks whose type {@link #FINISHED} maps is
     * turned into its finished form, one at a time on the toil wheel.
     */
    private static final class Render implements SpellEffects.Effect {

        static final int REACH = 6;
        static final int PACE = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<BlockPos> faces = facesIn(level, BlockPos.m_274446_(at), FINISHED);
            if (faces.isEmpty()) {
                say(caster, "message.inkwright.render.nothing");
                return;
            }

            Toil.over(level, faces.iterator(), PACE, seat -> {
                // The block is looked up again at step time, so a spot that changed since the
                // survey is turned by its current type or skipped if that type has no finished
                // form.
                Block finished = FINISHED.get(level.m_8055_(seat).m_60734_());
                if (finished == null) {
                    return;
                }
                level.m_7731_(seat, finished.m_49966_(), 2);
                try (Sfx.As as = Sfx.as(RENDER)) {
                    Sfx.burst(level, Vec3.m_82512_(seat), 0.25, RENDER_WHITE);
                }
            });
            Sfx.shockwave(level, at, REACH, RENDER_WHITE);
            Sfx.frost(level, at, 2.3, RENDER_WHITE);
            Sfx.orbit(level, at, Orbit.Look.SWELL, 3.7, RENDER_WHITE, 40);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12447_, SoundSource.BLOCKS,
                    0.9f, 1.4f);
            count(caster, "message.inkwright.render.finished", faces.size());
        }
    }

    /** Finished forms, used by RENDER. */
    private static final Map<Block, Block> FINISHED = new LinkedHashMap<>();
    /** The weathering chains: one stage of age per cast. */
    private static final Map<Block, Block> AGED = new LinkedHashMap<>();
    /** The dressing map: block to its cut form, one per cast. */
    private static final Map<Block, Block> CUT = new LinkedHashMap<>();
    static {
        FINISHED.put(Blocks.f_50652_, Blocks.f_50222_);
        FINISHED.put(Blocks.f_50069_, Blocks.f_50470_);
        FINISHED.put(Blocks.f_152551_, Blocks.f_152589_);
        FINISHED.put(Blocks.f_152550_, Blocks.f_152555_);
        FINISHED.put(Blocks.f_50334_, Blocks.f_50387_);
        FINISHED.put(Blocks.f_50228_, Blocks.f_50281_);
        FINISHED.put(Blocks.f_50122_, Blocks.f_50175_);

        // The entries chain, each target being another entry's key: f_50470_ to f_50069_ to
        // f_50652_ to f_50079_. f_50069_ is also a FINISHED key that renders back to f_50470_, so
        // the two spells can walk a block back and forth.
        AGED.put(Blocks.f_50652_, Blocks.f_50079_);
        AGED.put(Blocks.f_50222_, Blocks.f_50224_);
        AGED.put(Blocks.f_50223_, Blocks.f_50224_);
        AGED.put(Blocks.f_152589_, Blocks.f_152594_);
        AGED.put(Blocks.f_50069_, Blocks.f_50652_);
        AGED.put(Blocks.f_50470_, Blocks.f_50069_);

        CUT.put(Blocks.f_50062_, Blocks.f_50064_);
        CUT.put(Blocks.f_50394_, Blocks.f_50396_);
        CUT.put(Blocks.f_152504_, Blocks.f_152510_);
        CUT.put(Blocks.f_50222_, Blocks.f_50225_);
        CUT.put(Blocks.f_50333_, Blocks.f_50282_);
    }

    /** The finished form of a rough block, if there is one. */
    @Nullable
    public static Block finishedForm(Block rough) {
        return FINISHED.get(rough);
    }

    /** The weathered form of a block, if there is one. */
    @Nullable
    public static Block agedForm(Block whole) {
        return AGED.get(whole);
    }

    /** The cut form of a block, if there is one. */
    @Nullable
    public static Block cutForm(Block whole) {
        return CUT.get(whole);
    }

    /**
     * The exposed blocks within six blocks of a point whose type the table maps, in x, y, z
     * order. Shared by RENDER and WEATHERING.
     */
    public static List<BlockPos> facesIn(ServerLevel level, BlockPos middle, Map<Block, Block> table) {
        List<BlockPos> found = new ArrayList<>();
        for (int x = -Render.REACH; x <= Render.REACH; x++) {
            for (int y = -Render.REACH; y <= Render.REACH; y++) {
                for (int z = -Render.REACH; z <= Render.REACH; z++) {
                    BlockPos seat = middle.m_7918_(x, y, z);
                    // The range is Render.REACH for both RENDER and WEATHERING, so changing it
                    // changes both; Weathering.REACH is not read here.
                    if (!(seat.m_123331_(middle) > Render.REACH * Render.REACH)
                            && table.containsKey(level.m_8055_(seat).m_60734_())
                            && exposed(level, seat)) {
                        found.add(seat.m_7949_());
                    }
                }
            }
        }
        return found;
    }

    /** Whether a block has an air face. */
    public static boolean exposed(ServerLevel level, BlockPos seat) {
        for (Direction face : Direction.values()) {
            // Only air counts as an open face; a block touching only water, glass or a plant is
            // not exposed.
            if (level.m_8055_(seat.m_121945_(face)).m_60795_()) {
                return true;
            }
        }
        return false;
    }

    // ---------------------------------------------------------------------------- 7. WEATHERING

    /**
     * The weathering. One stage along the chains per cast, so a second cast ages the blocks
     * a stage further.
     */
    private static final class Weathering implements SpellEffects.Effect {

        static final int REACH = 6;
        static final int PACE = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<BlockPos> faces = facesIn(level, BlockPos.m_274446_(at), AGED);
            if (faces.isEmpty()) {
                say(caster, "message.inkwright.weathering.nothing");
                return;
            }

            Toil.over(level, faces.iterator(), PACE, seat -> {
                // Each position is aged once per cast even when its new form is itself a key in
                // AGED; a further stage needs another cast.
                Block aged = AGED.get(level.m_8055_(seat).m_60734_());
                if (aged == null) {
                    return;
                }
                level.m_7731_(seat, aged.m_49966_(), 2);
                Sfx.smoke(level, Vec3.m_82512_(seat), 0.2, WEATHERED_GREEN, 10);
            });
            Sfx.haze(level, at, REACH * 0.75, WEATHERED_GREEN, 70);
            Sfx.scorch(level, at, 2.3, WEATHERED_GREEN);
            Sfx.orbit(level, at, Orbit.Look.PETALS, 3.1, WEATHERED_GREEN, 50);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12651_, SoundSource.BLOCKS,
                    0.7f, 0.7f);
            count(caster, "message.inkwright.weathering.aged", faces.size());
        }
    }

    // ---------------------------------------------------------------------------- 8. SOUND_ROOF

    /**
     * The standing roof: while it stands, the fluids above it are cleared once a second and
     * its shell is shown to anyone watching.
     */
    private static final class SoundRoof implements SpellEffects.Effect {

        static final int REACH = 8;
        /** 5 minutes. */
        static final int STANDING = 6_000;
        /** Ticks between re-lights of the shell. */
        static final int BEAT = 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Roof roof = new Roof(level.m_46472_(), BlockPos.m_274446_(at), level.m_46467_() + STANDING);
            ROOFS.add(roof);
            // The shell is shown once at cast so it appears at once instead of waiting up to a
            // second for keepRoofs.
            showRoof(level, roof, level.m_46467_());
            Sfx.haze(level, at.m_82520_(0, 3, 0), 4.5, ROOF_SLATE, 60);
            Sfx.frost(level, at.m_82520_(0, 3, 0), 2.3, ROOF_SLATE);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12642_, SoundSource.BLOCKS,
                    0.9f, 0.7f);
            say(caster, "message.inkwright.sound_roof.tight");
        }
    }

    private record Roof(ResourceKey<Level> dimension, BlockPos at, long until) {}

    /** Live roofs, kept up and pruned once a second by {@link #keepRoofs}. */
    private static final List<Roof> ROOFS = new ArrayList<>();

    /** How many roofs hold. */
    public static int roofsStanding() {
        return ROOFS.size();
    }

    /** Whether a position is under a roof: at most eight above it and eight to each side. */
    public static boolean under(BlockPos roof, BlockPos seat) {
        // This is a box, not a ball: corners up to eight out on both x and z still count.
        return seat.m_123342_() >= roof.m_123342_() && seat.m_123342_() - roof.m_123342_() <= SoundRoof.REACH
                && Math.abs(seat.m_123341_() - roof.m_123341_()) <= SoundRoof.REACH
                && Math.abs(seat.m_123343_() - roof.m_123343_()) <= SoundRoof.REACH;
    }

    /**
     * Dry the space under a roof: every water or lava block from the roof's level up to
     * eight above it, eight to each side, is replaced with air.
     *
     * @return how many blocks were cleared
     */
    public static int dry(ServerLevel level, BlockPos roof) {
        try (Sfx.As as = Sfx.as(SOUND_ROOF)) {
            int stopped = 0;
            for (int x = -SoundRoof.REACH; x <= SoundRoof.REACH; x++) {
                // The box is 17 by 9 by 17, 2601 positions per roof per pass, starting at the
                // roof's own level and matching the bounds in under().
                for (int y = 0; y <= SoundRoof.REACH; y++) {
                    for (int z = -SoundRoof.REACH; z <= SoundRoof.REACH; z++) {
                        BlockPos seat = roof.m_7918_(x, y, z);
                        BlockState state = level.m_8055_(seat);
                        if (state.m_60713_(Blocks.f_49990_) || state.m_60713_(Blocks.f_50083_)) {
                            level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                            Sfx.smoke(level, Vec3.m_82512_(seat), 0.3, ROOF_SLATE, 10);
                            stopped++;
                        }
                    }
                }
            }
            return stopped;
        }
    }

    /** The standing roof's effect key, distinct per roof. */
    private static int roofKey(Roof roof) {
        return Sfx.standingKey(roof.dimension(), roof.at(), roof.until());
    }

    private static Vec3 roofAt(Roof roof) {
        return Vec3.m_82539_(roof.at()).m_82520_(0, 3, 0);
    }

    /** One roof beat: the shell lights over the room. */
    private static void showRoof(ServerLevel level, Roof roof, long now) {
        int key = roofKey(roof);
        int life = Sfx.standingLife(SoundRoof.BEAT, now, roof.until());
        try (Sfx.As as = Sfx.as(SOUND_ROOF, key, life)) {
            Sfx.shockwave(level, roofAt(roof), SoundRoof.REACH, ROOF_SLATE);
        }
    }

    // ---------------------------------------------------------------------------- 9. UNDERPINNING

    /**
     * The underpinning. Every open spot up to four blocks below the cast point with a solid
     * block directly above it is filled with that block, on the toil wheel.
     */
    private static final class Underpinning implements SpellEffects.Effect {

        static final int REACH = 6;
        static final int DEEP = 4;
        static final int PACE = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<BlockPos> holes = hollowsUnder(level, BlockPos.m_274446_(at));
            if (holes.isEmpty()) {
                say(caster, "message.inkwright.underpinning.nothing");
                return;
            }

            Toil.over(level, holes.iterator(), PACE, seat -> {
                BlockState above = level.m_8055_(seat.m_7494_());
                // The spot is checked again at step time, since anything may have filled it or
                // cleared the block above since the survey.
                if (!open(level, seat) || above.m_60795_()) {
                    return;
                }
                // Only the default state of the block above is placed; properties of that block's
                // state are not carried down.
                level.m_7731_(seat, above.m_60734_().m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(seat), 0.3, UNDER_BROWN);
            });
            Sfx.shockwave(level, at, REACH, UNDER_BROWN);
            Sfx.shake(level, at, 0.2f, REACH - 1, 40);
            Sfx.smoke(level, at.m_82520_(0, -1, 0), 1.7, UNDER_BROWN, 50);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_215716_, SoundSource.BLOCKS,
                    0.8f, 0.7f);
            count(caster, "message.inkwright.underpinning.filled", holes.size());
        }
    }

    /**
     * The spots the underpinning fills: open spots up to {@link Underpinning#DEEP} below the
     * point and six to each side, each under a block that is not air, has no block entity
     * and is not bedrock. Nearest layer first.
     */
    public static List<BlockPos> hollowsUnder(ServerLevel level, BlockPos middle) {
        List<BlockPos> found = new ArrayList<>();
        // Layers go from one to four below the point, nearest first, each a 13 by 13 square, so at
        // most 676 spots are listed.
        for (int drop = 1; drop <= Underpinning.DEEP; drop++) {
            for (int x = -Underpinning.REACH; x <= Underpinning.REACH; x++) {
                for (int z = -Underpinning.REACH; z <= Underpinning.REACH; z++) {
                    BlockPos seat = middle.m_7918_(x, -drop, z);
                    if (!open(level, seat)) {
                        continue;
                    }
                    BlockState above = level.m_8055_(seat.m_7494_());
                    // The survey skips blocks with a block entity and f_50752_ above the spot, but
                    // at step time only air is refused, so whatever non-air block sits above by
                    // then is copied.
                    if (!above.m_60795_() && !above.m_155947_()
                            && !above.m_60713_(Blocks.f_50752_)) {
                        found.add(seat.m_7949_());
                    }
                }
            }
        }
        return found;
    }

    // ---------------------------------------------------------------------------- 10. STRAIGHT_WALL

    /**
     * The straight wall. The open spots are filled with the held block (a default stone if
     * the hand holds no block), and the wall is recorded in the level's saved data so it is
     * struck when its time is up, even after a restart.
     */
    private static final class StraightWall implements SpellEffects.Effect {

        static final int LENGTH = 8;
        static final int HEIGHT = 3;
        static final int STANDING = 1_200; // 1 minute
        static final int PACE = 3;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack held = caster.m_21205_();
            // Without a block item in hand the wall still goes up, in f_50069_, and nothing is
            // taken from the hand.
            Block stone = held.m_41720_() instanceof BlockItem laying
                    ? laying.m_40614_() : Blocks.f_50069_;
            Direction along = squared(caster.m_20154_());
            List<BlockPos> wall = wallOf(level, BlockPos.m_274446_(at), along);
            if (wall.isEmpty()) {
                say(caster, "message.inkwright.straight_wall.no_room");
                return;
            }
            // The record is written before any block is laid, so it lists every spot that was open
            // at cast time, including ones later skipped because they were filled meanwhile.
            Walls.of(level).raise(wall, level.m_46467_() + STANDING);

            // Laid course by course from the bottom, each near to far.
            Toil.over(level, wall.iterator(), PACE, seat -> {
                if (!open(level, seat)) {
                    return; // a spot filled in the meantime is left alone
                }
                level.m_7731_(seat, stone.m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(seat), 0.35, WALL_STONE);
            });
            Sfx.arc(level, at.m_82520_(0, 1, 0),
                    at.m_82520_(along.m_122429_() * StraightWall.LENGTH, 1,
                            along.m_122431_() * StraightWall.LENGTH),
                    WALL_STONE);
            Sfx.shake(level, at, 0.25f, 4, 20);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_144198_, SoundSource.BLOCKS,
                    1.0f, 0.8f);
            count(caster, "message.inkwright.straight_wall.raised", wall.size());
        }
    }

    /** The wall's open positions: bottom course first, each from nearest to farthest. */
    public static List<BlockPos> wallOf(ServerLevel level, BlockPos start, Direction along) {
        // Counting starts at one block out, so the cast spot itself is never filled. Three courses
        // of eight give at most 24 positions. Only spots open at survey time are listed.
        List<BlockPos> found = new ArrayList<>();
        for (int up = 0; up < StraightWall.HEIGHT; up++) {
            for (int out = 1; out <= StraightWall.LENGTH; out++) {
                BlockPos seat = start.m_5484_(along, out).m_6630_(up);
                if (open(level, seat)) {
                    found.add(seat.m_7949_());
                }
            }
        }
        return found;
    }

    /**
     * The raised walls and their deadlines, kept as saved data. Each record carries its own
     * deadline, so walls that came due while the server was down are struck on the next
     * sweep.
     */
    public static class Walls extends SavedData {

        private static final String FILE = "inkwright_straight_walls";

        public record Raised(List<BlockPos> blocks, long until) {}

        private final List<Raised> standing = new ArrayList<>();

        public static Walls of(ServerLevel level) {
            return level.m_8895_().m_164861_(Walls::read, Walls::new, FILE);
        }

        public List<Raised> all() {
            return standing;
        }

        public void raise(List<BlockPos> blocks, long until) {
            // The positions are copied into a new list, so later changes to the caller's list do
            // not alter the stored wall.
            standing.add(new Raised(List.copyOf(blocks), until));
            this.m_77762_();
        }

        /** Remove and return the walls whose deadline has come. */
        public List<Raised> due(long now) {
            List<Raised> ready = new ArrayList<>();
            Iterator<Raised> walking = standing.iterator();
            while (walking.hasNext()) {
                Raised one = walking.next();
                if (now >= one.until()) {
                    ready.add(one);
                    walking.remove();
                }
            }
            // The data is flagged through m_77762_ only when a wall was removed, so quiet sweeps
            // do not mark the file for rewriting.
            if (!ready.isEmpty()) {
                this.m_77762_();
            }
            return ready;
        }

        @Override
        public CompoundTag m_7176_(CompoundTag tag) {
            ListTag list = new ListTag();
            for (Raised one : standing) {
                CompoundTag entry = new CompoundTag();
                // Positions are stored flat as x, y, z triples; a two-block wall gives an array of
                // six ints.
                int[] flat = new int[one.blocks().size() * 3];
                for (int i = 0; i < one.blocks().size(); i++) {
                    BlockPos pos = one.blocks().get(i);
                    flat[i * 3] = pos.m_123341_();
                    flat[i * 3 + 1] = pos.m_123342_();
                    flat[i * 3 + 2] = pos.m_123343_();
                }
                entry.m_128385_("Blocks", flat);
                entry.m_128356_("Until", one.until());
                list.add(entry);
            }
            tag.m_128365_("Standing", list);
            return tag;
        }

        public static Walls read(CompoundTag tag) {
            Walls roll = new Walls();
            ListTag list = tag.m_128437_("Standing", Tag.TAG_COMPOUND);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.m_128728_(i);
                int[] flat = entry.m_128465_("Blocks");
                List<BlockPos> blocks = new ArrayList<>();
                // Only whole triples are read: an array whose length is not a multiple of three
                // loses its trailing one or two values.
                for (int b = 0; b + 2 < flat.length; b += 3) {
                    blocks.add(new BlockPos(flat[b], flat[b + 1], flat[b + 2]));
                }
                // The deadline is stored in game time, so a wall that came due while the server
                // was down is struck on the first sweep after loading.
                roll.standing.add(new Raised(blocks, entry.m_128454_("Until")));
            }
            return roll;
        }
    }

    /**
     * Strike a raised wall: every one of its positions that is not air is cleared.
     *
     * @return the blocks struck
     */
    public static int strikeWall(ServerLevel level, Walls.Raised raised) {
        try (Sfx.As as = Sfx.as(STRAIGHT_WALL)) {
            int taken = 0;
            // Every recorded spot that is not air is cleared, whatever block now stands there, not
            // only the block the wall laid.
            for (BlockPos seat : raised.blocks()) {
                if (level.m_8055_(seat).m_60795_()) {
                    continue;
                }
                level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                Sfx.smoke(level, Vec3.m_82512_(seat), 0.25, WALL_STONE, 10);
                taken++;
            }
            return taken;
        }
    }

    /** Strike every wall in the level whose deadline has come. */
    public static int strikeDueWalls(ServerLevel level) {
        int taken = 0;
        for (Walls.Raised raised : Walls.of(level).due(level.m_46467_())) {
            taken += strikeWall(level, raised);
        }
        return taken;
    }

    // ---------------------------------------------------------------------------- 11. DRESSING

    /** The dressing: turns the touched block into its cut form ({@link #CUT}). */
    private static final class Dressing implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos seat = touched(level, caster, at);
            if (seat == null) {
                say(caster, "message.inkwright.dressing.no_block");
                return;
            }
            Block cut = CUT.get(level.m_8055_(seat).m_60734_());
            if (cut == null) {
                say(caster, "message.inkwright.dressing.no_cut");
                return;
            }
            level.m_7731_(seat, cut.m_49966_(), 2);
            Sfx.slash(level, Vec3.m_82512_(seat), new Vec3(1, 0, 0), 35f, 1.1, DRESSING_CHIP);
            Sfx.burst(level, Vec3.m_82512_(seat), 0.45, DRESSING_CHIP);
            Sfx.frost(level, Vec3.m_82512_(seat), 0.7, DRESSING_CHIP);
            level.m_5594_(null, seat, SoundEvents.f_11998_, SoundSource.BLOCKS, 0.8f, 1.5f);
            say(caster, "message.inkwright.dressing.dressed");
        }
    }

    // ---------------------------------------------------------------------------- guard + lifecycle

    /**
     * The per-tick pass: prunes and re-lights squares, prunes falseworks, and once a second
     * keeps the roofs and strikes due walls.
     */
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in both START and END phases; acting only on END runs this pass
        // once per tick.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        long now = server.m_129783_().m_46467_();

        // The explicit iterator lets expired squares be removed while walking the map without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Square>> squares = SQUARES.entrySet().iterator();
        while (squares.hasNext()) {
            Map.Entry<UUID, Square> one = squares.next();
            Square square = one.getValue();
            ServerLevel level = server.m_129880_(square.dimension());
            // A square stays through the tick equal to its deadline and goes on the first tick
            // after it. A square whose dimension is no longer present is dropped as well.
            if (level == null || now > square.until()) {
                squares.remove();
                endSquare(server, one.getKey(), square);
            } else if (Sfx.onBeat(now, SetSquare.BEAT, squareKey(one.getKey(), square))) {
                showSquare(level, one.getKey(), square, now);
            }
        }
        // Falseworks stand through the tick equal to their deadline and go on the next.
        FRAMES.removeIf(frame -> now > frame.until());
        // Server ticks divisible by 20 come once a second at the normal 20 ticks per second. The
        // ROOFS check skips the iterator setup when nothing stands.
        if (!ROOFS.isEmpty() && server.m_129921_() % 20 == 0) {
            keepRoofs(server, now);
        }
        // Walls live in each level's saved data, so every level is swept, not only those with
        // in-memory state.
        if (server.m_129921_() % 20 == 0) {
            for (ServerLevel level : server.m_129785_()) {
                strikeDueWalls(level);
            }
        }
    }

    /**
     * Keeps the roofs: expired ones (or ones whose level is gone) are removed and their
     * standing effect cleared; live ones in loaded chunks re-dry their room and are shown
     * when someone is watching.
     */
    public static void keepRoofs(MinecraftServer server, long now) {
        Iterator<Roof> standing = ROOFS.iterator();
        while (standing.hasNext()) {
            Roof roof = standing.next();
            ServerLevel level = server.m_129880_(roof.dimension());
            if (level == null || now > roof.until()) {
                standing.remove();
                if (level != null) {
                    Sfx.unstand(level, roofAt(roof), SOUND_ROOF, roofKey(roof), SoundRoof.REACH);
                }
                continue;
            }
            // A roof whose spot is not loaded is kept but neither dried nor shown that second.
            // Expiry above is still checked first, so unloaded roofs still time out.
            if (!level.m_46805_(roof.at())) {
                continue;
            }
            // Dry runs every second, not only on cast, so fluid that flows back in under a
            // standing roof is cleared again.
            dry(level, roof.at());
            if (Sfx.watched(level, roofAt(roof), SoundRoof.REACH)) {
                showRoof(level, roof, now);
            }
        }
    }

    /** A wright's square ends when they log out. */
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing the entry before ending the effect means a square whose clear-up finds no
        // server is still forgotten.
        Square gone = SQUARES.remove(event.getEntity().m_20148_());
        if (gone != null) {
            endSquare(event.getEntity().m_20194_(), event.getEntity().m_20148_(), gone);
        }
    }

    /** Forget everything on server stop. */
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /** Forget every live square, falsework and roof. */
    public static void forgetAll() {
        // Only the in-memory squares, falseworks and roofs are forgotten; keystones and walls are
        // saved data and carry over. The lists are static and outlive a server in the same
        // process, so they would otherwise carry into the next world opened.
        SQUARES.clear();
        FRAMES.clear();
        ROOFS.clear();
    }

    // ---------------------------------------------------------------------------- shared helpers

    /** Show a message to the caster, if it is a server player. */
    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key), true);
        }
    }

    /** Show a count-bearing message. */
    private static void count(Player caster, String key, int howMany) {
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237110_(key, howMany), true);
        }
    }
}
