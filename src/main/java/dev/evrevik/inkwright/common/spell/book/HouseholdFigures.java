/*
 * Runs nine small spells and keeps, between ticks, the server-side state that some of them need.
 * install binds each spell to its effect object and to the numbers Reading formats. Each effect's
 * onPlace runs once per cast; it acts at once and, for some spells, adds an entry to one of the
 * static collections (clocks, hanging parts, watches, knots, reckonings). onServerTick, at the end
 * of every server tick, advances clocks, lets hung parts fall, runs watches and sweeps out expired
 * knots, while the Forge event handlers seal and open death packs. The static collections are
 * cleared on server stop and by forgetAll, per player by forget, and in part on logout.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Orbit;
import dev.evrevik.inkwright.common.spell.Outline;
import dev.evrevik.inkwright.common.spell.Reading;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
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
import net.minecraft.world.Container;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BrewingStandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.brewing.BrewingRecipeRegistry;
import net.minecraftforge.event.ForgeEventFactory;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.EntityItemPickupEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The household figures: small everyday spells (a timer, un-crafting,
 * fetching from chests, a watch for hostiles, cutting blocks to slabs and
 * stairs, finishing brews, a death pack, washing off ailments and weighing
 * the inventory), together with the server-side state they keep between
 * ticks.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class HouseholdFigures {

    /**
     * Holds only static members; the private constructor keeps it from being instantiated.
     */
    private HouseholdFigures() {}

    /**
     * Bind · Extend. Sets a water clock at the struck spot that runs for as
     * many minutes as the held stack counts (five with an empty hand, at most
     * an hour) and rings its wright when it runs out.
     */
    public static final Spell WATER_CLOCK = ModSpells.register("water_clock",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the tank and its gauge marks
                    Stroke.polyline(-0.55f, -0.92f, -0.55f, -0.10f, 0.55f, -0.10f, 0.55f, -0.92f),
                    Stroke.polyline(-0.66f, -0.92f, 0.66f, -0.92f),
                    Stroke.polyline(0.55f, -0.78f, 0.74f, -0.78f),
                    Stroke.polyline(0.55f, -0.62f, 0.74f, -0.62f),
                    Stroke.polyline(0.55f, -0.46f, 0.74f, -0.46f),
                    Stroke.polyline(0.55f, -0.30f, 0.74f, -0.30f),
                    Stroke.polyline(0.55f, -0.16f, 0.74f, -0.16f),
                    // the water's surface
                    Stroke.polyline(-0.55f, -0.54f, 0.55f, -0.54f),
                    // the drip and the bell below it
                    Stroke.polyline(0.0f, -0.02f, 0.0f, 0.14f),
                    Stroke.polyline(0.0f, 0.22f, 0.0f, 0.38f),
                    Stroke.arc(0.0f, 0.50f, 0.36f, 0.0f, 180.0f),
                    Stroke.polyline(-0.30f, 0.62f, 0.30f, 0.62f),
                    Stroke.polyline(-0.22f, 0.90f, 0.22f, 0.90f)));

    /**
     * Touch · Unmake. Unpicks the held stack into the parts of its crafting
     * recipe, a tenth of them lost.
     */
    public static final Spell THREADBARE = ModSpells.register("threadbare",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_UNMAKE, List.of(),
            List.of(
                    // the weave: a square of warp and weft
                    Stroke.polyline(-0.92f, -0.62f, 0.28f, -0.62f, 0.28f, 0.62f,
                                    -0.92f, 0.62f, -0.92f, -0.62f),
                    Stroke.polyline(-0.92f, -0.31f, 0.28f, -0.31f),
                    Stroke.polyline(-0.92f, 0.0f, 0.28f, 0.0f),
                    Stroke.polyline(-0.92f, 0.31f, 0.28f, 0.31f),
                    Stroke.polyline(-0.62f, -0.62f, -0.62f, 0.62f),
                    Stroke.polyline(-0.32f, -0.62f, -0.32f, 0.62f),
                    Stroke.polyline(-0.02f, -0.62f, -0.02f, 0.62f),
                    // loose loops at the edge, and one pulled thread
                    Stroke.arc(0.42f, -0.31f, 0.14f, 180.0f, 270.0f),
                    Stroke.arc(0.42f, 0.0f, 0.14f, 180.0f, 270.0f),
                    Stroke.arc(0.42f, 0.31f, 0.14f, 180.0f, 270.0f),
                    Stroke.polyline(-0.02f, 0.62f, 0.10f, 0.92f)));

    /**
     * Bolt · Move. Pulls up to a stack of the held item out of nearby
     * containers and lays it at the caster's feet.
     */
    public static final Spell FETCH = ModSpells.register("fetch",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_CHAIN),
            List.of(
                    // the chest
                    Stroke.polyline(0.3f, -0.2f, 0.9f, -0.2f, 0.9f, 0.4f, 0.3f, 0.4f, 0.3f, -0.2f),
                    Stroke.polyline(0.3f, 0.0f, 0.9f, 0.0f),
                    Stroke.polyline(0.6f, 0.04f, 0.6f, 0.2f),
                    // the pull toward the hand
                    Stroke.polyline(0.24f, 0.1f, -0.56f, 0.1f),
                    Stroke.polyline(-0.56f, 0.1f, -0.4f, -0.02f),
                    Stroke.polyline(-0.56f, 0.1f, -0.4f, 0.22f),
                    Stroke.circle(-0.74f, 0.1f, 0.14f),
                    Stroke.polyline(-0.2f, -0.3f, 0.0f, -0.3f, 0.0f, -0.1f, -0.2f, -0.1f, -0.2f, -0.3f)));

    /**
     * Sigil · Reveal. Stands a watch at the spot; hostiles that come within
     * reach are outlined once each and the wright is alerted, woken if asleep.
     */
    public static final Spell NIGHTWATCH = ModSpells.register("nightwatch",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.arc(0.0f, 0.0f, 0.82f, 35.0f, 290.0f),
                    Stroke.polyline(-0.50f, -0.18f, 0.30f, -0.18f, 0.30f, 0.18f,
                                    -0.50f, 0.18f, -0.50f, -0.18f),
                    Stroke.circle(0.16f, 0.0f, 0.09f),
                    Stroke.polyline(-0.40f, 0.0f, 0.05f, 0.0f),
                    Stroke.circle(0.84f, 0.0f, 0.13f),
                    Stroke.polyline(0.84f, -0.16f, 0.84f, -0.36f),
                    Stroke.polyline(0.84f, 0.16f, 0.84f, 0.36f),
                    Stroke.polyline(0.68f, 0.0f, 0.52f, 0.0f)));

    /**
     * Ray · Sever. Cuts the looked-at block into its stair (struck high on a
     * side) or its slab.
     */
    public static final Spell EVEN_CUT = ModSpells.register("even_cut",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // the two halves
                    Stroke.polyline(-0.34f, -0.62f, 0.34f, -0.62f, 0.34f, -0.16f, -0.34f, -0.16f, -0.34f, -0.62f),
                    Stroke.polyline(-0.34f, 0.1f, 0.34f, 0.1f, 0.34f, 0.56f, -0.34f, 0.56f, -0.34f, 0.1f),
                    // the dashed cut between them
                    Stroke.polyline(-0.96f, -0.03f, -0.76f, -0.03f),
                    Stroke.polyline(-0.66f, -0.03f, -0.46f, -0.03f),
                    Stroke.polyline(-0.22f, -0.03f, 0.22f, -0.03f),
                    Stroke.polyline(0.46f, -0.03f, 0.66f, -0.03f),
                    Stroke.polyline(0.76f, -0.03f, 0.96f, -0.03f),
                    Stroke.polyline(-0.6f, 0.7f, 0.6f, 0.7f)));

    /** Zone · Bind. Finishes the brews of nearby brewing stands at once. */
    public static final Spell STEEPING = ModSpells.register("steeping",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    Stroke.polyline(-0.94f, 0.7f, 0.94f, 0.7f),
                    // three bottles
                    Stroke.polyline(-0.76f, -0.06f, -0.76f, 0.6f, -0.4f, 0.6f, -0.4f, -0.06f),
                    Stroke.polyline(-0.76f, -0.06f, -0.66f, -0.2f, -0.66f, -0.46f, -0.5f, -0.46f, -0.5f, -0.2f,
                                    -0.4f, -0.06f),
                    Stroke.polyline(-0.76f, 0.24f, -0.4f, 0.24f),
                    Stroke.circle(-0.58f, -0.58f, 0.1f),
                    Stroke.polyline(-0.18f, -0.06f, -0.18f, 0.6f, 0.18f, 0.6f, 0.18f, -0.06f),
                    Stroke.polyline(-0.18f, -0.06f, -0.08f, -0.2f, -0.08f, -0.46f, 0.08f, -0.46f, 0.08f, -0.2f,
                                    0.18f, -0.06f),
                    Stroke.polyline(-0.18f, 0.36f, 0.18f, 0.36f),
                    Stroke.circle(0.0f, -0.58f, 0.1f),
                    Stroke.polyline(0.4f, -0.06f, 0.4f, 0.6f, 0.76f, 0.6f, 0.76f, -0.06f),
                    Stroke.polyline(0.4f, -0.06f, 0.5f, -0.2f, 0.5f, -0.46f, 0.66f, -0.46f, 0.66f, -0.2f,
                                    0.76f, -0.06f),
                    Stroke.polyline(0.4f, 0.12f, 0.76f, 0.12f),
                    Stroke.circle(0.58f, -0.58f, 0.1f)));

    /**
     * Self · Bind. For a day, the wright's drops on death are sealed into one
     * pack only they can open.
     */
    public static final Spell PACK_RAT = ModSpells.register("pack_rat",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    Stroke.arc(0.0f, 0.34f, 0.5f, 300.0f, 300.0f),
                    Stroke.polyline(-0.25f, -0.09f, -0.14f, -0.34f),
                    Stroke.polyline(0.25f, -0.09f, 0.14f, -0.34f),
                    Stroke.polyline(-0.22f, -0.34f, 0.22f, -0.34f),
                    Stroke.polyline(-0.14f, -0.34f, -0.28f, -0.62f),
                    Stroke.polyline(0.14f, -0.34f, 0.28f, -0.62f),
                    Stroke.circle(-0.36f, -0.34f, 0.1f),
                    Stroke.circle(0.36f, -0.34f, 0.1f),
                    Stroke.polyline(-0.36f, -0.24f, -0.48f, -0.02f),
                    Stroke.polyline(0.36f, -0.24f, 0.48f, -0.02f),
                    Stroke.polyline(0.08f, 0.28f, 0.32f, 0.28f, 0.32f, 0.52f, 0.08f, 0.52f, 0.08f, 0.28f)));

    /**
     * Self · Mend. Washes off fire, harmful effects, stuck arrows and stingers
     * and freezing.
     */
    public static final Spell HANDWASH = ModSpells.register("handwash",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // the hand
                    Stroke.polyline(-0.3f, -0.4f, -0.3f, 0.3f, 0.3f, 0.3f, 0.3f, -0.4f),
                    Stroke.polyline(-0.24f, -0.34f, -0.24f, -0.7f),
                    Stroke.polyline(-0.08f, -0.34f, -0.08f, -0.84f),
                    Stroke.polyline(0.08f, -0.34f, 0.08f, -0.88f),
                    Stroke.polyline(0.24f, -0.34f, 0.24f, -0.74f),
                    Stroke.polyline(-0.3f, -0.16f, -0.64f, -0.44f),
                    // the drop
                    Stroke.polyline(-0.12f, 0.78f, 0.0f, 0.52f, 0.12f, 0.78f),
                    Stroke.arc(0.0f, 0.78f, 0.12f, 0.0f, 180.0f)));

    /**
     * Self · Reveal. Weighs the inventory against the items lying nearby and
     * reports what fits and what does not.
     */
    public static final Spell RECKONED_LOAD = ModSpells.register("reckoned_load",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_REVEAL, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // the stand and its tilted beam
                    Stroke.polyline(0.0f, -0.1f, 0.0f, 0.86f),
                    Stroke.polyline(-0.36f, 0.86f, 0.36f, 0.86f),
                    Stroke.polyline(-0.72f, -0.4f, 0.72f, 0.2f),
                    // the two pans, the lower one loaded
                    Stroke.polyline(-0.72f, -0.4f, -0.72f, -0.12f),
                    Stroke.polyline(0.72f, 0.2f, 0.72f, 0.48f),
                    Stroke.arc(-0.72f, -0.12f, 0.2f, 0.0f, 180.0f),
                    Stroke.arc(0.72f, 0.48f, 0.2f, 0.0f, 180.0f),
                    Stroke.circle(0.72f, 0.58f, 0.08f)));

    /**
     * Packed colour values, one per spell, passed as they are to the Sfx and Outline calls;
     * nothing in this class reads them apart from passing them on.
     */
    private static final int CLEAR_BLUE = -6498064;
    private static final int LINT_GREY = -3554636;
    private static final int BRASS = -2049952;
    private static final int DIM_VIOLET = -10596742;
    private static final int LAMP_GOLD = -8054;
    private static final int CUT_PALE = -2567484;
    private static final int STEEP_PLUM = -5739848;
    private static final int CORD_BROWN = -6654904;
    private static final int WASHWATER = -8481120;
    private static final int BALANCE_IRON = -7564648;

    /** Binds each figure to its effect and gives the Reading its numbers. */
    public static void install() {
        // Each effect object is registered against the Spell constant it serves. None of the
        // effect classes has instance fields, so one instance per spell serves every cast.
        SpellEffects.register(WATER_CLOCK, new WaterClock());
        SpellEffects.register(THREADBARE, new Threadbare());
        SpellEffects.register(FETCH, new Fetch());
        SpellEffects.register(NIGHTWATCH, new Nightwatch());
        SpellEffects.register(EVEN_CUT, new EvenCut());
        SpellEffects.register(STEEPING, new Steeping());
        SpellEffects.register(PACK_RAT, new PackRat());
        SpellEffects.register(HANDWASH, new Handwash());
        SpellEffects.register(RECKONED_LOAD, new ReckonedLoad());
        // The Reading entries are suppliers, so the constants are read each time a Reading is
        // formatted; for water_clock they give the empty-hand minutes and the cap, 5 and 60.
        Reading.formatEffect("water_clock", () -> new Object[]{WaterClock.UNSET, WaterClock.LONGEST});
        // Threadbare's loss as a whole percentage: Math.round(0.1f * 100) gives 10.
        Reading.formatEffect("threadbare", () -> new Object[]{Math.round(Threadbare.TENTH * 100)});
        Reading.formatEffect("fetch", () -> new Object[]{Fetch.REACH, Fetch.LINKS});
        // Reach in blocks, standing time in minutes (12000 / 1200 = 10) and how long a crosser
        // stays outlined in seconds (6000 / 20 = 300).
        Reading.formatEffect("nightwatch",
                () -> new Object[]{Nightwatch.REACH, Nightwatch.STANDING / 1200, Nightwatch.MARK / 20});
        Reading.formatEffect("even_cut", () -> new Object[]{EvenCut.REACH});
        Reading.formatEffect("steeping", () -> new Object[]{Steeping.REACH});
        // 24000 / 1200 gives the knot's span in minutes, 20.
        Reading.formatEffect("pack_rat", () -> new Object[]{PackRat.STANDING / 1200});
        Reading.formatEffect("reckoned_load", () -> new Object[]{ReckonedLoad.REACH});
    }

    /**
     * Placing a clock takes its length from the held stack, records a Clock in CLOCKS and draws
     * its column once; settle later redraws it on the beat and rings it when it runs out.
     */
    private static final class WaterClock implements SpellEffects.Effect {

        /**
         * MINUTE is ticks per minute and scales the length into an end tick; UNSET is the length
         * with an empty hand, LONGEST the cap, COLUMN the full column height in blocks and BEAT
         * the redraw interval in ticks.
         */
        static final int MINUTE = 1200;
        static final int UNSET = 5;
        static final int LONGEST = 60;
        static final double COLUMN = 24.0;
        static final int BEAT = 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The held stack's count sets the minutes, so a stack of 16 sets a 16-minute clock;
            // the stack itself is not consumed here.
            int minutes = minutesFor(caster.m_21205_());
            long now = level.m_46467_();
            // The foot is snapped to the centre of the struck block at its floor: a hit at (3.7,
            // 64.2, -2.3) gives (3.5, 64.0, -2.5), since Math.floor(-2.3) is -3.
            Vec3 foot = new Vec3(Math.floor(at.f_82479_) + 0.5, Math.floor(at.f_82480_), Math.floor(at.f_82481_) + 0.5);
            // The end tick is computed in long arithmetic: 16 minutes placed at tick 1000 gives
            // until = 1000 + 16 * 1200 = 20200.
            Clock clock = new Clock(caster.m_20148_(), level.m_46472_(), foot, now, now + minutes * (long) MINUTE);
            // The clock is listed before its first draw. That draw happens with now equal to
            // started, and settle skips that tick, so the column is not drawn twice in the placing
            // tick.
            CLOCKS.add(clock);
            Sfx.shockwave(level, foot, 1.2, CLEAR_BLUE);
            drawClock(level, clock, now);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11781_, SoundSource.BLOCKS, 0.8f, 0.7f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.water_clock.set", minutes), false);
            }
        }
    }

    /**
     * One standing clock: whose it is, where its column stands and the tick
     * window it spans. {@link #until} is when it rings.
     */
    public record Clock(UUID wright, ResourceKey<Level> dimension, Vec3 foot,
                        long started, long until) {}

    /** One ringing, and whether the wright was online to hear it. */
    public record Rung(UUID wright, boolean heard) {}

    /** Every clock standing. */
    private static final List<Clock> CLOCKS = new ArrayList<>();

    /** Every ringing so far. */
    private static final List<Rung> RUNG = new ArrayList<>();

    /**
     * Count of clocks still waiting to ring; settle removes each clock once it has rung or its
     * level is gone.
     */
    public static int clocksStanding() {
        return CLOCKS.size();
    }

    /**
     * Filters RUNG by the wright's UUID, keeping the order the clocks rang, into a fresh list the
     * caller can change without touching RUNG.
     */
    public static List<Rung> rung(Player wright) {
        List<Rung> mine = new ArrayList<>();
        for (Rung one : RUNG) {
            if (one.wright().equals(wright.m_20148_())) {
                mine.add(one);
            }
        }
        return mine;
    }

    /** Ticks left on the wright's last listed clock, or -1 if none stands. */
    public static long standingFor(Player wright, long now) {
        // Starts at -1 so a wright with no clock gets -1. Each matching clock overwrites left, so
        // with several clocks the one appended last decides, and a clock past its end reports 0
        // rather than a negative count.
        long left = -1L;
        for (Clock clock : CLOCKS) {
            if (clock.wright().equals(wright.m_20148_())) {
                left = Math.max(0L, clock.until() - now);
            }
        }
        return left;
    }

    /**
     * An empty hand gives UNSET (5); otherwise the stack count is capped at LONGEST, so 16 gives
     * 16 and 64 gives 60.
     */
    public static int minutesFor(ItemStack held) {
        if (held.m_41619_()) {
            return WaterClock.UNSET;
        }
        return Math.min(WaterClock.LONGEST, held.m_41613_());
    }

    /** The column's height: full when set, shrinking to nothing as the clock runs out. */
    public static double heightOf(Clock clock, long now) {
        // whole is the clock's full span in ticks; a zero or negative span returns a flat 0 rather
        // than dividing by it.
        long whole = clock.until() - clock.started();
        if (whole <= 0L) {
            return 0.0;
        }
        // The fraction still to run is clamped to 0..1: with a 12000-tick span and 3000 ticks
        // gone, left is 9000 / 12000 = 0.75 and the height is 24 * 0.75 = 18 blocks; past until it
        // clamps to 0.
        double left = (double) (clock.until() - now) / whole;
        return WaterClock.COLUMN * Math.max(0.0, Math.min(1.0, left));
    }

    /**
     * Draws the column as one arc from the foot up to the current height. Nothing is drawn once
     * the height is a thousandth of a block or less, so an expired clock leaves no stub.
     */
    private static void drawClock(ServerLevel level, Clock clock, long now) {
        double height = heightOf(clock, now);
        if (height > 0.001) {
            // The key ties this drawing to the clock, so later redraws and the final unstand in
            // ring address the same standing effect; life comes from Sfx.standingLife, given the
            // beat and the end tick.
            int key = clockKey(clock);
            int life = Sfx.standingLife(WaterClock.BEAT, now, clock.until());
            // The arc is drawn while the Sfx.as scope for this spell, key and life is open;
            // try-with-resources closes the scope even if drawing throws.
            try (Sfx.As as = Sfx.as(WATER_CLOCK, key, life)) {
                Sfx.arc(level, clock.foot(), clock.foot().m_82520_(0.0, height, 0.0), CLEAR_BLUE);
            }
        }
    }

    /**
     * Derived from all five fields of the clock, so the same clock yields the same key on every
     * tick.
     */
    private static int clockKey(Clock clock) {
        return Sfx.standingKey(clock.dimension(), clock.foot(), clock.wright(), clock.started(), clock.until());
    }

    /** Redraws the standing clocks on their beat and rings the ones that ran out. */
    public static void settle(MinecraftServer server, long now) {
        // An explicit iterator lets finished or orphaned clocks be removed during the walk without
        // a ConcurrentModificationException.
        Iterator<Clock> standing = CLOCKS.iterator();
        while (standing.hasNext()) {
            Clock clock = standing.next();
            ServerLevel level = server.m_129880_(clock.dimension());
            // A clock whose dimension the server no longer returns is dropped silently: it neither
            // rings nor adds a Rung.
            if (level == null) {
                standing.remove();
                continue;
            }
            // While still running, the clock is redrawn only when three things hold: the tick is
            // on this clock's beat, it is not the placing tick already drawn by onPlace, and
            // Sfx.watched reports the column area as watched. The clock stays listed either way.
            if (now < clock.until()) {
                if (now != clock.started() && Sfx.onBeat(now, WaterClock.BEAT, clockKey(clock))
                        && Sfx.watched(level, clock.foot(), WaterClock.COLUMN)) {
                    drawClock(level, clock, now);
                }
                continue;
            }
            // Removed before ringing, so a clock is never rung twice.
            standing.remove();
            ring(server, level, clock);
        }
    }

    private static void ring(MinecraftServer server, ServerLevel level, Clock clock) {
        // The standing column is cleared with the same key drawClock used, then a one-off unkeyed
        // burst marks the ringing half a block above the foot.
        Sfx.unstand(level, clock.foot(), WATER_CLOCK, clockKey(clock), WaterClock.COLUMN);
        try (Sfx.As as = Sfx.as(WATER_CLOCK)) {
            Sfx.burst(level, clock.foot().m_82520_(0.0, 0.5, 0.0), 2.0, CLEAR_BLUE);
        }
        // The wright is looked up by UUID among the server's players; null means they are not
        // online.
        ServerPlayer wright = server.m_6846_().m_11259_(clock.wright());
        if (wright == null) {
            // nobody to tell: ring at the clock itself
            level.m_5594_(null, BlockPos.m_274446_(clock.foot()), SoundEvents.f_11699_, SoundSource.BLOCKS, 1.0f, 1.0f);
            RUNG.add(new Rung(clock.wright(), false));
            return;
        }
        // An online wright hears the sound at their own position in their current level, wherever
        // the clock stands, and gets a chat line; the Rung records heard as true.
        wright.m_284548_().m_5594_(null, wright.m_20183_(), SoundEvents.f_11699_, SoundSource.PLAYERS, 1.0f, 1.0f);
        wright.m_5661_(Component.m_237115_("message.inkwright.water_clock.rang").m_130940_(ChatFormatting.AQUA), false);
        RUNG.add(new Rung(clock.wright(), true));
    }

    /**
     * Unpicks the held stack. It refuses an empty or damaged stack, asks unpick for the parts,
     * removes the used items from the stack and hangs each part at hand height for HANG ticks
     * until letGo drops it.
     */
    private static final class Threadbare implements SpellEffects.Effect {

        /**
         * TENTH is the share of each part count that is lost; HANG is how many ticks the parts
         * float before falling.
         */
        static final float TENTH = 0.1f;
        static final int HANG = 20;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack held = caster.m_21205_();
            if (held.m_41619_()) {
                say(caster, "message.inkwright.threadbare.nothing");
                return;
            }
            // Damaged stacks get their own refusal here; unpick also returns null for them, which
            // would otherwise give the caster the generic nothing message.
            if (held.m_41768_()) {
                say(caster, "message.inkwright.threadbare.worn");
                return;
            }
            Unpicked apart = unpick(level, held);
            if (apart == null) {
                say(caster, "message.inkwright.threadbare.nothing");
                return;
            }
            // Only whole batches are removed: holding 10 of an item whose recipe makes 4 removes 8
            // and leaves 2 in hand.
            held.m_41774_(apart.used());
            Vec3 hand = caster.m_20182_().m_82520_(0.0, 1.1, 0.0);
            // All parts of one cast share one release tick, HANG (20) ticks from now.
            long until = level.m_46467_() + HANG;
            int laid = 0;
            for (ItemStack part : apart.parts()) {
                hang(level, hand, part, until);
                // laid sums the item counts across all parts for the chat line; it is not the
                // number of stacks.
                laid += part.m_41613_();
            }
            Sfx.haze(level, hand, 0.7, LINT_GREY, 30);
            Sfx.burst(level, hand, 0.5, LINT_GREY);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12639_, SoundSource.PLAYERS, 0.8f, 1.3f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.threadbare.unpicked",
                        apart.used(), laid), true);
            }
        }
    }

    /** Threadbare's product: the parts given back and how many of the held items were used up. */
    public record Unpicked(List<ItemStack> parts, int used) {}

    /** What is left of a part count once a tenth is lost, rounded. */
    public static int kept(int count) {
        // Loses a tenth, rounded half up: 9 keeps 8, 4 keeps 4 because 0.4 rounds to 0, and 15
        // keeps 13 because 1.5 rounds to 2. Counts from 1 to 4 lose nothing.
        return count - Math.round(count * Threadbare.TENTH);
    }

    /**
     * Unpicks the held stack by its crafting recipe: the non-special recipe
     * making this item with the lowest id wins, and only whole batches of its
     * output are taken apart. Null for an empty or damaged stack, or when no
     * recipe fits.
     */
    @Nullable
    public static Unpicked unpick(Level level, ItemStack held) {
        if (held.m_41619_() || held.m_41768_()) return null;
        CraftingRecipe chosen = null;
        // Scans every crafting recipe. A recipe is skipped if it is special, makes a different
        // item, makes more per craft than is held (so no whole batch is possible), or has no
        // usable parts.
        for (CraftingRecipe recipe : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            if (recipe.m_5598_()) continue;
            ItemStack made = recipe.m_8043_(level.m_9598_());
            if (made.m_41619_() || !made.m_150930_(held.m_41720_())) continue;
            if (made.m_41613_() > held.m_41613_()) continue;
            if (partsOf(recipe).isEmpty()) continue;
            // Ties are broken by id: the recipe whose id sorts lowest is kept, so the choice does
            // not depend on the order the recipe manager lists recipes in.
            if (chosen == null || recipe.m_6423_().compareTo(chosen.m_6423_()) < 0) {
                chosen = recipe;
            }
        }
        if (chosen == null) return null;
        ItemStack made = chosen.m_8043_(level.m_9598_());
        // Integer division drops the remainder: 10 held and 4 per craft gives 2 batches.
        int batches = held.m_41613_() / made.m_41613_();
        List<ItemStack> parts = new ArrayList<>();
        for (var part : partsOf(chosen).entrySet()) {
            // Each part count is multiplied by the batches before the tenth is lost, so the
            // rounding applies once to the total: 3 of a part per batch times 2 batches is 6, and
            // kept(6) is 5.
            int keep = kept(part.getValue() * batches);
            // Parts that round down to nothing are left out, so the list can be shorter than the
            // recipe's part map.
            if (keep > 0) parts.add(new ItemStack(part.getKey(), keep));
        }
        // used is batches times the output count, the number of held items the caller removes from
        // the stack.
        return new Unpicked(parts, batches * made.m_41613_());
    }

    /** A recipe's parts: one per non-empty ingredient, taking each by its first listed choice. */
    private static Map<Item, Integer> partsOf(CraftingRecipe recipe) {
        // LinkedHashMap keeps the parts in ingredient order, and merge counts repeats: ingredients
        // A, A, B give A=2, B=1.
        Map<Item, Integer> parts = new LinkedHashMap<>();
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) continue;
            ItemStack[] choices = ingredient.m_43908_();
            // An ingredient with no listed choice, or whose first choice is an empty stack,
            // contributes nothing. Only the first choice is counted, even when an ingredient
            // accepts several items.
            if (choices.length == 0 || choices[0].m_41619_()) continue;
            parts.merge(choices[0].m_41720_(), 1, Integer::sum);
        }
        return parts;
    }

    /** A part hung in the air until {@link #letGo} lets gravity take it. */
    private record Hung(ItemEntity part, long until) {}

    /**
     * Parts currently floating, each with its release tick; hang adds entries and letGo removes
     * them.
     */
    private static final List<Hung> HANGING = new ArrayList<>();

    /** Spawns a part at the given spot, motionless and without gravity. */
    private static void hang(ServerLevel level, Vec3 at, ItemStack stack, long until) {
        if (stack.m_41619_()) return;
        // Velocity is zeroed and gravity switched off so the part stays where it spawned; a pickup
        // delay of 20 is set before it joins the level.
        ItemEntity part = new ItemEntity(level, at.f_82479_, at.f_82480_, at.f_82481_, stack);
        part.m_20256_(Vec3.f_82478_);
        part.m_20242_(true);
        part.m_32010_(20);
        level.m_7967_(part);
        HANGING.add(new Hung(part, until));
    }

    /** Lets the hanging parts fall once their time is up; forgets the ones already gone. */
    private static void letGo(long now) {
        Iterator<Hung> hung = HANGING.iterator();
        while (hung.hasNext()) {
            Hung one = hung.next();
            // A part already gone from the world is simply forgotten. One still present gets its
            // gravity back at or after its release tick, and is then forgotten too.
            if (!one.part().m_6084_()) {
                hung.remove();
            } else if (now >= one.until()) {
                one.part().m_20242_(false);
                hung.remove();
            }
        }
    }

    /**
     * Finds containers near the caster that hold the held item and pulls from the nearest first.
     * It stops when a full stack is gathered or LINKS containers have given, then lays the
     * gathered stack at the caster's feet.
     */
    private static final class Fetch implements SpellEffects.Effect {

        /**
         * REACH is the search radius in blocks around the caster; LINKS is the most containers one
         * cast draws from.
         */
        static final int REACH = 20;
        static final int LINKS = 3;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            ItemStack named = caster.m_21205_();
            if (named.m_41619_()) {
                say(caster, "message.inkwright.fetch.hold");
                return;
            }
            // The search centres on the caster's position, not on the struck spot at.
            List<BlockPos> keepers = keepersOf(level, caster.m_20182_(), named);
            if (keepers.isEmpty()) {
                say(caster, "message.inkwright.fetch.nothing");
                return;
            }
            Vec3 hand = caster.m_20182_().m_82520_(0, 1.0, 0);
            // want starts at the item's maximum stack size, for example 64, and counts down as
            // containers give.
            int want = named.m_41741_();   // the whole stack, no more
            ItemStack fetched = ItemStack.f_41583_;
            int links = 0;
            for (BlockPos seat : keepers) {
                // With want at 64, a first chest giving 40 and a second giving 24 brings want to 0
                // and ends the loop at two links; a third link is the last allowed.
                if (links >= LINKS || want <= 0) break;
                // The list holds positions, so the block entity is fetched again; a position whose
                // entity is gone or is no longer a container is skipped.
                if (!(level.m_7702_(seat) instanceof Container box)) continue;
                ItemStack part = takeLike(box, named, want);
                if (part.m_41619_()) continue;
                want -= part.m_41613_();
                // The first non-empty take becomes the gathered stack and later takes only add to
                // its count. takeLike matches item and tags against the held stack, so every take
                // stacks with the first.
                if (fetched.m_41619_()) fetched = part;
                else fetched.m_41769_(part.m_41613_());
                // links counts only containers that actually gave something.
                links++;
                // the taken line runs from chest to hand
                Vec3 chest = Vec3.m_82512_(seat);
                Sfx.shockwave(level, chest, 1.0, BRASS);
                Sfx.arc(level, chest, hand, BRASS);
            }
            // Found containers may still give nothing, for instance if emptied since the search;
            // that reports nothing and spawns nothing.
            if (fetched.m_41619_()) {
                say(caster, "message.inkwright.fetch.nothing");
                return;
            }
            lay(level, caster.m_20182_(), fetched);
            Sfx.burst(level, hand, 0.5, BRASS);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11749_, SoundSource.BLOCKS, 0.7f, 1.3f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.fetch.fetched",
                        fetched.m_41613_(), fetched.m_41786_(), links), true);
            }
        }
    }

    /**
     * Every container within {@link Fetch#REACH} that
     * {@link AfternoonFigures#holdsLike holds} the given item, nearest first.
     */
    public static List<BlockPos> keepersOf(ServerLevel level, Vec3 from, ItemStack like) {
        // Candidates come from blockEntitiesNear; only those that are containers and that
        // AfternoonFigures.holdsLike accepts are kept, as their positions.
        List<BlockPos> found = new ArrayList<>();
        BlockPos middle = BlockPos.m_274446_(from);
        for (BlockEntity kept : blockEntitiesNear(level, middle, Fetch.REACH)) {
            if (kept instanceof Container box && AfternoonFigures.holdsLike(box, like)) {
                found.add(kept.m_58899_().m_7949_());
            }
        }
        // Sorted by squared distance from the centre block, so the nearest containers are drawn
        // from first; List.sort is stable, so equal distances keep scan order.
        found.sort(Comparator.comparingDouble(
                seat -> seat.m_123331_(middle)));
        return found;
    }

    /** Every block entity in the loaded chunks the reach crosses, within that distance of the middle. */
    private static List<BlockEntity> blockEntitiesNear(ServerLevel level, BlockPos middle, int reach) {
        // Covers every chunk touched by the square of side 2 * reach around the middle, then
        // filters by true distance.
        List<BlockEntity> found = new ArrayList<>();
        // An arithmetic shift by 4 divides by 16 rounding toward negative infinity, so negative
        // coordinates map to the right chunk: x = 5 with reach 20 spans chunk columns (5 - 20) >>
        // 4 = -1 to 25 >> 4 = 1.
        for (int cx = (middle.m_123341_() - reach) >> 4; cx <= (middle.m_123341_() + reach) >> 4; cx++) {
            for (int cz = (middle.m_123343_() - reach) >> 4; cz <= (middle.m_123343_() + reach) >> 4; cz++) {
                LevelChunk chunk = level.m_7726_().m_7131_(cx, cz);
                // Chunks that come back null are skipped rather than loaded, so block entities in
                // them are never found.
                if (chunk == null) continue;
                for (BlockEntity kept : chunk.m_62954_().values()) {
                    // Comparing squared distances against reach squared keeps a sphere inside the
                    // chunk square: a reach of 20 accepts squared distances up to 400.
                    if (kept.m_58899_().m_123331_(middle) <= (double) reach * reach) {
                        found.add(kept);
                    }
                }
            }
        }
        return found;
    }

    /** Takes up to {@code want} items matching {@code like} (item and tags) out of one container. */
    public static ItemStack takeLike(Container box, ItemStack like, int want) {
        // Walks the slots in order and stops once want reaches zero; each slot gives at most what
        // it holds.
        ItemStack taken = ItemStack.f_41583_;
        for (int slot = 0; slot < box.m_6643_() && want > 0; slot++) {
            ItemStack kept = box.m_8020_(slot);
            if (kept.m_41619_() || !ItemStack.m_150942_(kept, like)) continue;
            int moved = Math.min(want, kept.m_41613_());
            // The container removes the items itself; a slot that hands back nothing is skipped
            // and want stays the same.
            ItemStack part = box.m_7407_(slot, moved);
            if (part.m_41619_()) continue;
            if (taken.m_41619_()) taken = part;
            else taken.m_41769_(part.m_41613_());
            want -= part.m_41613_();
        }
        // The container is marked changed once for the whole call, and only when something was
        // taken.
        if (!taken.m_41619_()) box.m_6596_();
        return taken;
    }

    /**
     * Placing a watch only records it in WATCHES, with an empty marked set and an end tick
     * STANDING ticks ahead; keepWatch does the looking on each beat.
     */
    private static final class Nightwatch implements SpellEffects.Effect {

        /** How far the watch looks. */
        static final int REACH = 12;
        /** How long a watch stands. */
        static final int STANDING = 12000;
        /** How long a crosser stays outlined. */
        static final int MARK = 6000;
        /** The watch looks every this many ticks. */
        static final int BEAT = 10;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The end tick is fixed at placement: a watch placed at tick 5000 stands until 17000.
            WATCHES.add(new Watch(caster.m_20148_(), level.m_46472_(), at, level.m_46467_() + STANDING,
                    new HashSet<>()));
            // The shockwave radius equals REACH, so the ring shown matches the area watched.
            Sfx.shockwave(level, at, REACH, DIM_VIOLET);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_12028_, SoundSource.BLOCKS, 0.6f, 0.7f);
            say(caster, "message.inkwright.nightwatch.set");
        }
    }

    /**
     * One standing watch: whose it is, where it looks, when it ends, and the
     * creatures already marked, so each is outlined only once.
     */
    private record Watch(UUID wright, ResourceKey<Level> dimension, Vec3 at,
                         long until, Set<UUID> marked) {}

    /** What crossed a watch, and whether it woke the wright. */
    public record Alarm(UUID crossed, boolean woke) {}

    /** Every watch standing. */
    private static final List<Watch> WATCHES = new ArrayList<>();

    /** Alarms by wright, in crossing order. */
    private static final Map<UUID, List<Alarm>> ALARMS = new HashMap<>();

    /**
     * Built from the watch's fields except its marked set, so the key stays the same as creatures
     * are marked.
     */
    private static int watchKey(Watch watch) {
        return Sfx.standingKey(watch.wright(), watch.dimension(), watch.at(), watch.until());
    }

    public static int watchesStanding() {
        return WATCHES.size();
    }

    /**
     * Returns an unmodifiable copy: later alarms do not appear in it, and callers cannot change
     * ALARMS through it.
     */
    public static List<Alarm> alarms(Player wright) {
        return List.copyOf(ALARMS.getOrDefault(wright.m_20148_(), List.of()));
    }

    /** A living enemy counts as hostile to a watch. */
    public static boolean hostile(Entity thing) {
        // All three checks must hold: implementing Enemy, being a LivingEntity and passing the
        // living check. A dead enemy therefore never raises an alarm.
        return thing instanceof Enemy && thing instanceof LivingEntity living && living.m_6084_();
    }

    /**
     * Takes the look at every standing watch on its beat: marks each new
     * hostile inside the ring and alerts the wright. Watches whose level is
     * gone or whose time is up are removed.
     */
    private static void keepWatch(MinecraftServer server, long now) {
        // Every effect drawn in this pass runs inside an Sfx.as scope for NIGHTWATCH; the ring
        // drawing opens its own keyed scope within it.
        try (Sfx.As as = Sfx.as(NIGHTWATCH)) {
            Iterator<Watch> standing = WATCHES.iterator();
            while (standing.hasNext()) {
                Watch watch = standing.next();
                ServerLevel level = server.m_129880_(watch.dimension());
                // Expiry is checked on every tick, not only on beats. Because only now > until
                // ends a watch, it still looks on its end tick. The standing ring is cleared only
                // when the level still exists.
                if (level == null || now > watch.until()) {
                    if (level != null) Sfx.unstand(level, watch.at(),
                            NIGHTWATCH, watchKey(watch), Nightwatch.REACH);
                    standing.remove();
                    continue;
                }
                // Looking happens only on ticks divisible by BEAT (10), so all watches look on the
                // same ticks, whenever they were placed.
                if (now % Nightwatch.BEAT != 0) continue;
                int key = watchKey(watch);
                int life = Sfx.standingLife(Nightwatch.BEAT, now, watch.until());
                try (Sfx.As keyed = Sfx.as(NIGHTWATCH, key, life)) {
                    Sfx.shockwave(level, watch.at(), Nightwatch.REACH, DIM_VIOLET);
                }
                // The box is a cube of half-width REACH around the spot; the filter trims it to a
                // sphere by comparing squared distance with 12 * 12 = 144.
                AABB ring = new AABB(watch.at(), watch.at()).m_82400_(Nightwatch.REACH);
                for (LivingEntity crossed : level.m_6443_(LivingEntity.class, ring,
                        thing -> hostile(thing)
                                && thing.m_20238_(watch.at()) <= (double) Nightwatch.REACH * Nightwatch.REACH)) {
                    // Set.add returns false for a UUID already marked, so each creature alerts a
                    // given watch at most once; the set only grows until the watch is removed.
                    if (!watch.marked().add(crossed.m_20148_())) continue; // seen before
                    Outline.reveal(level, NIGHTWATCH, crossed, Outline.Style.SOFT, LAMP_GOLD, Nightwatch.MARK);
                    Sfx.burst(level, crossed.m_20182_().m_82520_(0, 1, 0), 1.0, LAMP_GOLD);
                    raise(server, watch, crossed);
                }
            }
        }
    }

    /**
     * One creature crossed a watch: wake the wright if they are asleep, tell
     * them in chat with a sound, and record the alarm.
     */
    private static void raise(MinecraftServer server, Watch watch, LivingEntity crossed) {
        ServerPlayer wright = server.m_6846_().m_11259_(watch.wright());
        boolean woke = false;
        if (wright != null) {
            // A sleeping wright is woken before being told, and the message switches to the woken
            // text. An offline wright gets no sound or message, but the alarm is still recorded.
            if (wright.m_5803_()) {
                wright.m_6145_(true, true);
                woke = true;
            }
            wright.m_284548_().m_5594_(null, wright.m_20183_(),
                    SoundEvents.f_12524_, SoundSource.PLAYERS, 1.0f, 0.6f);
            wright.m_5661_(Component.m_237110_(woke
                            ? "message.inkwright.nightwatch.woken" : "message.inkwright.nightwatch.crossed",
                            crossed.m_5446_()).m_130940_(ChatFormatting.YELLOW),
                    false);
        }
        // Alarms are grouped by the watch's owner, with the list created on first use. They are
        // kept in crossing order until logout, forget or server stop.
        ALARMS.computeIfAbsent(watch.wright(), key -> new ArrayList<>())
                .add(new Alarm(crossed.m_20148_(), woke));
    }

    /**
     * Casts a ray from the eye along the look, picks the cut with cutOf and replaces the block in
     * place, laying any cut-off piece at the caster's feet.
     */
    private static final class EvenCut implements SpellEffects.Effect {

        static final int REACH = 16;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 eye = caster.m_146892_();
            Vec3 look = caster.m_20154_();
            // The clip stops at block outlines and ignores fluids; its end point is the eye plus
            // the look vector scaled by REACH.
            BlockHitResult hit = level.m_45547_(new ClipContext(eye, eye.m_82549_(look.m_82490_(REACH)),
                    ClipContext.Block.OUTLINE, ClipContext.Fluid.NONE, caster));
            if (hit.m_6662_() != HitResult.Type.BLOCK) {
                say(caster, "message.inkwright.even_cut.nothing");
                return;
            }
            BlockPos seat = hit.m_82425_();
            BlockState whole = level.m_8055_(seat);
            // blocks with a block entity are never cut
            Cut cut = level.m_7702_(seat) != null ? null
                    : cutOf(level, whole, hit.m_82434_(), hit.m_82450_().f_82480_ - seat.m_123342_(),
                    AfternoonFigures.squared(look));
            if (cut == null) {
                say(caster, "message.inkwright.even_cut.nocut");
                return;
            }
            level.m_46597_(seat, Block.m_49931_(cut.left(), level, seat));
            // The cut-off piece is laid at the caster's feet, not at the block; for a stair cut it
            // is empty and lay spawns nothing.
            lay(level, caster.m_20182_(), cut.off());
            Vec3 middle = Vec3.m_82512_(seat);
            Sfx.arc(level, eye, hit.m_82450_(), CUT_PALE);
            // Setting the low bit makes the key odd and so never zero; the hash mixes the caster
            // and the tick, so slashes from different casts get their own keys.
            int key = Objects.hash(caster.m_20148_(), level.m_46467_()) | 1;
            try (Sfx.As as = Sfx.as(EVEN_CUT, key, 30)) {
                Sfx.slash(level, middle, look, 90.0f, 1.0, CUT_PALE);
            }
            Sfx.fracture(level, middle, 0.7, CUT_PALE);
            // The sound comes from the block as it was before the cut, since whole was read before
            // the state was replaced.
            level.m_5594_(null, seat, whole.getSoundType(level, seat, caster).m_56778_(), SoundSource.BLOCKS, 0.8f,
                    1.1f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.even_cut.cut",
                        cut.left().m_60734_().m_49954_()), true);
            }
        }
    }

    /** A cut: the state left in place and the piece cut off. */
    public record Cut(BlockState left, ItemStack off) {}

    /**
     * How a block is cut: struck on a side above its middle it becomes its
     * stair facing {@code toward} and nothing comes off; otherwise it becomes
     * its slab (top half when struck from below) and a slab comes off. Null
     * when the block has no such shape.
     */
    @Nullable
    public static Cut cutOf(Level level, BlockState whole, Direction face, double upTheFace, Direction toward) {
        // Both shapes are looked up before deciding, even though at most one is used.
        Block slab = slabOf(level, whole.m_60734_());
        Block stair = stairOf(level, whole.m_60734_());
        // A high strike means a horizontal face hit at or above its middle; top and bottom faces
        // never count as high.
        boolean high = face.m_122434_().m_122479_() && upTheFace >= 0.5;
        if (high && stair != null) {
            // The stair is its default state with only its facing set to toward, and nothing comes
            // off.
            return new Cut(stair.m_49966_().m_61124_(StairBlock.f_56841_, toward), ItemStack.f_41583_);
        }
        // A high side strike on a block with no stair falls through to the slab rule, as does
        // every other strike; null comes only when there is no slab either.
        if (slab == null) {
            return null;
        }
        // A strike on the bottom face leaves the top half, any other face the bottom half; either
        // way one slab item comes off.
        SlabType half = face == Direction.DOWN ? SlabType.TOP : SlabType.BOTTOM;
        return new Cut(slab.m_49966_().m_61124_(SlabBlock.f_56353_, half), new ItemStack(slab));
    }

    @Nullable
    public static Block slabOf(Level level, Block whole) {
        return madeOnlyFrom(level, whole, SlabBlock.class);
    }

    @Nullable
    public static Block stairOf(Level level, Block whole) {
        return madeOnlyFrom(level, whole, StairBlock.class);
    }

    /**
     * The block of the given kind crafted from nothing but the given block's
     * item; among several recipes the one with the lowest id wins.
     */
    @Nullable
    private static Block madeOnlyFrom(Level level, Block whole, Class<? extends Block> kind) {
        // A block whose item equals Items.f_41852_ gets null at once, before any recipe is
        // scanned.
        Item from = whole.m_5456_();
        if (from == Items.f_41852_) {
            return null;
        }
        CraftingRecipe chosen = null;
        Block made = null;
        for (CraftingRecipe recipe : level.m_7465_().m_44013_(RecipeType.f_44107_)) {
            if (recipe.m_5598_()) continue;
            // A recipe qualifies only if its output is a block item placing a block of the wanted
            // kind and every ingredient is the source item; among those the lowest id wins, as in
            // unpick.
            if (!(recipe.m_8043_(level.m_9598_()).m_41720_() instanceof BlockItem result)) continue;
            if (!kind.isInstance(result.m_40614_()) || !takesOnly(recipe, from)) continue;
            if (chosen != null && recipe.m_6423_().compareTo(chosen.m_6423_()) >= 0) continue;
            chosen = recipe;
            made = result.m_40614_();
        }
        return made;
    }

    /** Whether every non-empty ingredient of the recipe is exactly the given item, and there is at least one. */
    private static boolean takesOnly(CraftingRecipe recipe, Item from) {
        // any records whether at least one non-empty ingredient was seen, so a recipe of only
        // empty ingredients returns false. An ingredient offering more than one choice fails even
        // if one of them is the item.
        boolean any = false;
        for (Ingredient ingredient : recipe.m_7527_()) {
            if (ingredient.m_43947_()) continue;
            ItemStack[] choices = ingredient.m_43908_();
            if (choices.length == 1 && choices[0].m_150930_(from)) {
                any = true;
                continue;
            }
            return false;
        }
        return any;
    }

    /**
     * Finishes the running brew in every brewing stand within REACH blocks of the struck spot,
     * with a puff and a sound at each stand it finishes.
     */
    private static final class Steeping implements SpellEffects.Effect {

        static final int REACH = 6;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int finished = 0;
            for (BlockEntity kept : blockEntitiesNear(level, BlockPos.m_274446_(at), REACH)) {
                if (kept instanceof BrewingStandBlockEntity stand && finish(stand)) {
                    finished++;
                    Vec3 neck = Vec3.m_82512_(stand.m_58899_()).m_82520_(0.0, 0.3, 0.0);
                    Sfx.smoke(level, neck, 0.6, STEEP_PLUM, 20);
                    Sfx.burst(level, neck, 0.5, STEEP_PLUM);
                    level.m_5594_(null, stand.m_58899_(), SoundEvents.f_11772_, SoundSource.BLOCKS, 1.0f, 1.0f);
                }
            }
            // The shockwave is drawn before the count is checked, so a cast that finishes no stand
            // still shows its reach.
            Sfx.shockwave(level, at, REACH, STEEP_PLUM);
            if (finished == 0) {
                say(caster, "message.inkwright.steeping.nothing");
                return;
            }
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.steeping.finished", finished), true);
            }
        }
    }

    /** The brewing stand's bottle slots, and its ingredient slot. */
    private static final int[] BOTTLES = {0, 1, 2};
    private static final int NECK = 3;

    /** Ticks left on the stand's brew; zero when nothing is brewing. */
    public static int brewingIn(BrewingStandBlockEntity stand) {
        // Read from a freshly saved tag of the stand; a missing BrewTime key reads as 0, which
        // counts as not brewing.
        return stand.m_187482_().m_128448_("BrewTime");
    }

    /**
     * Completes a running brew at once, the way the stand would when its
     * time runs out: brews the bottles, uses up one ingredient (leaving or
     * dropping its remainder) and stops the brew timer.
     */
    public static boolean finish(BrewingStandBlockEntity stand) {
        if (brewingIn(stand) <= 0) {
            return false;
        }
        // The stand's stacks are gathered into a list in slot order, the layout the registry calls
        // expect; after brewing, every slot is written back from it.
        NonNullList<ItemStack> stacks = NonNullList.m_122780_(stand.m_6643_(), ItemStack.f_41583_);
        for (int slot = 0; slot < stacks.size(); slot++) {
            stacks.set(slot, stand.m_8020_(slot));
        }
        ItemStack ingredient = stacks.get(NECK);
        // Stops without change when the registry says the bottles cannot brew with this
        // ingredient, or when the attempt event reports true.
        if (!BrewingRecipeRegistry.canBrew(stacks, ingredient, BOTTLES) || ForgeEventFactory.onPotionAttemptBrew(stacks)) {
            return false;
        }
        BrewingRecipeRegistry.brewPotions(stacks, ingredient, BOTTLES);
        ForgeEventFactory.onPotionBrewed(stacks);
        // The remainder is taken from the ingredient before it shrinks, while the stack still
        // holds its item.
        ItemStack container = ingredient.hasCraftingRemainingItem() ? ingredient.getCraftingRemainingItem()
                : ItemStack.f_41583_;
        ingredient.m_41774_(1);
        // A used-up ingredient is replaced in its slot by its remainder. If some ingredient is
        // left, the remainder is dropped at the stand instead, and when the stand has no level it
        // is not placed anywhere.
        if (ingredient.m_41619_()) {
            ingredient = container;
        } else if (!container.m_41619_() && stand.m_58904_() != null) {
            BlockPos seat = stand.m_58899_();
            Containers.m_18992_(stand.m_58904_(), seat.m_123341_(), seat.m_123342_(), seat.m_123343_(), container);
        }
        stacks.set(NECK, ingredient);
        for (int slot = 0; slot < stacks.size(); slot++) {
            stand.m_6836_(slot, stacks.get(slot));
        }
        // The timer is reset by saving the stand to a tag, setting BrewTime to 0 and loading the
        // tag back, after the stacks are written. brewingIn then reads 0, so an immediate second
        // finish returns false.
        CompoundTag saved = stand.m_187482_();
        saved.m_128376_("BrewTime", (short) 0);
        stand.m_142466_(saved);
        stand.m_6596_();
        return true;
    }

    /**
     * Knots the caster by storing an end tick STANDING ticks ahead in KNOTS; onDrops uses the knot
     * up at death.
     */
    private static final class PackRat implements SpellEffects.Effect {

        static final int STANDING = 24000;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // A second cast overwrites the end tick, restarting the full span rather than adding
            // to it.
            KNOTS.put(caster.m_20148_(), level.m_46467_() + STANDING);
            Vec3 waist = caster.m_20182_().m_82520_(0.0, 1.0, 0.0);
            Sfx.orbit(level, waist, Orbit.Look.WEAVE, 1.2, CORD_BROWN, 40);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 0.9f, 0.8f);
            say(caster, "message.inkwright.pack_rat.knotted");
        }
    }

    /** Each knotted wright and the game time their knot lasts until. */
    private static final Map<UUID, Long> KNOTS = new HashMap<>();
    /**
     * Key of the compound on the bundle's tag that marks it as a sealed pack; isPack, ownerOf and
     * unsealed all read it.
     */
    static final String PACK_KEY = "InkwrightPack";

    /**
     * True while a knot is stored, including one past its end tick that the sweep in onServerTick
     * has not removed yet.
     */
    public static boolean knotted(Player wright) {
        return KNOTS.containsKey(wright.m_20148_());
    }

    /** A bundle holding the given stacks, sealed to its owner. */
    public static ItemStack sealed(Player owner, Collection<ItemStack> contents) {
        // Each non-empty stack is saved as a compound in the Items list, next to the owner's UUID;
        // the pack's name is set to a translated line naming the owner.
        ItemStack pack = new ItemStack(Items.f_42649_);
        CompoundTag seal = new CompoundTag();
        seal.m_128362_("Owner", owner.m_20148_());
        ListTag inside = new ListTag();
        for (ItemStack stack : contents) {
            if (!stack.m_41619_()) {
                inside.add(stack.m_41739_(new CompoundTag()));
            }
        }
        seal.m_128365_("Items", inside);
        pack.m_41784_().m_128365_(PACK_KEY, seal);
        pack.m_41714_(Component.m_237110_("message.inkwright.pack_rat.pack", owner.m_7755_())
                .m_130940_(ChatFormatting.GOLD));
        return pack;
    }

    public static boolean isPack(ItemStack stack) {
        CompoundTag tag = stack.m_41783_();
        // Needs both the bundle item and a compound under PACK_KEY; a plain bundle, or another
        // item carrying the tag, is not a pack.
        return stack.m_150930_(Items.f_42649_) && tag != null && tag.m_128425_(PACK_KEY, 10);
    }

    @Nullable
    public static UUID ownerOf(ItemStack pack) {
        if (!isPack(pack)) {
            return null;
        }
        CompoundTag seal = pack.m_41783_().m_128469_(PACK_KEY);
        // A seal without an Owner entry yields null, which the pickup and use handlers treat as
        // not sealed.
        return seal.m_128403_("Owner") ? seal.m_128342_("Owner") : null;
    }

    public static List<ItemStack> unsealed(ItemStack pack) {
        List<ItemStack> inside = new ArrayList<>();
        if (!isPack(pack)) {
            return inside;
        }
        // Each compound in the Items list is loaded back into a stack and those that load empty
        // are dropped; a stack that is not a pack gives an empty list.
        for (Tag one : pack.m_41783_().m_128469_(PACK_KEY).m_128437_("Items", 10)) {
            ItemStack stack = ItemStack.m_41712_((CompoundTag) one);
            if (!stack.m_41619_()) {
                inside.add(stack);
            }
        }
        return inside;
    }

    /** A knotted wright's drops are replaced by one sealed pack holding them all. */
    @SubscribeEvent
    public static void onDrops(LivingDropsEvent event) {
        // Runs for every living entity's drops; non-players and players without a knot return at
        // once.
        try (Sfx.As as = Sfx.as(PACK_RAT)) {
            if (!(event.getEntity() instanceof ServerPlayer wright)) return;
            Long until = KNOTS.get(wright.m_20148_());
            if (until == null) return;
            ServerLevel level = wright.m_284548_();
            // A knot past its end tick is removed here, and the drops are left as they are.
            if (until < level.m_46467_()) { KNOTS.remove(wright.m_20148_()); return; }
            Collection<ItemEntity> drops = event.getDrops();
            if (drops.isEmpty()) return;          // nothing dropped: keep the knot
            // From here the knot is used up: every drop's stack is collected, the drop list is
            // cleared and one pack entity holding them all becomes the only drop.
            KNOTS.remove(wright.m_20148_());
            List<ItemStack> contents = new ArrayList<>();
            for (ItemEntity loose : drops) contents.add(loose.m_32055_());
            drops.clear();
            ItemEntity pack = new ItemEntity(level, wright.m_20185_(), wright.m_20186_(),
                    wright.m_20189_(), sealed(wright, contents));
            // Zero velocity and a 40-tick pickup delay keep the pack where the player fell for two
            // seconds.
            pack.m_20256_(Vec3.f_82478_);
            pack.m_32010_(40);
            // the pack never despawns and cannot be destroyed
            pack.m_149678_();
            pack.m_20331_(true);
            drops.add(pack);
            Sfx.burst(level, pack.m_20182_().m_82520_(0, 0.5, 0), 1.2, CORD_BROWN);
            level.m_5594_(null, pack.m_20183_(), SoundEvents.f_11678_, SoundSource.PLAYERS, 1.0f, 0.6f);
        }
    }

    /** Only the owner can pick up a sealed pack, and doing so opens it. */
    @SubscribeEvent
    public static void onLift(EntityItemPickupEvent event) {
        // Pickup of any sealed pack is cancelled, so it never enters an inventory as an item. The
        // owner instead receives its contents and the entity is discarded; for anyone else it
        // stays lying.
        ItemStack pack = event.getItem().m_32055_();
        UUID owner = ownerOf(pack);
        if (owner == null) {
            return;
        }
        Player who = event.getEntity();
        event.setCanceled(true);
        if (!owner.equals(who.m_20148_())) {
            return;
        }
        open(who, pack);
        event.getItem().m_146870_();
    }

    /** Using a sealed pack opens it for its owner and refuses everyone else. */
    @SubscribeEvent
    public static void onHold(PlayerInteractEvent.RightClickItem event) {
        ItemStack pack = event.getItemStack();
        UUID owner = ownerOf(pack);
        // The use is cancelled with a SUCCESS result, so the item's normal use does not run for a
        // sealed pack, whoever holds it.
        if (owner != null && !event.getLevel().m_5776_()) {
            event.setCanceled(true);
            event.setCancellationResult(InteractionResult.SUCCESS);
            if (owner.equals(event.getEntity().m_20148_())) {
                open(event.getEntity(), pack);
            } else {
                say(event.getEntity(), "message.inkwright.pack_rat.sealed");
            }
        }
    }

    /** Moves the pack's contents into the wright's inventory and empties the pack. */
    private static void open(Player who, ItemStack pack) {
        // Contents are counted and inserted one stack at a time, then the pack's count is set to
        // 0. That empties the held stack on use and the lifted entity's stack on pickup.
        try (Sfx.As as = Sfx.as(PACK_RAT)) {
            int back = 0;
            for (ItemStack stack : unsealed(pack)) {
                back += stack.m_41613_();
                who.m_150109_().m_150079_(stack);
            }
            pack.m_41764_(0);
            if (who.m_9236_() instanceof ServerLevel level) {
                Sfx.burst(level, who.m_20182_().m_82520_(0.0, 1.0, 0.0), 1.2, CORD_BROWN);
                level.m_5594_(null, who.m_20183_(), SoundEvents.f_184214_, SoundSource.PLAYERS, 0.9f, 1.0f);
            }
            if (who instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.pack_rat.opened", back), false);
            }
        }
    }

    /**
     * Runs wash on the caster and reports how many things were cleared; with zero it sends only
     * the clean message and draws nothing.
     */
    private static final class Handwash implements SpellEffects.Effect {

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            int washed = wash(caster);
            if (washed == 0) {
                say(caster, "message.inkwright.handwash.clean");
                return;
            }
            // The same key scheme as EvenCut: the caster and tick hashed, with the low bit set.
            int key = Objects.hash(caster.m_20148_(), level.m_46467_()) | 1;
            try (Sfx.As as = Sfx.as(HANDWASH, key, 40)) {
                Sfx.smoke(level, caster.m_20182_().m_82520_(0.0, 1.2, 0.0), 0.8, WASHWATER, 15);
            }
            Sfx.shockwave(level, caster.m_20182_(), 0.6, WASHWATER);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11917_, SoundSource.PLAYERS, 0.7f, 1.2f);
            if (caster instanceof ServerPlayer wright) {
                wright.m_5661_(Component.m_237110_("message.inkwright.handwash.washed", washed), true);
            }
        }
    }

    public static boolean washesOff(MobEffect effect) {
        // Effects in the harmful category wash off, plus the one extra effect named here, whatever
        // its category.
        return effect.m_19483_() == MobEffectCategory.HARMFUL || effect == MobEffects.f_19619_;
    }

    /** Clears fire, washable effects, stuck arrows and stingers and freezing; returns how many were cleared. */
    public static int wash(LivingEntity body) {
        int washed = 0;
        // Each kind cleared adds one, so a burning body with two harmful effects and stuck arrows
        // counts 4, however many arrows there were.
        if (body.m_20094_() > 0) {
            body.m_20095_();
            washed++;
        }
        // Washable effects are collected first and removed in a second loop, so the active-effect
        // collection is not changed while it is being iterated.
        List<MobEffect> off = new ArrayList<>();
        for (MobEffectInstance had : body.m_21220_()) {
            if (washesOff(had.m_19544_())) {
                off.add(had.m_19544_());
            }
        }
        for (MobEffect effect : off) {
            // Counts only removals the body reports as done.
            if (body.m_21195_(effect)) {
                washed++;
            }
        }
        if (body.m_21234_() > 0) {
            body.m_21317_(0);
            washed++;
        }
        if (body.m_21235_() > 0) {
            body.m_21321_(0);
            washed++;
        }
        if (body.m_146888_() > 0) {
            body.m_146917_(0);
            washed++;
        }
        return washed;
    }

    /**
     * Gathers the non-empty stacks lying within REACH of the caster and reckons them against the
     * inventory. It then stores the result for lastReckoning, tilts the drawn beam by tipOf and
     * tells the caster.
     */
    private static final class ReckonedLoad implements SpellEffects.Effect {

        static final int REACH = 6;
        /**
         * TIP is the tilt passed to Sfx.slash for a full inventory; OVER_TIP is added when
         * anything lying would not fit.
         */
        static final float TIP = 30.0f;
        static final float OVER_TIP = 10.0f;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<ItemStack> loose = new ArrayList<>();
            // A cube of half-width REACH around the caster; unlike the Nightwatch ring it is not
            // trimmed to a sphere.
            AABB feet = new AABB(caster.m_20182_(), caster.m_20182_()).m_82400_(REACH);
            for (ItemEntity lying : level.m_45976_(ItemEntity.class, feet)) {
                if (!lying.m_32055_().m_41619_()) {
                    loose.add(lying.m_32055_());
                }
            }
            Reckoning reckoning = reckon(caster.m_150109_(), loose);
            // Replaces any earlier reckoning for this caster; it is kept until logout, forget or
            // server stop.
            RECKONINGS.put(caster.m_20148_(), reckoning);
            Vec3 look = caster.m_20154_();
            // The beam is drawn 1.5 blocks ahead of the eyes along the look, and 0.2 lower.
            Vec3 before = caster.m_146892_().m_82549_(look.m_82490_(1.5)).m_82492_(0.0, 0.2, 0.0);
            Sfx.slash(level, before, look, tipOf(reckoning), 2.0, BALANCE_IRON);
            Sfx.burst(level, before, 0.4, BALANCE_IRON);
            level.m_5594_(null, caster.m_20183_(), SoundEvents.f_11745_, SoundSource.PLAYERS, 0.6f, 1.4f);
            tell(caster, reckoning);
        }
    }

    /**
     * A reckoning: slots in use, slots free, how many of the lying items
     * would not fit, and the heaviest carried stack.
     */
    public record Reckoning(int carried, int room, int over, ItemStack heaviest) {}

    private static final Map<UUID, Reckoning> RECKONINGS = new HashMap<>();

    @Nullable
    public static Reckoning lastReckoning(Player wright) {
        return RECKONINGS.get(wright.m_20148_());
    }

    /** A stack's weight: its count, doubled for block items. */
    public static int weightOf(ItemStack stack) {
        // Block items count double: 32 of a block item weigh 64, the same as 64 of a plain item.
        if (stack.m_41619_()) {
            return 0;
        }
        return stack.m_41613_() * (stack.m_41720_() instanceof BlockItem ? 2 : 1);
    }

    /** Reckons the main inventory against the loose stacks, working on copies only. */
    public static Reckoning reckon(Inventory pack, List<ItemStack> loose) {
        List<ItemStack> slots = new ArrayList<>();
        int carried = 0;
        ItemStack heaviest = ItemStack.f_41583_;
        // Copies each main-inventory slot so the fitting below never changes the real inventory;
        // empty slots are kept as placeholders so they can be filled.
        for (ItemStack kept : pack.f_35974_) {
            ItemStack copy = kept.m_41777_();
            slots.add(copy);
            if (copy.m_41619_()) {
                continue;
            }
            carried++;
            // Only a strictly heavier stack replaces the current one, so the first of equally
            // heavy stacks stays; the empty starting value weighs 0.
            if (weightOf(copy) > weightOf(heaviest)) {
                heaviest = copy.m_41777_();
            }
        }
        // room counts empty slots, so carried + room is the slot list's length.
        int room = slots.size() - carried;
        int over = 0;
        // Loose stacks are fitted in turn into the same slot copies, so later stacks see the room
        // earlier ones took; over sums what is left of each.
        for (ItemStack lying : loose) {
            over += wontFit(slots, lying.m_41777_());
        }
        return new Reckoning(carried, room, over, heaviest);
    }

    /**
     * Fits a stack into the slots, topping up matching stacks first and then
     * filling empty slots; returns how many items were left over.
     */
    private static int wontFit(List<ItemStack> slots, ItemStack lying) {
        // most is the lying item's maximum stack size, used both to top up slots and to fill empty
        // ones.
        int most = lying.m_41741_();
        for (ItemStack kept : slots) {
            if (lying.m_41619_()) {
                break;
            }
            // Topping up: a slot holding 50 of the same item and tags, with a cap of 64, takes 14
            // from a lying 30, leaving 16 for the empty-slot pass.
            if (!kept.m_41619_() && ItemStack.m_150942_(kept, lying) && kept.m_41613_() < most) {
                int moved = Math.min(most - kept.m_41613_(), lying.m_41613_());
                kept.m_41769_(moved);
                lying.m_41774_(moved);
            }
        }
        for (int slot = 0; slot < slots.size() && !lying.m_41619_(); slot++) {
            if (slots.get(slot).m_41619_()) {
                int moved = Math.min(most, lying.m_41613_());
                // A split-off stack of at most most items fills the empty slot; with 16 left it
                // takes all 16 and the count returned is 0.
                slots.set(slot, lying.m_255036_(moved));
                lying.m_41774_(moved);
            }
        }
        return lying.m_41613_();
    }

    /** The scale's tilt: up to {@link ReckonedLoad#TIP} by fullness, plus more when something won't fit. */
    public static float tipOf(Reckoning reckoning) {
        // Fullness is carried over total slots: 27 carried of 36 gives 30 * 27 / 36 = 22.5, and
        // anything over adds 10 for 32.5; with no slots at all the base is 0.
        int slots = reckoning.carried() + reckoning.room();
        float tip = slots == 0 ? 0.0f : ReckonedLoad.TIP * reckoning.carried() / slots;
        return reckoning.over() > 0 ? tip + ReckonedLoad.OVER_TIP : tip;
    }

    private static void tell(Player caster, Reckoning reckoning) {
        if (caster instanceof ServerPlayer wright) {
            // An empty inventory with everything nearby fitting gets one empty message. Otherwise
            // room, fits-or-over and, when there is one, the heaviest stack each get their own
            // line.
            if (reckoning.carried() == 0 && reckoning.over() == 0) {
                wright.m_5661_(Component.m_237115_("message.inkwright.reckoned_load.empty")
                        .m_130940_(ChatFormatting.GRAY), false);
                return;
            }
            wright.m_5661_(Component.m_237110_("message.inkwright.reckoned_load.room",
                    reckoning.carried(), reckoning.room()).m_130940_(ChatFormatting.GRAY), false);
            wright.m_5661_(reckoning.over() > 0
                    ? Component.m_237110_("message.inkwright.reckoned_load.over",
                    reckoning.over()).m_130940_(ChatFormatting.RED)
                    : Component.m_237115_("message.inkwright.reckoned_load.fits").m_130940_(ChatFormatting.GRAY), false);
            if (!reckoning.heaviest().m_41619_()) {
                wright.m_5661_(Component.m_237110_("message.inkwright.reckoned_load.heaviest",
                        reckoning.heaviest().m_41613_(), reckoning.heaviest().m_41786_())
                        .m_130940_(ChatFormatting.GRAY), false);
            }
        }
    }

    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // Runs once per server tick, in the END phase only.
        if (event.phase != TickEvent.Phase.END) {
            return;
        }
        MinecraftServer server = event.getServer();
        // One game time, read from the level the server returns here, drives the clocks, hanging
        // parts and watches in every dimension.
        long now = server.m_129783_().m_46467_();
        // Each pass runs only when its collection has entries.
        if (!CLOCKS.isEmpty()) {
            settle(server, now);
        }
        if (!HANGING.isEmpty()) {
            letGo(now);
        }
        if (!WATCHES.isEmpty()) {
            keepWatch(server, now);
        }
        // expired knots are swept every ten seconds
        if (!KNOTS.isEmpty() && now % 200L == 0L) {
            // Between sweeps an expired knot can linger up to 199 ticks; onDrops checks the end
            // tick itself, so a lingering knot never seals a pack.
            KNOTS.values().removeIf(until -> until < now);
        }
    }

    @SubscribeEvent
    public static void onLeft(PlayerEvent.PlayerLoggedOutEvent event) {
        // Logout drops the wright's alarms, knot and reckoning but leaves their clocks, rung
        // records and watches running. A clock that ends while they are away rings at its own
        // spot.
        UUID who = event.getEntity().m_20148_();
        ALARMS.remove(who);
        KNOTS.remove(who);
        RECKONINGS.remove(who);
    }

    /** Drops everything kept for one wright. */
    public static void forget(Player wright) {
        // Unlike logout, this also removes the wright's clocks, rung records and watches; parts
        // hanging from a Threadbare cast belong to no wright and stay.
        UUID who = wright.m_20148_();
        CLOCKS.removeIf(clock -> clock.wright().equals(who));
        RUNG.removeIf(rung -> rung.wright().equals(who));
        WATCHES.removeIf(watch -> watch.wright().equals(who));
        ALARMS.remove(who);
        KNOTS.remove(who);
        RECKONINGS.remove(who);
    }

    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        // Clears every static collection, so nothing carries over into the next server run in the
        // same process.
        CLOCKS.clear();
        RUNG.clear();
        HANGING.clear();
        WATCHES.clear();
        ALARMS.clear();
        KNOTS.clear();
        RECKONINGS.clear();
    }

    /** Drops a stack just above the given spot, motionless. */
    private static void lay(ServerLevel level, Vec3 at, ItemStack stack) {
        if (stack.m_41619_()) {
            return;
        }
        // Spawned 0.4 blocks above the spot with no velocity and a 10-tick pickup delay; an empty
        // stack spawns nothing.
        ItemEntity laid = new ItemEntity(level, at.f_82479_, at.f_82480_ + 0.4, at.f_82481_, stack);
        laid.m_20256_(Vec3.f_82478_);
        laid.m_32010_(10);
        level.m_7967_(laid);
    }

    private static void say(Player caster, String key) {
        // Only server players get the message; any other Player passed in is ignored.
        if (caster instanceof ServerPlayer wright) {
            wright.m_5661_(Component.m_237115_(key).m_130940_(ChatFormatting.GREEN), false);
        }
    }

    /**
     * Clears the same collections as onServerStopped, for callers outside that event.
     */
    public static void forgetAll() {
        CLOCKS.clear();
        RUNG.clear();
        HANGING.clear();
        WATCHES.clear();
        ALARMS.clear();
        KNOTS.clear();
        RECKONINGS.clear();
    }
}
