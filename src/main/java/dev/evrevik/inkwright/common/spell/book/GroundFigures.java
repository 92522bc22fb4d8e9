package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.GroundDecal;
import dev.evrevik.inkwright.common.spell.Groundwork;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Four ground-shaping spells: {@code Causeway} paves temporary planks under
 * the moving wright, {@code Plinth} raises a stone column under a spot and
 * lifts whatever stands on it, {@code Datum} levels the ground around a spot
 * to the height under the wright's feet, and {@code Borrowing} digs a pit
 * that fills itself back in after a while.
 *
 * <p>The running works are kept in server memory and advanced each server
 * tick by {@link GroundHooks}; they are cleared when the server stops.</p>
 */
public final class GroundFigures {

    private GroundFigures() {}

    /* ── the four words ───────────────────────────────────────────────── */

    public static final Spell CAUSEWAY = ModSpells.register("causeway",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_MEND, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.94f, 0.90f, 0.94f, 0.90f),
                    Stroke.polyline(-0.80f, 0.86f, -0.22f, -0.72f),
                    Stroke.polyline(0.80f, 0.86f, 0.22f, -0.72f),
                    Stroke.polyline(-0.62f, 0.42f, 0.62f, 0.42f),
                    Stroke.polyline(-0.46f, -0.02f, 0.46f, -0.02f),
                    Stroke.polyline(-0.32f, -0.42f, 0.32f, -0.42f),
                    Stroke.polyline(-0.56f, -0.86f, 0.56f, -0.86f),
                    Stroke.polyline(-0.94f, 0.46f, -0.94f, 0.90f)
            ));
    public static final Spell PLINTH = ModSpells.register("plinth",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND, List.of(),
            List.of(
                    Stroke.polyline(-0.36f, 0.92f, -0.36f, -0.50f),
                    Stroke.polyline(0.36f, 0.92f, 0.36f, -0.50f),
                    Stroke.polyline(-0.36f, -0.50f, 0.36f, -0.50f),
                    Stroke.polyline(-0.36f, 0.44f, 0.36f, 0.44f),
                    Stroke.polyline(-0.36f, 0.02f, 0.36f, 0.02f),
                    Stroke.arc(-0.90f, -0.10f, 0.80f, 30f, 60f),
                    Stroke.arc(0.90f, -0.10f, 0.80f, 90f, 60f),
                    Stroke.polyline(-0.96f, 0.92f, 0.96f, 0.92f)
            ));
    public static final Spell DATUM = ModSpells.register("datum",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE, List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    Stroke.polyline(-0.96f, 0.0f, 0.96f, 0.0f),
                    Stroke.polyline(-0.94f, 0.44f, -0.52f, -0.62f),
                    Stroke.polyline(-0.52f, -0.62f, -0.10f, 0.44f),
                    Stroke.polyline(0.10f, -0.44f, 0.52f, 0.62f),
                    Stroke.polyline(0.52f, 0.62f, 0.94f, -0.44f),
                    Stroke.polyline(-0.96f, 0.80f, 0.96f, 0.80f),
                    Stroke.polyline(-0.60f, -0.86f, 0.60f, -0.86f),
                    Stroke.polyline(0.32f, -0.98f, 0.60f, -0.86f, 0.32f, -0.74f),
                    Stroke.polyline(-0.94f, 0.0f, -0.94f, 0.80f),
                    Stroke.polyline(0.94f, 0.0f, 0.94f, 0.80f)
            ));
    public static final Spell BORROWING = ModSpells.register("borrowing",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_SEVER, List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    Stroke.polyline(-0.96f, -0.30f, -0.44f, -0.30f),
                    Stroke.polyline(0.44f, -0.30f, 0.96f, -0.30f),
                    Stroke.polyline(-0.44f, -0.30f, -0.44f, 0.66f),
                    Stroke.polyline(0.44f, -0.30f, 0.44f, 0.66f),
                    Stroke.polyline(-0.44f, 0.66f, 0.44f, 0.66f),
                    Stroke.polyline(-0.30f, 0.02f, 0.30f, 0.02f),
                    Stroke.polyline(-0.30f, 0.34f, 0.30f, 0.34f),
                    Stroke.polyline(-0.86f, -0.72f, -0.06f, -0.72f),
                    Stroke.polyline(0.06f, -0.72f, 0.86f, -0.72f),
                    Stroke.arc(0.72f, -0.30f, 0.52f, 180f, 100f)
            ));

    /* ── tuning ───────────────────────────────────────────────────────── */

    private static final int CAUSEWAY_TICKS = 400;   // 20 s of paving
    private static final int PLANK_TICKS = 160;      // 8 s per plank
    private static final int PAD_LIFE = 40;          // how long the paving effect lingers
    private static final int DECK_HALF = 1;          // a 3-wide walk
    private static final int DECK_LEAD = 2;          // blocks paved ahead
    private static final double DECK_RISE = 4.0;     // highest the wright may be above the deck
    private static final double DECK_SAG = -0.75;    // lowest the wright may be below the deck
    private static final Block DECK_BLOCK = Blocks.f_50472_;

    private static final int PLINTH_HALF = 1;        // a 3x3 column
    private static final int PLINTH_HEIGHT = 6;
    private static final int PLINTH_BEAT = 3;        // ticks between rises
    private static final int PLINTH_LOOK_UP = 2;
    private static final int PLINTH_LOOK_DOWN = 4;

    private static final int DATUM_RADIUS = 7;
    private static final int DATUM_SHOWN = 100;      // how long the marking effect lingers
    private static final int DATUM_RISE = 10;        // blocks cleared above the datum
    private static final int DATUM_DROP = 10;        // blocks examined below
    private static final int DATUM_PER_TICK = 6;     // columns worked per tick
    private static final int DATUM_SPOIL_CAP = 3000; // blocks kept to fill with

    private static final int BORROW_RADIUS = 3;
    private static final int BORROW_DEPTH = 6;
    private static final int BORROW_HOLD = 240;      // 12 s before the pit shuts
    private static final int BORROW_WARNING = 40;    // 2 s of rumble before it shuts
    private static final int BORROW_FEEL = 2;

    /* ── wiring ───────────────────────────────────────────────────────── */

    /** Registers the four effects. */
    public static void install() {
        SpellEffects.register(CAUSEWAY, new Causeway());
        SpellEffects.register(PLINTH, new Plinth());
        SpellEffects.register(DATUM, new Datum());
        SpellEffects.register(BORROWING, new Borrowing());
    }

    /* ── effects ──────────────────────────────────────────────────────── */

    /**
     * The causeway: starts a span that {@link GroundHooks} paves under the
     * wright each tick until it runs out. A new cast replaces the wright's
     * previous span.
     */
    private static final class Causeway implements SpellEffects.Effect {
        @Override
        public void onTargets(ServerLevel level, Player caster, List<Entity> targets) {
            if (!(caster instanceof ServerPlayer wright)) return;
            // The starting deck is the y of the block under the wright's feet, which is the same
            // level Datum uses.
            int deck = wright.m_20183_().m_7495_().m_123342_();
            // Each wright has at most one span: the old one is dropped before the new one is
            // added.
            spans.removeIf(span -> span.wright().equals(wright.m_20148_()));
            spans.add(new Span(level.m_46472_(), wright.m_20148_(), deck,
                    level.m_46467_() + CAUSEWAY_TICKS));
            Vec3 flat = flat(wright.m_20154_());
            int key = Sfx.standingKey(level.m_46472_(), wright.m_20148_(), level.m_46467_());
            try (Sfx.As ignored = Sfx.as(CAUSEWAY, key, PAD_LIFE)) {
                Sfx.shockwave(level, wright.m_20182_(), flat, DECK_LEAD * 1.2, tint(CAUSEWAY));
            }
            level.m_5594_(null, wright.m_20183_(), SoundEvents.f_144243_, SoundSource.PLAYERS, 1.0f, 0.9f);
        }
    }

    /**
     * Deck is a block y; until is an absolute game time.
     */
    private record Span(ResourceKey<Level> dimension, UUID wright, int deck, long until) {}

    /**
     * These lists live only in memory; nothing here is saved with the world.
     */
    private static final List<Span> spans = new ArrayList<>();

    private record Plank(ResourceKey<Level> dimension, BlockPos at, long until) {}

    private static final List<Plank> planks = new ArrayList<>();

    /**
     * The plinth: a column of the spot's own stone rising under the target
     * spot, carrying what stands on it. The climb is advanced one course at
     * a time from {@link #risings}.
     */
    private static final class Plinth implements SpellEffects.Effect {
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            BlockPos foot = footing(level, BlockPos.m_274446_(at));
            if (foot == null) {
                level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11993_,
                        SoundSource.PLAYERS, 0.8f, 0.6f);
                return;
            }
            // The column's block is chosen once at cast time, so every course uses the same state.
            risings.add(new Rising(level.m_46472_(), foot, quarry(level, foot), 0,
                    level.m_46467_()));
            Vec3 floor = Vec3.m_82512_(foot);
            Sfx.shockwave(level, floor, PLINTH_HALF + 1.6, tint(PLINTH));
            Groundwork.strike(level, Vec3.m_82512_(foot.m_7494_()), PLINTH_HALF + 1.2,
                    tint(PLINTH), Groundwork.Mark.BLOW);
            Kickback.thump(level, floor, 0.30f, 14.0);
            level.m_5594_(null, foot, SoundEvents.f_144108_, SoundSource.BLOCKS, 1.4f, 0.5f);
        }
    }

    /**
     * Laid counts the courses done so far; next is the earliest game time for the following
     * course.
     */
    private record Rising(ResourceKey<Level> dimension, BlockPos foot, BlockState stone,
                          int laid, long next) {}

    private static final List<Rising> risings = new ArrayList<>();

    /**
     * The datum: the ground within the radius is cut down to the level under
     * the wright's feet, then the hollows are filled back up to it with the
     * earth that was cut. The work runs a few columns a tick from
     * {@link #gradings}.
     */
    private static final class Datum implements SpellEffects.Effect {
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            int datum = wright.m_20183_().m_7495_().m_123342_();
            gradings.add(new Grading(level.m_46472_(), BlockPos.m_274446_(at), datum,
                    new ArrayDeque<>(), 0, false));
            int key = Sfx.standingKey(level.m_46472_(), wright.m_20148_(), at, level.m_46467_());
            try (Sfx.As ignored = Sfx.as(DATUM, key, DATUM_SHOWN)) {
                Sfx.shockwave(level, at, DATUM_RADIUS, tint(DATUM));
            }
            Sfx.decal(level, at, GroundDecal.Pattern.GRID, DATUM_RADIUS + 0.5, 70,
                    tint(DATUM), DATUM_SHOWN + 40);
            level.m_5594_(null, BlockPos.m_274446_(at), SoundEvents.f_11668_,
                    SoundSource.BLOCKS, 1.2f, 0.6f);
        }
    }

    /**
     * Cursor indexes the 15x15 square around the centre. Filling is false for the cutting pass and
     * true for the filling pass.
     */
    private record Grading(ResourceKey<Level> dimension, BlockPos centre, int datum,
                           Deque<BlockState> spoil, int cursor, boolean filling) {}

    private static final List<Grading> gradings = new ArrayList<>();

    /**
     * The borrowing: a pit dug out under the target spot. Every block it
     * takes is recorded with its position, so the earth put back is the
     * earth that was there. Held in {@link #pits} until it shuts.
     */
    private static final class Borrowing implements SpellEffects.Effect {
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            if (!(caster instanceof ServerPlayer wright)) return;
            BlockPos centre = BlockPos.m_274446_(at);
            List<BlockPos> taken = new ArrayList<>();
            List<BlockState> kept = new ArrayList<>();
            for (int dx = -BORROW_RADIUS; dx <= BORROW_RADIUS; dx++) {
                for (int dz = -BORROW_RADIUS; dz <= BORROW_RADIUS; dz++) {
                    // A radius of 3 keeps 29 columns of the 7x7 square, so one pit takes at most
                    // 29 x 6 = 174 blocks.
                    if (dx * dx + dz * dz > BORROW_RADIUS * BORROW_RADIUS) continue;
                    open(level, centre.m_123341_() + dx, centre.m_123343_() + dz,
                            centre.m_123342_(), taken, kept);
                }
            }
            if (taken.isEmpty()) {
                level.m_5594_(null, centre, SoundEvents.f_11993_, SoundSource.PLAYERS, 0.8f, 0.6f);
                return;
            }
            pits.add(new Pit(level.m_46472_(), taken, kept,
                    level.m_46467_() + BORROW_HOLD));
            Vec3 mouth = Vec3.m_82512_(centre);
            Sfx.shockwave(level, mouth, BORROW_RADIUS + 1.5, tint(BORROWING));
            Sfx.fracture(level, mouth, BORROW_RADIUS, tint(BORROWING));
            Sfx.smoke(level, mouth, BORROW_RADIUS - 0.3, tint(BORROWING), 90);
            Kickback.thump(level, mouth, 0.45f, 20.0);
            level.m_5594_(null, centre, SoundEvents.f_11913_, SoundSource.PLAYERS, 1.6f, 0.5f);
        }
    }

    /**
     * Taken and kept are parallel lists of the same length.
     */
    private record Pit(ResourceKey<Level> dimension, List<BlockPos> taken,
                       List<BlockState> kept, long until) {}

    private static final List<Pit> pits = new ArrayList<>();

    /* ── the laying ───────────────────────────────────────────────────── */

    /** One tick of the causeway: lays planks under and ahead of the wright; returns the deck level to keep. */
    private static int pave(ServerLevel level, ServerPlayer wright, int deck) {
        BlockPos feet = wright.m_20183_();
        BlockPos under = feet.m_7495_();
        BlockState below = level.m_8055_(under);
        // A deck block counts as ours only at the deck's own height. One at any other height is
        // treated as real ground, and the deck moves to it.
        boolean ours = below.m_60713_(DECK_BLOCK) && under.m_123342_() == deck;
        if (!ours && solid(level, under)) {
            // Standing on real ground: the deck follows its level.
            return under.m_123342_();
        }
        // This is measured from the deck's top face at deck + 1. The wright is paved for only
        // while -0.75 <= above <= 4.0. For example, with deck 64: y 66.5 gives 1.5 and paves, and
        // y 69.2 gives 4.2 and lays nothing.
        double above = wright.m_20186_() - (deck + 1);
        if (above < DECK_SAG || above > DECK_RISE) {
            // Too far above or below the deck: lay nothing this tick.
            return deck;
        }
        Vec3 drift = wright.m_20184_();
        Vec3 way = new Vec3(drift.f_82479_, 0, drift.f_82481_);
        // When the horizontal drift is near zero (squared length under 1.0E-4), the horizontal
        // part of the facing is used instead.
        way = way.m_82556_() < 1.0E-4 ? flat(wright.m_20154_()) : way.m_82541_();
        // The offset is the unit direction times 2, rounded per axis. A way of (0.6, 0.8) gives
        // (1, 2); a diagonal (0.707, 0.707) gives 1.41, which rounds to (1, 1).
        BlockPos ahead = new BlockPos(feet.m_123341_() + (int) Math.round(way.f_82479_ * DECK_LEAD),
                deck, feet.m_123343_() + (int) Math.round(way.f_82481_ * DECK_LEAD));
        // Paving is always at the deck height, not at the feet, so a wright up to 4 blocks above
        // still gets planks at the deck.
        int beneath = pad(level, new BlockPos(feet.m_123341_(), deck, feet.m_123343_()));
        int front = pad(level, ahead);
        int laid = beneath + front;
        if (front > 0) {
            int key = Sfx.standingKey(level.m_46472_(), ahead, level.m_46467_());
            try (Sfx.As ignored = Sfx.as(CAUSEWAY, key, PAD_LIFE)) {
                Sfx.shockwave(level, Vec3.m_82512_(ahead.m_7494_()), way, 1.2, tint(CAUSEWAY));
            }
        }
        // A quiet sound every fourth tick while planks go down.
        if (laid > 0 && level.m_46467_() % 4 == 0) {
            level.m_5594_(null, ahead, SoundEvents.f_144049_, SoundSource.PLAYERS, 0.5f, 1.5f);
        }
        return deck;
    }

    /** Lays planks in a 3x3 patch around a middle point; returns how many were placed. */
    private static int pad(ServerLevel level, BlockPos middle) {
        int laid = 0;
        for (int dx = -DECK_HALF; dx <= DECK_HALF; dx++) {
            for (int dz = -DECK_HALF; dz <= DECK_HALF; dz++) {
                BlockPos pos = middle.m_7918_(dx, 0, dz);
                BlockState state = level.m_8055_(pos);
                // Only cells that pass both checks become planks; course and shut use the same
                // pair of checks.
                if (!state.m_247087_() || state.m_155947_()) continue;
                level.m_7731_(pos, DECK_BLOCK.m_49966_(), 3);
                // Each plank gets its own expiry, 160 ticks after it is laid, so planks vanish in
                // the order they went down.
                planks.add(new Plank(level.m_46472_(), pos, level.m_46467_() + PLANK_TICKS));
                laid++;
            }
        }
        return laid;
    }

    /** The highest solid block with replaceable space above it, from two above to four below the aimed spot. */
    private static BlockPos footing(ServerLevel level, BlockPos aimed) {
        // This scans seven cells from aimed + 2 down to aimed - 4 and returns the highest match.
        // If none matches, it returns null and the cast only plays the failure sound.
        for (int y = aimed.m_123342_() + 2; y >= aimed.m_123342_() - 4; y--) {
            BlockPos pos = new BlockPos(aimed.m_123341_(), y, aimed.m_123343_());
            if (solid(level, pos) && level.m_8055_(pos.m_7494_()).m_247087_()) return pos;
        }
        return null;
    }

    /** The block the column is built from: the one under the footing, else the footing, else a fallback. */
    private static BlockState quarry(ServerLevel level, BlockPos foot) {
        BlockState under = level.m_8055_(foot.m_7495_());
        BlockState footing = level.m_8055_(foot);
        // The order of preference is the block under the footing, then the footing itself, then
        // the fixed fallback.
        BlockState stone = workable(level, foot.m_7495_(), under)
                ? under
                : workable(level, foot, footing) ? footing : Blocks.f_50069_.m_49966_();
        // A few surface blocks are swapped for another block in the column.
        if (stone.m_60713_(Blocks.f_50440_) || stone.m_60713_(Blocks.f_50195_)
                || stone.m_60713_(Blocks.f_50599_)) return Blocks.f_50493_.m_49966_();
        return stone;
    }

    /** One course of the plinth: lift whoever stands there, then lay the course. */
    private static boolean course(ServerLevel level, Rising rising) {
        BlockPos foot = rising.foot();
        // Course n goes at foot + 1 + n, so the six courses fill foot + 1 through foot + 6.
        int y = foot.m_123342_() + 1 + rising.laid();
        // The box covers the 3x3 footprint from the new course's height up 3 blocks. Riders are
        // lifted before the course is laid so that none end up inside it.
        AABB deck = new AABB(foot.m_123341_() - PLINTH_HALF,
                y, foot.m_123343_() - PLINTH_HALF,
                foot.m_123341_() + PLINTH_HALF + 1.0,
                y + 3.0,
                foot.m_123343_() + PLINTH_HALF + 1.0);
        for (Entity rider : level.m_6249_((Entity) null, deck, e -> true)) {
            lift(level, rider);
        }
        int placed = 0;
        for (int dx = -PLINTH_HALF; dx <= PLINTH_HALF; dx++) {
            for (int dz = -PLINTH_HALF; dz <= PLINTH_HALF; dz++) {
                BlockPos pos = new BlockPos(foot.m_123341_() + dx, y, foot.m_123343_() + dz);
                BlockState state = level.m_8055_(pos);
                if (!state.m_247087_() || state.m_155947_()) continue;
                level.m_7731_(pos, rising.stone(), 3);
                placed++;
            }
        }
        // If no cell in the course could be filled, the rising ends there (see rise).
        if (placed == 0) return false;
        Vec3 top = new Vec3(foot.m_123341_() + 0.5, y + 1.0, foot.m_123343_() + 0.5);
        try (Sfx.As ignored = Sfx.as(PLINTH)) {
            Sfx.shockwave(level, top, PLINTH_HALF + 1.0, tint(PLINTH));
        }
        level.m_5594_(null, new BlockPos(foot.m_123341_(), y, foot.m_123343_()),
                SoundEvents.f_144108_, SoundSource.BLOCKS, 0.9f, 0.6f + rising.laid() * 0.07f);
        return true;
    }

    private static void lift(ServerLevel level, Entity rider) {
        // Each course lifts its riders by exactly one block, matching the one-block rise.
        double to = rider.m_20186_() + 1.0;
        if (rider instanceof ServerPlayer player) {
            player.m_8999_(level, player.m_20185_(), to, player.m_20189_(),
                    player.m_146908_(), player.m_146909_());
        } else {
            rider.m_6021_(rider.m_20185_(), to, rider.m_20189_());
        }
        rider.f_19789_ = 0.0f; // no fall owed for the climb
    }

    /** Clears one column above the datum, keeping the solid blocks taken as spoil to fill with. */
    private static void cut(ServerLevel level, Grading job, int x, int z) {
        // The column is cleared from datum + 10 down to datum + 1; the datum cell itself is never
        // cut.
        for (int y = job.datum() + DATUM_RISE; y > job.datum(); y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            if (!workable(level, pos, state)) continue;
            // This is read before the cell is cleared, because afterwards the state is gone.
            // Blocks that count as loose are removed but never kept as spoil.
            boolean loose = state.m_60812_(level, pos).m_83281_();
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
            // Spoil is pushed onto the head of the deque and fill polls from the head, so it is
            // used last-cut first. A radius of 7 gives 149 columns, and each column is cut at most
            // 10 deep, so one job holds at most 1490 blocks.
            if (!loose && job.spoil().size() < DATUM_SPOIL_CAP) {
                job.spoil().push(state);
            }
        }
    }

    /** One column's hole filled back up to the datum, from the spoil. */
    private static void fill(ServerLevel level, Grading job, int x, int z) {
        int datum = job.datum();
        // Find the lowest fillable block reached going down from the datum
        // without a gap, within a bounded depth.
        int open = datum + 1;
        // This scans at most 10 cells, from the datum downward, and stops at the first cell that
        // is not fillable. If the datum cell itself is not fillable, open stays at datum + 1 and
        // nothing is filled.
        for (int y = datum; y > datum - DATUM_DROP; y--) {
            if (fillable(level, new BlockPos(x, y, z))) {
                open = y;
            } else {
                break;
            }
        }
        // The column fills bottom-up. Spoil is shared across the whole job in cursor order, so
        // once it runs out, the later columns get nothing.
        for (int y = open; y <= datum; y++) {
            if (job.spoil().isEmpty()) return;
            BlockPos pos = new BlockPos(x, y, z);
            if (fillable(level, pos)) {
                level.m_7731_(pos, job.spoil().poll(), 2);
            }
        }
    }

    /** Digs one column of the pit, recording each removed block and its position. */
    private static void open(ServerLevel level, int x, int z, int about,
                             List<BlockPos> taken, List<BlockState> kept) {
        // Find the surface, then dig downward from it.
        int head = Integer.MIN_VALUE;
        // The top is the highest solid cell within two above or below the aim. A column with none
        // is skipped entirely.
        for (int y = about + 2; y >= about - 2; y--) {
            if (solid(level, new BlockPos(x, y, z))) { head = y; break; }
        }
        if (head == Integer.MIN_VALUE) return;
        // This digs six cells from the top down, counting the top. Cells that fail workable are
        // left in place, and digging continues below them.
        for (int y = head; y > head - BORROW_DEPTH; y--) {
            BlockPos pos = new BlockPos(x, y, z);
            BlockState state = level.m_8055_(pos);
            // Taken and kept grow in step, so index i of one always matches index i of the other;
            // shut depends on this pairing.
            if (!workable(level, pos, state)) continue;
            taken.add(pos);
            kept.add(state);
            level.m_7731_(pos, Blocks.f_50016_.m_49966_(), 2);
        }
    }

    /** Puts the pit's blocks back wherever the space is still free. */
    private static void shut(ServerLevel level, Pit pit) {
        // Blocks go back in the reverse of the order they were dug. A cell that no longer passes
        // both checks keeps whatever is there now.
        for (int i = pit.taken().size() - 1; i >= 0; i--) {
            BlockPos pos = pit.taken().get(i);
            BlockState there = level.m_8055_(pos);
            if (!there.m_247087_() || there.m_155947_()) continue; // changed meanwhile: theirs now
            level.m_7731_(pos, pit.kept().get(i), 2);
        }
        // Index 0 always exists, because a pit is only recorded when something was taken. With
        // radius 3 the first column tried is dx = -3, dz = 0, so these effects centre on that
        // column when it held ground.
        BlockPos first = pit.taken().get(0);
        Vec3 mouth = Vec3.m_82512_(first);
        try (Sfx.As ignored = Sfx.as(BORROWING)) {
            Sfx.shockwave(level, mouth, BORROW_RADIUS + 1.0, tint(BORROWING));
            Sfx.smoke(level, mouth.m_82520_(0, 1, 0), BORROW_RADIUS * 0.8, tint(BORROWING), 70);
        }
        Groundwork.strike(level, mouth, BORROW_RADIUS, tint(BORROWING), Groundwork.Mark.BLOW);
        Kickback.thump(level, mouth, 0.5f, 22.0);
        level.m_5594_(null, first, SoundEvents.f_11668_, SoundSource.BLOCKS, 1.6f, 0.5f);
    }

    /* ── helpers ──────────────────────────────────────────────────────── */

    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    private static Vec3 flat(Vec3 look) {
        Vec3 horizontal = new Vec3(look.f_82479_, 0, look.f_82481_);
        // Looking straight up or down leaves no horizontal part, so the direction falls back to
        // +z.
        return horizontal.m_82556_() < 1.0E-6 ? new Vec3(0, 0, 1) : horizontal.m_82541_();
    }

    private static boolean solid(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return !state.m_60795_() && !state.m_60812_(level, pos).m_83281_();
    }

    /**
     * All five checks must pass. The same test gates cutting, digging and the plinth's choice of
     * stone.
     */
    private static boolean workable(ServerLevel level, BlockPos pos, BlockState state) {
        return !state.m_60795_()
                && state.m_60819_().m_76178_()
                && !state.m_60713_(Blocks.f_50752_)
                && state.m_60800_(level, pos) >= 0.0f
                && !state.m_155947_();
    }

    private static boolean fillable(ServerLevel level, BlockPos pos) {
        BlockState state = level.m_8055_(pos);
        return state.m_247087_() && state.m_60819_().m_76178_() && !state.m_155947_();
    }

    /* ── server hooks ─────────────────────────────────────────────────── */

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class GroundHooks {

        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // Only the END phase runs, so each task advances once per server tick.
            if (event.phase != TickEvent.Phase.END) return;
            walkOn(event);
            rot(event);
            rise(event);
            grade(event);
            close(event);
        }

        private static void walkOn(TickEvent.ServerTickEvent event) {
            if (spans.isEmpty()) return;
            // The list is walked backwards so that remove(i) never skips an entry.
            for (int i = spans.size() - 1; i >= 0; i--) {
                Span span = spans.get(i);
                ServerLevel level = event.getServer().m_129880_(span.dimension());
                ServerPlayer wright = level == null ? null
                        : event.getServer().m_6846_().m_11259_(span.wright());
                // The span ends if the level is gone, the wright is offline, not alive or in
                // another level, or its time is up.
                if (level == null || wright == null || !wright.m_6084_()
                        || wright.m_284548_() != level
                        || level.m_46467_() >= span.until()) {
                    spans.remove(i);
                    continue;
                }
                int deck = pave(level, wright, span.deck());
                // The deck only changes when pave returned a new ground level, and only then is
                // the span rewritten.
                if (deck != span.deck()) {
                    spans.set(i, new Span(span.dimension(), span.wright(), deck, span.until()));
                }
            }
        }

        private static void rot(TickEvent.ServerTickEvent event) {
            if (planks.isEmpty()) return;
            for (int i = planks.size() - 1; i >= 0; i--) {
                Plank plank = planks.get(i);
                ServerLevel level = event.getServer().m_129880_(plank.dimension());
                // Entries for a missing level are dropped without touching any block.
                if (level == null) {
                    planks.remove(i);
                    continue;
                }
                if (level.m_46467_() < plank.until()) continue;
                // The cell is cleared only if it still holds the deck block. Anything that
                // replaced the plank is left in place.
                if (level.m_8055_(plank.at()).m_60713_(DECK_BLOCK)) {
                    level.m_7471_(plank.at(), false);
                }
                planks.remove(i);
            }
        }

        private static void rise(TickEvent.ServerTickEvent event) {
            if (risings.isEmpty()) return;
            for (int i = risings.size() - 1; i >= 0; i--) {
                Rising rising = risings.get(i);
                ServerLevel level = event.getServer().m_129880_(rising.dimension());
                // The height is checked before the time, so a rising with six courses is dropped
                // on its next pass.
                if (level == null || rising.laid() >= PLINTH_HEIGHT) {
                    risings.remove(i);
                    continue;
                }
                // A new rising has next set to the cast time, so its first course goes down on the
                // first tick pass after it. Later courses follow every 3 ticks.
                if (level.m_46467_() < rising.next()) continue;
                if (!course(level, rising)) {
                    risings.remove(i); // the way up closed: the work is over
                    continue;
                }
                risings.set(i, new Rising(rising.dimension(), rising.foot(), rising.stone(),
                        rising.laid() + 1, level.m_46467_() + PLINTH_BEAT));
            }
        }

        /**
         * Datum's laying: the cutting, then the filling, a few columns a
         * tick so a wide area is worked gradually.
         */
        private static void grade(TickEvent.ServerTickEvent event) {
            if (gradings.isEmpty()) return;
            // With radius 7 the square is 15 by 15, so the cursor walks 225 cells row by row: dx =
            // cursor % 15 - 7, dz = cursor / 15 - 7.
            int span = DATUM_RADIUS * 2 + 1;
            int cells = span * span;
            for (int i = gradings.size() - 1; i >= 0; i--) {
                Grading job = gradings.get(i);
                ServerLevel level = event.getServer().m_129880_(job.dimension());
                if (level == null) {
                    gradings.remove(i);
                    continue;
                }
                int cursor = job.cursor();
                boolean filling = job.filling();
                int worked = 0;
                // Only cells inside the disk count toward the six per tick; corner cells of the
                // square are passed over for free. The 149 columns take 25 ticks per pass (24
                // ticks of 6, then 5), and the cutting and filling passes each take that long.
                while (worked < DATUM_PER_TICK && cursor < cells) {
                    int dx = (cursor % span) - DATUM_RADIUS;
                    int dz = (cursor / span) - DATUM_RADIUS;
                    cursor++;
                    if (dx * dx + dz * dz > DATUM_RADIUS * DATUM_RADIUS) continue;
                    worked++;
                    int x = job.centre().m_123341_() + dx;
                    int z = job.centre().m_123343_() + dz;
                    if (filling) {
                        fill(level, job, x, z);
                    } else {
                        cut(level, job, x, z);
                    }
                }
                if (cursor < cells) {
                    // Records are immutable, so progress is written back by replacing the entry;
                    // the spoil deque is the same object each time.
                    gradings.set(i, new Grading(job.dimension(), job.centre(), job.datum(),
                            job.spoil(), cursor, filling));
                    continue;
                }
                if (!filling) {
                    // The cutting is done: mark it, then start the filling pass.
                    Vec3 face = new Vec3(job.centre().m_123341_() + 0.5, job.datum() + 1.0,
                            job.centre().m_123343_() + 0.5);
                    try (Sfx.As ignored = Sfx.as(DATUM)) {
                        Sfx.shockwave(level, face, DATUM_RADIUS, tint(DATUM));
                        Sfx.smoke(level, face.m_82520_(0, 1, 0), DATUM_RADIUS * 0.7, tint(DATUM), 80);
                    }
                    level.m_5594_(null, job.centre(), SoundEvents.f_11993_,
                            SoundSource.BLOCKS, 1.6f, 0.5f);
                    // The cursor goes back to 0 so the filling pass walks the same cells in the
                    // same order. The same spoil deque is carried over.
                    gradings.set(i, new Grading(job.dimension(), job.centre(), job.datum(),
                            job.spoil(), 0, true));
                    continue;
                }
                Vec3 pad = new Vec3(job.centre().m_123341_() + 0.5, job.datum() + 1.0,
                        job.centre().m_123343_() + 0.5);
                try (Sfx.As ignored = Sfx.as(DATUM)) {
                    Sfx.shockwave(level, pad, DATUM_RADIUS, tint(DATUM));
                }
                Groundwork.strike(level, pad, DATUM_RADIUS * 0.6, tint(DATUM), Groundwork.Mark.BLOW);
                Kickback.thump(level, pad, 0.32f, 18.0);
                level.m_5594_(null, job.centre(), SoundEvents.f_11668_, SoundSource.BLOCKS, 1.3f, 0.7f);
                gradings.remove(i);
            }
        }

        /** Shuts each pit on time, with a warning sound beforehand. */
        private static void close(TickEvent.ServerTickEvent event) {
            if (pits.isEmpty()) return;
            for (int i = pits.size() - 1; i >= 0; i--) {
                Pit pit = pits.get(i);
                ServerLevel level = event.getServer().m_129880_(pit.dimension());
                if (level == null) {
                    pits.remove(i);
                    continue;
                }
                long now = level.m_46467_();
                // This is an exact match, so the warning plays only on the tick whose time is
                // until - 40, never later.
                if (now == pit.until() - BORROW_WARNING) {
                    level.m_5594_(null, pit.taken().get(0),
                            SoundEvents.f_12377_.m_203334_(), SoundSource.BLOCKS, 1.8f, 0.7f);
                }
                if (now < pit.until()) continue;
                shut(level, pit);
                pits.remove(i);
            }
        }

        /**
         * Shutdown: open pits are filled back in and planks still in place
         * are removed, so none of the temporary work is saved.
         */
        @SubscribeEvent
        public static void serverStopping(ServerStoppingEvent event) {
            // Pits are shut and planks lifted here, while the levels are still reachable. The
            // lists themselves are cleared only once the server has stopped.
            for (Pit pit : pits) {
                ServerLevel level = event.getServer().m_129880_(pit.dimension());
                if (level != null) shut(level, pit);
            }
            for (Plank plank : planks) {
                ServerLevel level = event.getServer().m_129880_(plank.dimension());
                if (level != null && level.m_8055_(plank.at()).m_60713_(DECK_BLOCK)) {
                    level.m_7471_(plank.at(), false);
                }
            }
        }

        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // The lists are static, so clearing them keeps work from a stopped server from
            // carrying into the next start in the same process.
            spans.clear();
            planks.clear();
            risings.clear();
            gradings.clear();
            pits.clear();
        }
    }
}
