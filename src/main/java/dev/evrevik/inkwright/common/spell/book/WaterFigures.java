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
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The water school — spells that move, hold and clear water. */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class WaterFigures {

    private static final int PARTING_BLUE = 0xFF4E90C8;
    private static final int GLASS_BLUE   = 0xFF8FC4D8;
    private static final int FRESHET_WHITE = 0xFFDCEAF2;
    private static final int RIME_WHITE   = 0xFFE4F0F6;
    private static final int THAW_GREEN   = 0xFF6FB4A8;
    private static final int CISTERN_GREY = 0xFF98A8B4;
    private static final int SEAWALL_STONE = 0xFFA0AEB8;
    private static final int DOWNPOUR_SLATE = 0xFF5C6E80;
    private static final int DRY_GOLD     = 0xFFD8C078;
    private static final int UNDERTOW_DEEP = 0xFF2E5A78;
    private static final int SPOUT_BLUE   = 0xFF4878B0;
    private static final int STILL_COPPER = 0xFFC08050;
    /**
     * Twenty ticks make one second. Standing displays are redrawn on a one-second slot, and
     * shownThisBeat divides this by each effect's beat.
     */
    private static final int LOOK_BEAT = 20;

    /** The parting — for twelve blocks forward the water draws back, and the lane stays open for a minute. */
    public static final Spell PARTING = ModSpells.register("parting",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The lane, seen from above: two banks and the clear reach between.
                    Stroke.polyline(-0.66f, -0.7f, -0.66f, 0.5f),
                    Stroke.polyline(0.66f,  -0.7f,  0.66f, 0.5f),
                    // The far gate the water folds back from.
                    Stroke.polyline(-0.9f, -0.7f, -0.66f, -0.7f),
                    Stroke.polyline(0.66f, -0.7f,  0.9f, -0.7f),
                    Stroke.polyline(-0.9f,  0.5f, -0.66f, 0.5f),
                    Stroke.polyline(0.66f,  0.5f,  0.9f,  0.5f),
                    // The break in the water.
                    Stroke.polyline(-0.34f, 0.62f, 0.34f, 0.62f),
                    Stroke.polyline(-0.34f, 0.74f, 0.34f, 0.74f),
                    // The water standing to either side.
                    Stroke.arc(-0.8f, -0.34f, 0.1f, 0.0f, 360.0f),
                    Stroke.polyline(-0.9f, -0.34f, -0.8f, -0.24f),
                    Stroke.arc(0.8f, 0.02f, 0.1f, 0.0f, 360.0f),
                    Stroke.polyline(0.9f, 0.02f, 0.8f, 0.12f),
                    Stroke.polyline(-0.9f, -0.06f, -0.7f, -0.06f),
                    Stroke.polyline(0.7f, -0.3f, 0.9f, -0.3f),
                    Stroke.polyline(-0.9f, 0.26f, -0.7f, 0.26f),
                    Stroke.polyline(0.7f, 0.26f, 0.9f, 0.26f)));

    /**
     * The parting clears the water in a lane and records the cells, so closePartings can refill
     * them once STANDING ticks have passed.
     */
    private static final class Parting implements SpellEffects.Effect {
        /**
         * Rows run from the strike out to REACH inclusive, so 13 rows. With WIDE 1 and TALL 3, a
         * lane holds at most 13 × 3 × 3 = 117 cells.
         */
        static final int REACH = 12;
        static final int WIDE = 1;   // blocks to each side of the line
        static final int TALL = 3;   // cells high
        /**
         * Ticks of game time: 1200 / 20 = 60, the minute shown by the parting reading in install.
         */
        static final int STANDING = 1200;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Direction along = AfternoonFigures.squared(caster.m_20154_());
            // The lane must be gathered before anything is cleared, since laneOf keeps only cells
            // that are still water.
            List<BlockPos> lane = laneOf(level, BlockPos.m_274446_(at), along);
            if (lane.isEmpty()) { say(caster, "message.inkwright.parting.no_water"); return; }
            // List.copyOf gives the record a fixed, unmodifiable list of exactly the cells about
            // to be cleared. Only those are refilled later.
            PARTINGS.add(new Parted(level.m_46472_(), List.copyOf(lane),
                    level.m_46467_() + STANDING));
            for (BlockPos w : lane) level.m_7731_(w, Blocks.f_50016_.m_49966_(), 2);
            // The 12.0 is a literal twelve blocks along the facing, the same as REACH but not read
            // from it.
            Sfx.arc(level, at.m_82520_(0, 1, 0),
                    at.m_82520_(along.m_122429_() * 12.0, 1.0, along.m_122431_() * 12.0), PARTING_BLUE);
            Sfx.shockwave(level, at, 2.9, PARTING_BLUE);
            Sfx.frost(level, at.m_82520_(0, 1.5, 0), 1.7, PARTING_BLUE);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12277_, SoundSource.BLOCKS, 1f, 0.6f);
            // Counts every cell cleared, so at most 117.
            count(caster, "message.inkwright.parting.opened", lane.size());
        }
    }

    /**
     * until is the casting level's game time plus STANDING. The lane stays open through the tick
     * equal to until.
     */
    private record Parted(ResourceKey<Level> dimension, List<BlockPos> seats, long until) {}
    /**
     * Shared by every dimension. Entries leave only through the sweep's iterator or through
     * forgetAll.
     */
    private static final List<Parted> PARTINGS = new ArrayList<>();

    private WaterFigures() {}

    /** How many partings are still standing. */
    public static int partingsStanding() { return PARTINGS.size(); }

    /** The water cells in the lane out from {@code from} along {@code along}: REACH out, WIDE to each side, TALL high. */
    public static List<BlockPos> laneOf(ServerLevel level, BlockPos from, Direction along) {
        List<BlockPos> found = new ArrayList<>();
        // Either sideways turn would do, since w runs symmetrically from -WIDE to WIDE.
        Direction side = along.m_122427_();
        // Rows are visited nearest first, so the list runs from the strike outward.
        for (int out = 0; out <= Parting.REACH; out++) {
            BlockPos centre = from.m_5484_(along, out);
            for (int w = -Parting.WIDE; w <= Parting.WIDE; w++) {
                for (int up = 0; up < Parting.TALL; up++) {
                    BlockPos cell = centre.m_5484_(side, w).m_6630_(up);
                    if (isWater(level, cell)) found.add(cell.m_7949_());
                }
            }
        }
        return found;
    }

    public static boolean isWater(ServerLevel level, BlockPos at) {
        // A cell holding either of the two fluids counts as water, and is searched, cleared and
        // held the same way.
        return level.m_8055_(at).m_60819_().m_192917_(Fluids.f_76193_)
                || level.m_8055_(at).m_60819_().m_192917_(Fluids.f_76192_);
    }

    /** The surface freeze — the water surface within eight blocks sets hard for a minute. */
    public static final Spell STANDING_WATER = ModSpells.register("standing_water",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_BIND,
            List.of(),
            List.of(
                    // The surface held still — a level line, and ripples fixing to nothing.
                    Stroke.polyline(-0.94f, 0.30f, 0.94f, 0.30f),
                    Stroke.arc(0.0f, 0.30f, 0.2f, 190.0f, 70.0f),
                    Stroke.arc(0.0f, 0.30f, 0.2f, 290.0f, 60.0f),
                    Stroke.arc(0.0f, 0.30f, 0.4f, 195.0f, 65.0f),
                    Stroke.arc(0.0f, 0.30f, 0.4f, 285.0f, 65.0f),
                    Stroke.arc(0.0f, 0.30f, 0.6f, 200.0f, 60.0f),
                    Stroke.arc(0.0f, 0.30f, 0.6f, 280.0f, 60.0f),
                    Stroke.arc(0.0f, 0.30f, 0.8f, 205.0f, 55.0f),
                    Stroke.arc(0.0f, 0.30f, 0.8f, 275.0f, 55.0f),
                    // Below, the water it holds — shortening strokes, settling.
                    Stroke.polyline(-0.20f, -0.02f, 0.20f, -0.02f),
                    Stroke.polyline(-0.44f, -0.24f, 0.44f, -0.24f),
                    Stroke.polyline(-0.62f, -0.46f, 0.62f, -0.46f),
                    Stroke.polyline(-0.30f, -0.68f, 0.30f, -0.68f),
                    Stroke.polyline(-0.94f, 0.50f, 0.94f, 0.50f),
                    Stroke.polyline(-0.60f, 0.68f, 0.60f, 0.68f),
                    Stroke.polyline(-0.30f, 0.82f, 0.30f, 0.82f)));

    /**
     * The standing water sets the walkable surface to a block and records it, so thawGlass can
     * turn it back after STANDING ticks.
     */
    private static final class StandingWater implements SpellEffects.Effect {
        static final int REACH = 8;     // the surface within eight of the strike
        static final int STANDING = 1200; // one minute, then it moves again

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Gathered before any block is set, since surfaceIn needs the cells to still be water.
            List<BlockPos> top = surfaceIn(level, BlockPos.m_274446_(at));
            if (top.isEmpty()) { say(caster, "message.inkwright.standing_water.no_water"); return; }
            GLASS.add(new Glassed(level.m_46472_(), List.copyOf(top), level.m_46467_() + STANDING));
            for (BlockPos w : top)
                level.m_7731_(w, Blocks.f_50449_.m_49966_(), 2);
            Sfx.frost(level, at, 4.0, GLASS_BLUE);
            Sfx.shockwave(level, at, 8.0, GLASS_BLUE);
            Sfx.orbit(level, at, Orbit.Look.SWELL, 2.7, GLASS_BLUE, 60);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11983_, SoundSource.BLOCKS, 0.6f, 1.7f);
            count(caster, "message.inkwright.standing_water.stopped", top.size());
        }
    }

    /** The standing waters, out there now. */
    private static final List<Glassed> GLASS = new ArrayList<>();

    private record Glassed(ResourceKey<Level> dimension, List<BlockPos> seats, long until) {}

    public static int glassStanding() { return GLASS.size(); }

    /** The surface cells in reach: water with air above, the cells you could walk on. */
    public static List<BlockPos> surfaceIn(ServerLevel level, BlockPos centre) {
        // The cube is 17 cells a side, 4913 positions, before the distance test trims it to a
        // ball.
        List<BlockPos> found = new ArrayList<>();
        for (int x = -StandingWater.REACH; x <= StandingWater.REACH; x++)
            for (int y = -StandingWater.REACH; y <= StandingWater.REACH; y++)
                for (int z = -StandingWater.REACH; z <= StandingWater.REACH; z++) {
                    BlockPos at = centre.m_7918_(x, y, z);
                    // Compared against 64, which is StandingWater.REACH squared. Only positions
                    // within eight of the centre remain, and the cube's corners drop out.
                    if (at.m_123331_(centre) > 64.0) continue;
                    if (!isWater(level, at)) continue;
                    // A cell counts as surface only if the cell above passes this test. Water
                    // under water or under a block is skipped.
                    if (!level.m_8055_(at.m_7494_()).m_60795_()) continue;
                    found.add(at.m_7949_());
                }
        return found;
    }

    /** The bow wave — a sheet of water rolls away from the strike and shoves anything caught in it. */
    public static final Spell FRESHET = ModSpells.register("freshet",
            ModGlyphs.BEARING_BOLT, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    // A crest rolling out: three sweeping arcs, the leading one tallest.
                    Stroke.arc(-0.10f, 0.06f, 0.62f, 150.0f, 180.0f),
                    Stroke.arc(-0.10f, 0.06f, 0.42f, 160.0f, 170.0f),
                    Stroke.arc(-0.10f, 0.06f, 0.22f, 170.0f, 160.0f),
                    // The floor behind it, and the spray kicking up off the top.
                    Stroke.polyline(-0.72f, 0.06f, -0.72f, 0.62f),
                    Stroke.polyline(-0.72f, 0.62f, 0.86f, 0.62f),
                    Stroke.polyline(0.52f, -0.30f, 0.72f, -0.44f),
                    Stroke.polyline(0.58f, -0.10f, 0.80f, -0.20f),
                    Stroke.polyline(0.60f, 0.10f, 0.84f, 0.06f),
                    Stroke.polyline(0.56f, 0.30f, 0.80f, 0.32f),
                    // The water behind the crest.
                    Stroke.polyline(-0.50f, 0.20f, -0.50f, 0.62f),
                    Stroke.polyline(-0.28f, 0.34f, -0.28f, 0.62f),
                    Stroke.polyline(-0.06f, 0.42f, -0.06f, 0.62f),
                    Stroke.polyline(0.16f, 0.46f, 0.16f, 0.62f),
                    Stroke.polyline(-0.34f, -0.56f, -0.20f, -0.44f),
                    Stroke.polyline(-0.02f, -0.64f, 0.12f, -0.52f),
                    Stroke.polyline(0.26f, -0.54f, 0.40f, -0.42f)));

    /** Shoves living things in reach along the caster's level facing, puts them out, and puts out fires. */
    private static final class Freshet implements SpellEffects.Effect {
        /**
         * Used both for the entity box here and for the fire cube in douse.
         */
        static final int REACH = 8;
        static final double SHOVE = 1.1;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Vec3 look = caster.m_20154_();
            // The look is flattened, so the shove is level whatever the pitch.
            Vec3 out = new Vec3(look.f_82479_, 0, look.f_82481_);
            // Looking straight up or down leaves a near-zero level vector, which cannot be
            // normalised. The shove then falls back to +z.
            if (out.m_82556_() < 1.0E-6) out = new Vec3(0, 0, 1);
            out = out.m_82541_();
            // Put out the fire in reach first.
            int doused = douse(level, BlockPos.m_274446_(at));
            int pushed = 0;
            // The caster is excluded and only living entities are kept. The box reaches REACH
            // along every axis: a cube 16 blocks wide.
            for (var e : level.m_6249_(caster, new AABB(at, at).m_82400_(REACH),
                    x -> x instanceof LivingEntity)) {
                // Adds SHOVE (1.1) along the level facing plus 0.2 upward on top of the current
                // motion, so casts in quick succession stack.
                e.m_20256_(e.m_20184_().m_82549_(out.m_82490_(SHOVE)).m_82520_(0, 0.2, 0));
                e.f_19864_ = true;
                e.m_20095_();
                pushed++;
            }
            Sfx.shockwave(level, at, REACH, FRESHET_WHITE);
            Sfx.frost(level, at, 2.1, FRESHET_WHITE);
            Sfx.smoke(level, at, 1.5, FRESHET_WHITE, 30);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11917_, SoundSource.BLOCKS, 1f, 0.7f);
            // The figure reported is entities shoved plus fire blocks put out.
            count(caster, "message.inkwright.freshet.rolled", pushed + doused);
        }
    }

    /** Puts out the fire within reach of {@code centre}; returns how many blocks went out. */
    public static int douse(ServerLevel level, BlockPos centre) {
        int out = 0;
        // A full 17-cell cube, 4913 positions, with no distance trim, unlike surfaceIn.
        for (int x = -Freshet.REACH; x <= Freshet.REACH; x++)
            for (int y = -Freshet.REACH; y <= Freshet.REACH; y++)
                for (int z = -Freshet.REACH; z <= Freshet.REACH; z++) {
                    BlockPos at = centre.m_7918_(x, y, z);
                    // Only cells holding this one block are changed and counted.
                    if (!level.m_8055_(at).m_60713_(Blocks.f_50083_)) continue;
                    level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                    Sfx.smoke(level, Vec3.m_82512_(at), 0.3, FRESHET_WHITE, 12);
                    out++;
                }
        return out;
    }

    /** The small freeze — the water surface within six blocks sets to ice. */
    public static final Spell RIME = ModSpells.register("rime",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // An asterisk of ice, six arms.
                    Stroke.polyline(0.0f, -0.80f, 0.0f, 0.80f),
                    Stroke.polyline(-0.70f, -0.40f, 0.70f, 0.40f),
                    Stroke.polyline(-0.70f,  0.40f, 0.70f, -0.40f),
                    // The frost ferns at every tip.
                    Stroke.polyline(0.0f, -0.52f, -0.18f, -0.66f),
                    Stroke.polyline(0.0f, -0.52f, 0.18f, -0.66f),
                    Stroke.polyline(0.0f,  0.52f, -0.18f,  0.66f),
                    Stroke.polyline(0.0f,  0.52f, 0.18f,  0.66f),
                    Stroke.polyline(-0.46f, -0.26f, -0.58f, -0.06f),
                    Stroke.polyline(-0.46f, -0.26f, -0.30f, -0.44f),
                    Stroke.polyline(0.46f,  0.26f, 0.58f,  0.06f),
                    Stroke.polyline(0.46f,  0.26f, 0.30f,  0.44f),
                    Stroke.polyline(-0.46f,  0.26f, -0.58f, 0.06f),
                    Stroke.polyline(-0.46f,  0.26f, -0.30f, 0.44f),
                    Stroke.polyline(0.46f, -0.26f, 0.58f, -0.06f),
                    Stroke.polyline(0.46f, -0.26f, 0.30f, -0.44f),
                    // The small dot of the bind.
                    Stroke.circle(0.0f, 0.0f, 0.12f)));

    /**
     * Rime sets surface cells directly and records nothing, so no sweep ever turns them back.
     */
    private static final class Rime implements SpellEffects.Effect {
        static final int REACH = 6;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos centre = BlockPos.m_274446_(at);
            // surfaceIn searches out to eight. The loop below keeps only cells within REACH.
            List<BlockPos> top = surfaceIn(level, centre); // the same surface search as the standing water
            // Emptiness is tested before the trim. A surface lying only between six and eight out
            // passes here and reports zero set.
            if (top.isEmpty()) {
                // No surface in reach to set.
                say(caster, "message.inkwright.rime.no_water"); return;
            }
            int set = 0;
            for (BlockPos w : top) {
                // Compared against REACH squared, 36, the same squared measure surfaceIn tests
                // against 64.
                if (w.m_123331_(centre) > Rime.REACH * Rime.REACH) continue;
                level.m_7731_(w, Blocks.f_50126_.m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(w), 0.25, RIME_WHITE);
                set++;
            }
            Sfx.frost(level, at, 6.0, RIME_WHITE);
            Sfx.orbit(level, at, Orbit.Look.PETALS, 2.1, RIME_WHITE, 50);
            Sfx.haze(level, at, 1.3, RIME_WHITE, 40);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_144204_, SoundSource.BLOCKS, 0.9f, 0.6f);
            // set counts only cells inside the six-block ball, not the whole surface found.
            count(caster, "message.inkwright.rime.froze", set);
        }
    }

    /** The quiet melt — the ice and snow within six blocks go back to water, a little at a time. */
    public static final Spell THAW = ModSpells.register("thaw",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // The low sun over it.
                    Stroke.arc(0.0f, -0.55f, 0.45f, 200.0f, 140.0f),
                    // What is left of the asterisk: the upright cut short, two arms sagging.
                    Stroke.polyline(0.0f, -0.40f, 0.0f, 0.30f),
                    Stroke.polyline(-0.60f, -0.20f, -0.25f, 0.00f, -0.05f, 0.25f),
                    Stroke.polyline(0.60f, -0.20f, 0.25f, 0.00f, 0.05f, 0.25f),
                    // The run-off from the arm tips, and the drops it lets go.
                    Stroke.polyline(-0.40f, 0.30f, -0.40f, 0.55f),
                    Stroke.polyline(0.40f, 0.30f, 0.40f, 0.55f),
                    Stroke.circle(-0.40f, 0.66f, 0.07f),
                    Stroke.circle(0.0f, 0.50f, 0.08f),
                    Stroke.circle(0.40f, 0.66f, 0.07f),
                    // The open water it leaves.
                    Stroke.polyline(-0.80f, 0.85f, 0.80f, 0.85f),
                    Stroke.polyline(-0.55f, 0.95f, -0.20f, 0.95f),
                    Stroke.polyline(0.20f, 0.95f, 0.55f, 0.95f)));

    /** The quiet melt: ice in reach turns back to water and snow clears, worked through at a pace. */
    private static final class Thaw implements SpellEffects.Effect {
        static final int REACH = 6;
        static final int PACE = 40;

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            List<BlockPos> cold = frozenIn(level, BlockPos.m_274446_(at));
            if (cold.isEmpty()) { say(caster, "message.inkwright.thaw.nothing"); return; } // nothing to melt

            // Snow clears to air; everything else melts to water.
            Toil.over(level, cold.iterator(), PACE, w -> {
                // The state is read again when the cell is worked, not carried over from when it
                // was listed.
                BlockState was = level.m_8055_(w);
                if (!frozen(level, w)) return;
                level.m_7731_(w, (was.m_60713_(Blocks.f_50125_) || was.m_60713_(Blocks.f_50127_)
                        ? Blocks.f_50016_ : Blocks.f_49990_).m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(w), 0.2, THAW_GREEN);
            });
            Sfx.shockwave(level, at, REACH, THAW_GREEN);
            Sfx.flame(level, at, 0.4, THAW_GREEN, 40);
            Sfx.haze(level, at, 2.3, THAW_GREEN, 50);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_215685_, SoundSource.BLOCKS, 0.8f, 1.2f);
            // Reports the worklist's size as handed to Toil.over, not a tally of cells already
            // changed.
            count(caster, "message.inkwright.thaw.melted", cold.size());
        }
    }

    /** The frozen cells within reach. The melt's worklist. */
    public static List<BlockPos> frozenIn(ServerLevel level, BlockPos centre) {
        // 13 cells a side, 2197 positions, trimmed to a ball of radius six by the squared test.
        List<BlockPos> found = new ArrayList<>();
        for (int x = -Thaw.REACH; x <= Thaw.REACH; x++)
            for (int y = -Thaw.REACH; y <= Thaw.REACH; y++)
                for (int z = -Thaw.REACH; z <= Thaw.REACH; z++) {
                    BlockPos at = centre.m_7918_(x, y, z);
                    if (at.m_123331_(centre) > Thaw.REACH * Thaw.REACH) continue;
                    if (frozen(level, at)) found.add(at.m_7949_());
                }
        return found;
    }

    public static boolean frozen(ServerLevel level, BlockPos at) {
        BlockState b = level.m_8055_(at);
        // Six block kinds count as frozen, including the one the standing water sets. The last two
        // are the ones Thaw turns to air.
        return b.m_60713_(Blocks.f_50126_) || b.m_60713_(Blocks.f_50354_) || b.m_60713_(Blocks.f_50568_)
                || b.m_60713_(Blocks.f_50449_) || b.m_60713_(Blocks.f_50125_) || b.m_60713_(Blocks.f_50127_);
    }

    /** The gathering cistern — while it stands, an empty cauldron under open rain is filled. */
    public static final Spell CISTERN = ModSpells.register("cistern",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The butt, well up on its stand: barrel, hoops, cradle.
                    Stroke.polyline(-0.40f, 0.12f, -0.34f, 0.76f),
                    Stroke.polyline( 0.40f, 0.12f,  0.34f, 0.76f),
                    Stroke.polyline(-0.34f, 0.76f,  0.34f, 0.76f),
                    Stroke.polyline(-0.46f, 0.12f,  0.46f, 0.12f),
                    Stroke.polyline(-0.38f, 0.40f,  0.38f, 0.40f),
                    // The leader it takes from, and the falls of water into it.
                    Stroke.polyline(-0.80f, -0.80f, -0.20f, -0.06f),
                    Stroke.polyline(-0.30f, -0.86f, -0.08f, -0.06f),
                    Stroke.polyline(0.20f, -0.86f, 0.06f, -0.06f),
                    Stroke.polyline(0.70f, -0.80f, 0.18f, -0.06f),
                    Stroke.polyline(-0.20f, -0.06f, 0.18f, -0.06f),
                    // The brim, gathering.
                    Stroke.polyline(-0.62f, -0.44f, -0.50f, -0.34f),
                    Stroke.polyline(0.02f, -0.50f, 0.06f, -0.36f),
                    Stroke.polyline(0.48f, -0.44f, 0.38f, -0.34f)));

    /**
     * The cistern records a spot, and fillCisterns tries it every BEAT ticks until STANDING runs
     * out.
     */
    private static final class Cistern implements SpellEffects.Effect {
        /**
         * 6000 / 20 = 300 seconds, the figure given for cistern in install.
         */
        static final int STANDING = 6000;   // five minutes, then it dries out
        static final int BEAT = 40;         // fills every two seconds

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The strike is floored to one cell, and gather acts on that cell only.
            Butt butt = new Butt(level.m_46472_(), BlockPos.m_274446_(at),
                    level.m_46467_() + STANDING);
            CISTERNS.add(butt);
            // The key mixes dimension, spot and until, so two cisterns at one spot cast at
            // different times keep separate displays.
            int key = cisternKey(butt);
            // The display life is bounded by until and measured in steps of BEAT.
            int alive = Sfx.standingLife(BEAT, level.m_46467_(), butt.until());

            try (Sfx.As watch = Sfx.as(CISTERN, key, alive)) {
                Sfx.arc(level, at.m_82520_(0, 6, 0), at, CISTERN_GREY);
            }
            Sfx.smoke(level, at, 0.6, CISTERN_GREY, 40);
            Sfx.orbit(level, at, Orbit.Look.HALO, 1.3, CISTERN_GREY, 60);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11778_, SoundSource.BLOCKS,
                    0.7f, 1.3f);
            // No count is reported, because the cast itself changes no blocks.
            say(caster, "message.inkwright.cistern.set");
        }
    }

    private static int cisternKey(Butt butt) {
        // fillCisterns recomputes the key this way on every beat. A Butt's fields never change, so
        // its key stays the same for its whole life.
        return Sfx.standingKey(butt.dimension(), butt.at(), butt.until());
    }

    /** The standing cisterns, out there now. */
    private record Butt(ResourceKey<Level> dimension, BlockPos at, long until) {}
    private static final List<Butt> CISTERNS = new ArrayList<>();

    public static int cisternsStanding() { return CISTERNS.size(); }

    /**
     * Fills an empty cauldron at {@code at} with water if it is raining and the cell sees
     * the sky. True if it filled, false otherwise.
     */
    public static boolean gather(ServerLevel level, BlockPos at) {
        try (Sfx.As watch = Sfx.as(WaterFigures.CISTERN)) {
            // Unless both checks pass, the block is never even read.
            if (!level.m_46471_() || !level.m_45527_(at)) return false;
            BlockState b = level.m_8055_(at);
            // Only the one block kind the doc calls empty is changed. The block it becomes is the
            // one Still turns back, so the two spells undo each other.
            if (b.m_60713_(Blocks.f_50256_)) {
                level.m_7731_(at, Blocks.f_152476_.m_49966_(), 3);
                Sfx.burst(level, Vec3.m_82512_(at), 0.3, WaterFigures.CISTERN_GREY);
                return true;
            }
            return false;
        }
    }

    /** The sea wall — a line out along the caster's facing that water cannot stand in while it holds. */
    public static final Spell SEA_WALL = ModSpells.register("sea_wall",
            ModGlyphs.BEARING_RAY, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // A post and the ground line.
                    Stroke.polyline(0.0f, -0.86f, 0.0f, 0.72f),
                    Stroke.polyline(-0.9f, 0.72f, 0.9f, 0.72f),
                    // The wall itself, stepped.
                    Stroke.polyline(-0.16f, -0.62f, -0.16f, 0.72f),
                    Stroke.polyline(-0.16f, -0.62f, -0.40f, -0.62f),
                    Stroke.polyline(-0.40f, -0.62f, -0.40f, -0.34f),
                    Stroke.polyline(-0.40f, -0.34f, -0.64f, -0.34f),
                    Stroke.polyline(-0.64f, -0.34f, -0.64f, -0.06f),
                    Stroke.polyline(-0.64f, -0.06f, -0.88f, -0.06f),
                    Stroke.polyline(-0.88f, -0.06f, -0.88f, 0.72f),
                    // Courses in the stone.
                    Stroke.polyline(-0.76f, 0.16f, -0.52f, 0.16f),
                    Stroke.polyline(-0.52f, 0.40f, -0.28f, 0.40f),
                    Stroke.polyline(-0.80f, 0.44f, -0.66f, 0.44f),
                    // The water kept off on the other side.
                    Stroke.polyline(0.24f, 0.56f, 0.44f, 0.56f),
                    Stroke.polyline(0.56f, 0.44f, 0.72f, 0.44f),
                    Stroke.polyline(0.30f, 0.28f, 0.42f, 0.28f),
                    // The pennant on the post.
                    Stroke.polyline(0.0f, -0.86f, 0.14f, -0.72f)));

    /**
     * The sea wall is a line of cells cleared of water every BEAT ticks until STANDING passes.
     */
    private static final class SeaWall implements SpellEffects.Effect {
        /**
         * LENGTH counts steps from the foot inclusive, so the wall has 13 columns of 4: 52 seats.
         */
        static final int LENGTH = 12;  // twelve out, and four of height
        static final int HEIGHT = 4;
        /**
         * 2400 / 20 = 120 seconds, the sea_wall reading.
         */
        static final int STANDING = 2400; // two minutes, then it goes slack
        /**
         * hold runs every 10 ticks. The line is redrawn only on its slot within LOOK_BEAT, so once
         * a second.
         */
        static final int BEAT = 10;       // held firm at half a second

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Direction along = AfternoonFigures.squared(caster.m_20154_());
            Barrier wall = new Barrier(level.m_46472_(), BlockPos.m_274446_(at),
                    along, level.m_46467_() + STANDING);
            WALLS.add(wall);

            // Shown at once; holdWalls keeps showing it while it stands.
            showWall(level, wall, level.m_46467_());
            Sfx.smoke(level, at, 0.9, SEAWALL_STONE, 40);
            Sfx.orbit(level, at, Orbit.Look.TEETH, 3.1, SEAWALL_STONE, 60);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11768_, SoundSource.BLOCKS,
                    0.8f, 0.6f);
            say(caster, "message.inkwright.sea_wall.up");
        }
    }

    /** The standing walls, out there now. */
    private record Barrier(ResourceKey<Level> dimension, BlockPos at, Direction along, long until) {}
    private static final List<Barrier> WALLS = new ArrayList<>();

    public static int wallsStanding() { return WALLS.size(); }

    /** The wall's seats, out along its facing and up. */
    public static List<BlockPos> wallSeats(BlockPos at, Direction along) {
        List<BlockPos> seats = new ArrayList<>();
        // out runs 0 to LENGTH inclusive and up runs 0 to HEIGHT exclusive: 13 × 4 = 52 seats.
        for (int out = 0; out <= SeaWall.LENGTH; out++)
            for (int up = 0; up < SeaWall.HEIGHT; up++)
                seats.add(at.m_5484_(along, out).m_6630_(up).m_7949_());
        return seats;
    }

    /** Holds the wall: every water cell along it is cleared. Returns how many were. */
    public static int hold(ServerLevel level, BlockPos at, Direction along) {
        // The whole pass sits in one Sfx.as scope, which try-with-resources closes even if a block
        // change throws.
        try (Sfx.As watch = Sfx.as(WaterFigures.SEA_WALL)) {
            int risen = 0;
            for (BlockPos seat : wallSeats(at, along)) {
                // Seats that are not water are left as they stand.
                if (!isWater(level, seat)) continue;
                level.m_7731_(seat, Blocks.f_50016_.m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(seat), 0.2, WaterFigures.SEAWALL_STONE);
                risen++;
            }
            return risen;
        }
    }

    private static int wallKey(Barrier wall) {
        // The key includes the facing, so two walls cast at one foot on the same tick but facing
        // apart still get different keys.
        return Sfx.standingKey(wall.dimension(), wall.at(), wall.along(), wall.until());
    }

    private static Vec3 wallFrom(Barrier wall) {
        return Vec3.m_82539_(wall.at()).m_82520_(0, 1, 0);
    }

    /** Shows the wall's line. For {@link #holdWalls}. */
    private static void showWall(ServerLevel level, Barrier wall, long now) {
        int key = wallKey(wall);
        int alive = Sfx.standingLife(LOOK_BEAT, now, wall.until());
        Vec3 crest = wallFrom(wall);
        // The far end lies LENGTH along the level facing, moving in x and z only, never in y.
        Vec3 far = crest.m_82520_(wall.along().m_122429_() * SeaWall.LENGTH, 0,
                wall.along().m_122431_() * SeaWall.LENGTH);

        // The wall's line, end to end.
        try (Sfx.As watch = Sfx.as(SEA_WALL, key, alive)) {
            Sfx.arc(level, crest, far, SEAWALL_STONE);
        }
    }

    /**
     * Whether the effect with this key is shown on this beat: the beats of a second are
     * shared out by key, so many standing effects don't all show at once.
     */
    private static boolean shownThisBeat(long now, int beat, int key) {
        // floorDiv turns the tick into a beat index, and LOOK_BEAT / beat gives the slots per
        // second. With a beat of 10 that is 20 / 10 = 2, so each key is drawn on one beat in two.
        // A beat above 20 makes the slot count zero.
        return Sfx.onBeat(Math.floorDiv(now, (long) beat), (LOOK_BEAT / beat), key);
    }

    /** Works every standing wall once; called from the server tick every {@code SeaWall.BEAT} ticks. */
    public static void holdWalls(MinecraftServer server, long now) {
        // Removal goes through the iterator. Removing from the list directly inside this loop
        // would throw ConcurrentModificationException.
        var standing = WALLS.iterator();
        while (standing.hasNext()) {
            Barrier wall = standing.next();
            ServerLevel level = server.m_129880_(wall.dimension());
            // A wall is dropped when its dimension is gone or its until has passed. It stands
            // through the tick equal to until.
            if (level == null || now > wall.until()) {
                standing.remove();
                // A wall gone slack clears its line for whoever was there watching.
                if (level != null)
                    Sfx.unstand(level, wallFrom(wall), SEA_WALL, wallKey(wall), 12);
                continue;
            }
            // A wall whose foot fails this check skips the beat but still expires on time, since
            // expiry is tested first.
            if (!level.m_46805_(wall.at())) continue;

            // Water is cleared on every beat whether or not anyone watches. Only the redraw
            // depends on a watcher.
            hold(level, wall.at(), wall.along());

            // Shown again when its beat comes round and someone is near enough to see it.
            if (shownThisBeat(now, SeaWall.BEAT, wallKey(wall)) && Sfx.watched(level, wallFrom(wall), 12))
                showWall(level, wall, now);
        }
    }

    /** The downpour — a cloud over a chosen spot that puts out fires and burning bodies under it. */
    public static final Spell DOWNPOUR = ModSpells.register("downpour",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_KINDLE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    // The cloud: a broad slate bank, flat-bellied, seam dividing it.
                    Stroke.polyline(-0.62f, -0.72f, -0.62f, 0.60f),
                    Stroke.polyline(0.62f, -0.72f, 0.62f, 0.60f),
                    Stroke.arc(0.0f, 0.60f, 0.62f, 0.0f, 180.0f),
                    Stroke.arc(0.0f, -0.72f, 0.62f, 180.0f, 180.0f),
                    Stroke.arc(0.0f, -0.72f, 0.62f, 0.0f, 180.0f),
                    // The falling rain, slanted.
                    Stroke.polyline(-0.44f, -0.44f, -0.52f, -0.10f),
                    Stroke.polyline(-0.18f, -0.52f, -0.26f, -0.16f),
                    Stroke.polyline(0.08f, -0.44f, 0.00f, -0.08f),
                    Stroke.polyline(0.34f, -0.52f, 0.26f, -0.16f),
                    Stroke.polyline(-0.38f, 0.06f, -0.46f, 0.40f),
                    Stroke.polyline(-0.10f, 0.00f, -0.18f, 0.34f),
                    Stroke.polyline(0.18f, 0.06f, 0.10f, 0.40f),
                    Stroke.polyline(0.44f, 0.00f, 0.36f, 0.34f),
                    // The paving under the fall: puddles at the heels.
                    Stroke.polyline(-0.86f, 0.76f, -0.70f, 0.76f),
                    Stroke.polyline(0.70f, 0.76f, 0.86f, 0.76f)));

    /**
     * The downpour is a disc of rain worked every BEAT ticks until STANDING passes.
     */
    private static final class Downpour implements SpellEffects.Effect {
        /**
         * The radius of the disc in rainedOn, and the half-width of the box searched in fall.
         */
        static final int REACH = 6;   // set over the spot, six across, six up
        static final int STANDING = 1200; // one minute, then it parts
        static final int BEAT = 10;   // works twice a second

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            Rain rain = new Rain(level.m_46472_(), BlockPos.m_274446_(at),
                    level.m_46467_() + STANDING);
            RAINS.add(rain);

            // Shown at once; fallRains keeps showing it while it stands.
            showRain(level, rain, level.m_46467_());
            Sfx.smoke(level, at, 1.1, DOWNPOUR_SLATE, 40);
            // Five falling strands round the spot.
            for (int strand = 0; strand < 5; strand++) {
                // Five strands, 72 degrees apart, each 2.4 out from the spot and six blocks tall.
                double angle = 2 * Math.PI * strand / 5.0;
                Vec3 top = at.m_82520_(Math.cos(angle) * 2.4, 6, Math.sin(angle) * 2.4);
                Sfx.arc(level, top, top.m_82520_(0, -6, 0), DOWNPOUR_SLATE);
            }
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12541_, SoundSource.WEATHER,
                    1f, 1.0f);
            say(caster, "message.inkwright.downpour.falling");
        }
    }

    /** A standing downpour. */
    private record Rain(ResourceKey<Level> dimension, BlockPos at, long until) {}

    private static final List<Rain> RAINS = new ArrayList<>();

    public static int rainsFalling() { return RAINS.size(); }

    /** The fall's reach: within six across of the spot, and up to twelve above it. */
    public static boolean rainedOn(BlockPos rain, BlockPos cell) {
        int dx = cell.m_123341_() - rain.m_123341_(), dz = cell.m_123343_() - rain.m_123343_();
        // dx² + dz² ≤ 36 gives a disc of radius six, from the spot's level up to twelve above it.
        // For example, dx 4, dz 4 gives 32 and counts, while dx 5, dz 4 gives 41 and does not.
        return dx * dx + dz * dz <= Downpour.REACH * Downpour.REACH
                && cell.m_123342_() >= rain.m_123342_() && cell.m_123342_() - rain.m_123342_() <= 12;
    }

    /**
     * Works the rain once: fires in reach go out, and burning bodies stop burning.
     * Returns how much it touched.
     */
    public static int fall(ServerLevel level, BlockPos at) {
        int touched = 0;
        // The box is 13 × 13 × 7 = 1183 cells, and its corners fall outside rainedOn.
        for (int x = -Downpour.REACH; x <= Downpour.REACH; x++)
            for (int z = -Downpour.REACH; z <= Downpour.REACH; z++)
                for (int y = 0; y <= 6; y++) {
                    BlockPos cell = at.m_7918_(x, y, z);
                    if (!rainedOn(at, cell)) continue;
                    if (level.m_8055_(cell).m_60713_(Blocks.f_50083_)) {
                        level.m_7731_(cell, Blocks.f_50016_.m_49966_(), 2);
                        touched++;
                    }
                }
        // Entities are found by a box reaching six along every axis, below the spot included, not
        // by rainedOn.
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(at, at).m_82400_(Downpour.REACH))) {
            // Only entities that are burning are put out and counted.
            if (e.m_6060_()) { e.m_20095_(); touched++; }
        }
        return touched;
    }

    private static int rainKey(Rain rain) {
        return Sfx.standingKey(rain.dimension(), rain.at(), rain.until());
    }

    private static Vec3 rainAt(Rain rain) {
        return Vec3.m_82539_(rain.at());
    }

    /** Shows the standing downpour. For {@link #fallRains}. */
    private static void showRain(ServerLevel level, Rain rain, long now) {
        int key = rainKey(rain);
        int alive = Sfx.standingLife(LOOK_BEAT, now, rain.until());
        Vec3 over = rainAt(rain);

        // The cloud standing, and the haze of it underneath.
        try (Sfx.As watch = Sfx.as(DOWNPOUR, key, alive)) {
            Sfx.shockwave(level, over, Downpour.REACH, DOWNPOUR_SLATE);
            // The haze sits three blocks up and lasts as long as the display.
            Sfx.haze(level, over.m_82520_(0, 3, 0), 3.7, DOWNPOUR_SLATE, alive);
        }
    }

    /** Works every standing downpour once; called from the server tick every {@code Downpour.BEAT} ticks. */
    public static void fallRains(MinecraftServer server, long now) {
        var falling = RAINS.iterator();
        while (falling.hasNext()) {
            Rain rain = falling.next();
            ServerLevel level = server.m_129880_(rain.dimension);
            if (level == null || now > rain.until) {
                falling.remove();
                // A spent cloud is cleared for whoever watched it.
                if (level != null)
                    Sfx.unstand(level, rainAt(rain), DOWNPOUR, rainKey(rain), Downpour.REACH);
                continue;
            }
            // Skipped for this beat, but it still expires on time, since expiry is tested first.
            if (!level.m_46805_(rain.at)) continue;

            fall(level, rain.at);

            // Shown again when its beat comes round and someone is near enough to see it.
            if (shownThisBeat(now, Downpour.BEAT, rainKey(rain)) && Sfx.watched(level, rainAt(rain), Downpour.REACH))
                showRain(level, rain, now);
        }
    }

    /** The dry spot — a dome of unwetted air about the wright. */
    public static final Spell DRY_SPOT = ModSpells.register("dry_spot",
            ModGlyphs.BEARING_SELF, ModGlyphs.VERB_WARD,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The wright at the centre.
                    Stroke.circle(0.0f, -0.34f, 0.18f),
                    Stroke.polyline(0.0f, -0.16f, 0.0f, 0.34f),
                    Stroke.polyline(0.0f, 0.34f, -0.22f, 0.72f),
                    Stroke.polyline(0.0f, 0.34f, 0.22f, 0.72f),
                    Stroke.polyline(-0.26f, 0.06f, 0.26f, 0.06f),
                    // The dome of dry air, and the rain scattering off it.
                    Stroke.arc(0.0f, 0.10f, 0.58f, 200.0f, 140.0f),
                    Stroke.polyline(-0.62f, -0.56f, -0.56f, -0.30f),
                    Stroke.polyline(-0.22f, -0.72f, -0.18f, -0.50f),
                    Stroke.polyline(0.22f, -0.72f, 0.18f, -0.50f),
                    Stroke.polyline(0.62f, -0.56f, 0.56f, -0.30f),
                    Stroke.polyline(-0.72f, 0.24f, -0.62f, 0.48f)));

    /**
     * The dry spot is keyed by the caster's UUID, so a second cast replaces the first one's until
     * rather than stacking.
     */
    private static final class DrySpot implements SpellEffects.Effect {
        static final int STANDING = 6000; // five minutes

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // HashMap.put overwrites any earlier entry, so a recast restarts the five minutes.
            DRY.put(caster.m_20148_(), level.m_46467_() + STANDING);

            // The dome is shown at once, and follows its wright.
            dryDome(level, caster, level.m_46467_() + STANDING);
            Sfx.orbit(level, at, Orbit.Look.HALO, 0.9, DRY_GOLD, 60);
            Sfx.frost(level, at.m_82520_(0, 1, 0), 0.7, DRY_GOLD);
            Sfx.haze(level, at.m_82520_(0, 1.2, 0), 0.5, DRY_GOLD, 50);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_11707_, SoundSource.PLAYERS,
                    0.5f, 1.8f);
            say(caster, "message.inkwright.dry_spot.set");
        }
    }

    /** Who stands under a dry spot, and until which game time. */
    private static final Map<UUID, Long> DRY
            = new HashMap<>();
    /**
     * The dome is redrawn every 20 game ticks, and its display life is measured in steps of this
     * beat.
     */
    private static final int DRY_BEAT = 20;

    /** The dome following its wright: a haze around them for the rest of the spell. */
    private static void dryDome(ServerLevel level, Player wright, long until) {
        // The key depends on the wright's UUID, not on until, so a recast keeps the same display
        // key.
        int key = SnareFigures.wornKey(
                Sfx.standingKey(wright.m_20148_(), "dry_spot"), wright.m_20148_());
        int alive = Sfx.standingLife(DRY_BEAT, level.m_46467_(), until);
        try (Sfx.As watch = Sfx.as(DRY_SPOT, key, alive)) {
            Sfx.haze(level, wright.m_20182_(), 1.25, DRY_GOLD, alive);
        }
    }

    /** How many wrights stand under a dry spot. */
    public static int dryStanding() { return DRY.size(); }

    /** Whether a wright stands under a dry spot. */
    public static boolean isDry(Player wright) { return DRY.containsKey(wright.m_20148_()); }

    /** The undertow — a standing current that drags living things in the water toward its heart. */
    public static final Spell UNDERTOW = ModSpells.register("undertow",
            ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_EXTEND),
            List.of(
                    // The current from above: rings spiralling in.
                    Stroke.arc(0.0f, 0.0f, 0.16f, 0.0f, 300.0f),
                    Stroke.arc(0.0f, 0.0f, 0.32f, 40.0f, 300.0f),
                    Stroke.arc(0.0f, 0.0f, 0.48f, 80.0f, 300.0f),
                    Stroke.arc(0.0f, 0.0f, 0.64f, 120.0f, 300.0f),
                    Stroke.arc(0.0f, 0.0f, 0.80f, 160.0f, 300.0f),
                    // The inward sets: small strokes turning the ring toward the heart.
                    Stroke.polyline(-0.88f, -0.34f, -0.72f, -0.24f),
                    Stroke.polyline(0.88f, 0.34f, 0.72f, 0.24f),
                    Stroke.polyline(-0.34f, 0.88f, -0.24f, 0.72f),
                    Stroke.polyline(0.34f, -0.88f, 0.24f, -0.72f),
                    // The heart.
                    Stroke.polyline(-0.06f, -0.06f, 0.06f, 0.06f),
                    Stroke.polyline(-0.06f, 0.06f, 0.06f, -0.06f)));

    /**
     * The undertow is a current toward a point, worked every BEAT ticks until STANDING passes.
     */
    private static final class Undertow implements SpellEffects.Effect {
        static final int REACH = 8;
        static final int STANDING = 1200; // one minute, then it loosens
        static final int BEAT = 10;       // pulls twice a second
        /**
         * Added to existing motion each beat, never set outright. That is 0.08 twice a second.
         */
        static final double PULL = 0.08;  // per beat: a held current, not a launch

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // The heart is kept as the exact strike point, not floored to a cell.
            Tow tow = new Tow(level.m_46472_(), at, level.m_46467_() + STANDING);
            TOWS.add(tow);
            showTow(level, tow, level.m_46467_());
            Sfx.orbit(level, at, Orbit.Look.WEAVE, 3.3, UNDERTOW_DEEP, 60);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12537_, SoundSource.BLOCKS,
                    0.9f, 0.5f);
            say(caster, "message.inkwright.undertow.pulling");
        }
    }

    /** A standing undertow. */
    private record Tow(ResourceKey<Level> dimension, Vec3 at, long until) {}
    private static final List<Tow> TOWS = new ArrayList<>();

    public static int towsPulling() { return TOWS.size(); }

    /**
     * The pull, once over everything in reach: anything standing in water in the reach
     * moves a held step toward the heart — a held current, never a launch.
     */
    public static int drag(ServerLevel level, Vec3 heart) {
        int pulled = 0;
        // A cube reaching eight each way with no distance trim. Entities near its corners, about
        // 8√3 ≈ 13.9 out, are pulled too.
        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(heart, heart).m_82400_(Undertow.REACH))) {
            // Wet if either tested cell is water. An entity with only one of the two in water is
            // still pulled.
            boolean wet = isWater(level, e.m_20183_())
                    || isWater(level, BlockPos.m_274446_(e.m_146892_()));
            if (!wet) continue;
            Vec3 toward = heart.m_82546_(e.m_20182_());
            // A squared length under 0.01 means within 0.1 blocks. Normalising a vector that short
            // is avoided by skipping.
            if (toward.m_82556_() < 0.01) continue; // already at the heart
            // The step is the unit direction times PULL, so it is the same 0.08 at any distance.
            e.m_20256_(e.m_20184_().m_82549_(toward.m_82541_().m_82490_(Undertow.PULL)));
            e.f_19864_ = true;
            pulled++;
        }
        return pulled;
    }

    private static int towKey(Tow tow) {
        return Sfx.standingKey(tow.dimension(), tow.at(), tow.until());
    }

    /** Shows the standing current. For {@link #pullTows}. */
    private static void showTow(ServerLevel level, Tow tow, long now) {
        int key = towKey(tow);
        int alive = Sfx.standingLife(LOOK_BEAT, now, tow.until());
        try (Sfx.As watch = Sfx.as(UNDERTOW, key, alive)) {
            Sfx.shockwave(level, tow.at(), Undertow.REACH, UNDERTOW_DEEP);
            Sfx.haze(level, tow.at(), 1.9, UNDERTOW_DEEP, alive);
        }
    }

    /** Works every standing undertow once; called from the server tick every {@code Undertow.BEAT} ticks. */
    public static void pullTows(MinecraftServer server, long now) {
        var pulling = TOWS.iterator();
        while (pulling.hasNext()) {
            Tow tow = pulling.next();
            ServerLevel level = server.m_129880_(tow.dimension());
            if (level == null || now > tow.until()) {
                pulling.remove();
                // A tow gone slack is cleared for whoever was watching it work.
                if (level != null)
                    Sfx.unstand(level, tow.at(), UNDERTOW, towKey(tow), Undertow.REACH);
                continue;
            }

            drag(level, tow.at());

            // Shown again when its beat comes round and someone is near enough to see it.
            if (shownThisBeat(now, Undertow.BEAT, towKey(tow)) && Sfx.watched(level, tow.at(), Undertow.REACH))
                showTow(level, tow, now);
        }
    }

    /** The waterspout — the water in a column over the spot is thrown up, and everything near it with it. */
    public static final Spell WATERSPOUT = ModSpells.register("waterspout",
            ModGlyphs.BEARING_SIGIL, ModGlyphs.VERB_MOVE,
            List.of(ModGlyphs.TEMPER_AMPLIFY),
            List.of(
                    // The column: two strokes holding a gathering of water between them.
                    Stroke.polyline(-0.30f, 0.80f, -0.14f, 0.40f, -0.30f, 0.00f, -0.14f, -0.40f, -0.30f, -0.80f),
                    Stroke.polyline(0.30f, 0.80f, 0.14f, 0.40f, 0.30f, 0.00f, 0.14f, -0.40f, 0.30f, -0.80f),
                    Stroke.polyline(-0.30f, 0.80f, 0.30f, 0.80f),
                    Stroke.polyline(-0.30f, -0.80f, 0.30f, -0.80f),
                    // The rings of the rolling bore, travelling up.
                    Stroke.arc(0.0f, 0.40f, 0.22f, 0.0f, 180.0f),
                    Stroke.arc(0.0f, 0.00f, 0.30f, 180.0f, 180.0f),
                    Stroke.arc(0.0f, -0.40f, 0.22f, 0.0f, 180.0f),
                    // The swirl around it.
                    Stroke.polyline(-0.62f, 0.62f, -0.46f, 0.54f),
                    Stroke.polyline(0.62f, 0.30f, 0.46f, 0.22f),
                    Stroke.polyline(-0.62f, -0.06f, -0.46f, -0.14f),
                    Stroke.polyline(0.62f, -0.38f, 0.46f, -0.46f),
                    // The spray flung out at the crown.
                    Stroke.polyline(-0.86f, 0.86f, -0.62f, 0.86f),
                    Stroke.polyline(0.62f, 0.86f, 0.86f, 0.86f),
                    Stroke.polyline(-0.78f, 0.18f, -0.70f, 0.34f),
                    Stroke.polyline(0.78f, -0.18f, 0.70f, -0.02f),
                    // The press of the base.
                    Stroke.circle(0.0f, 0.0f, 0.08f)));

    /**
     * The waterspout clears a round column of water once and throws nearby entities up. Nothing is
     * recorded, so the water does not return.
     */
    private static final class Waterspout implements SpellEffects.Effect {
        static final int LIFT = 8; // a pillar eight tall
        /**
         * The radius of the column's round bore, and the half-width of the entity box.
         */
        static final int REACH = 3; // what rides it passes within three of its column

        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            // Gathered before clearing, since columnOf keeps only water.
            List<BlockPos> column = columnOf(level, BlockPos.m_274446_(at));
            if (column.isEmpty()) { say(caster, "message.inkwright.waterspout.no_water"); return; }
            for (BlockPos w : column) {
                level.m_7731_(w, Blocks.f_50016_.m_49966_(), 2);
                Sfx.burst(level, Vec3.m_82512_(w), 0.3, SPOUT_BLUE);
            }
            int risen = 0;
            // Entities are found in a cube three blocks each way around the strike, not in the
            // round bore, and need not be in water.
            for (LivingEntity e : level.m_45976_(LivingEntity.class,
                    new AABB(at, at).m_82400_(REACH))) {
                e.m_20256_(e.m_20184_().m_82520_(0, 1.2, 0)); // up the pillar, once
                e.f_19864_ = true;
                e.m_183634_(); // the launch does not count toward a fall
                risen++;
            }
            Sfx.arc(level, at, at.m_82520_(0, LIFT, 0), SPOUT_BLUE);
            Sfx.orbit(level, at, Orbit.Look.SWELL, 1.7, SPOUT_BLUE, 50);
            Sfx.frost(level, at.m_82520_(0, 2, 0), 1.1, SPOUT_BLUE);
            level.m_5594_(null, BlockPos.m_274446_(at),
                    SoundEvents.f_12277_, SoundSource.BLOCKS,
                    1f, 1.4f);
            // Cells cleared plus entities lifted.
            count(caster, "message.inkwright.waterspout.lifted", column.size() + risen);
        }
    }

    /** The column's seats: the water in a pillar eight up and three around. */
    public static List<BlockPos> columnOf(ServerLevel level, BlockPos foot) {
        List<BlockPos> found = new ArrayList<>();
        // Eight layers from the foot upward, the foot included.
        for (int up = 0; up < Waterspout.LIFT; up++)
            for (int x = -Waterspout.REACH; x <= Waterspout.REACH; x++)
                for (int z = -Waterspout.REACH; z <= Waterspout.REACH; z++) {
                    BlockPos cell = foot.m_7918_(x, up, z);
                    // x² + z² ≤ 9 keeps 29 cells a layer (7 + 5 + 5 + 5 + 5 + 1 + 1), so a column
                    // holds at most 8 × 29 = 232 cells.
                    if (x * x + z * z > 9) continue; // a round bore, not the square
                    if (isWater(level, cell)) found.add(cell.m_7949_());
                }
        return found;
    }

    /** The still — the water is drawn out of a filled cauldron it touches. */
    public static final Spell STILL = ModSpells.register("still",
            ModGlyphs.BEARING_TOUCH, ModGlyphs.VERB_UNMAKE,
            List.of(ModGlyphs.TEMPER_QUIET),
            List.of(
                    // The pot on its stand.
                    Stroke.arc(-0.36f, 0.24f, 0.4f, 0.0f, 360.0f),
                    Stroke.polyline(-0.36f, -0.16f, -0.36f, -0.52f),
                    Stroke.polyline(-0.50f, -0.52f, -0.22f, -0.52f),
                    // The outlet running out.
                    Stroke.polyline(-0.02f, 0.10f, 0.44f, -0.20f),
                    Stroke.polyline(0.44f, -0.20f, 0.60f, 0.02f),
                    Stroke.polyline(0.60f, 0.02f, 0.60f, 0.56f),
                    // The collecting frame.
                    Stroke.polyline(0.36f, 0.56f, 0.84f, 0.56f),
                    Stroke.polyline(0.36f, 0.56f, 0.36f, 0.26f),
                    Stroke.polyline(0.84f, 0.56f, 0.84f, 0.26f),
                    Stroke.polyline(0.36f, 0.26f, 0.84f, 0.26f),
                    // The bands round the pot.
                    Stroke.polyline(-0.68f, 0.10f, -0.04f, 0.10f),
                    Stroke.polyline(-0.72f, 0.30f, 0.00f, 0.30f),
                    Stroke.polyline(-0.68f, 0.48f, -0.04f, 0.48f),
                    // The ground it stands on.
                    Stroke.polyline(-0.90f, 0.76f, 0.90f, 0.76f),
                    Stroke.polyline(-0.36f, 0.64f, -0.36f, 0.76f)));

    /**
     * The still turns the filled block that gather makes back into the empty block that gather
     * accepts, at the touched cell only.
     */
    private static final class Still implements SpellEffects.Effect {
        @Override
        public void onPlace(ServerLevel level, Player caster, Vec3 at) {
            BlockPos cell = DiggingFigures.touched(level, at);
            // A null from touched and any block other than the filled one both end in the
            // no_vessel message.
            if (cell == null || !level.m_8055_(cell).m_60713_(Blocks.f_152476_)) {
                say(caster, "message.inkwright.still.no_vessel"); return;
            }
            level.m_7731_(cell, Blocks.f_50256_.m_49966_(), 3);
            Sfx.smoke(level, Vec3.m_82512_(cell), 0.7, STILL_COPPER, 40);
            Sfx.frost(level, Vec3.m_82512_(cell), 0.5, STILL_COPPER);
            Sfx.orbit(level, Vec3.m_82512_(cell), Orbit.Look.PETALS, 0.9, STILL_COPPER, 40);
            level.m_5594_(null, cell, SoundEvents.f_11772_,
                    SoundSource.BLOCKS, 0.9f, 1.1f);
            say(caster, "message.inkwright.still.drawn");
        }
    }

    /** Binds each water spell to its effect, and gives the readings their values. */
    public static void install() {
        SpellEffects.register(PARTING, new Parting());
        SpellEffects.register(STANDING_WATER, new StandingWater());
        SpellEffects.register(FRESHET, new Freshet());
        SpellEffects.register(RIME, new Rime());
        SpellEffects.register(THAW, new Thaw());
        SpellEffects.register(CISTERN, new Cistern());
        SpellEffects.register(SEA_WALL, new SeaWall());
        SpellEffects.register(DOWNPOUR, new Downpour());
        SpellEffects.register(DRY_SPOT, new DrySpot());
        SpellEffects.register(UNDERTOW, new Undertow());
        SpellEffects.register(WATERSPOUT, new Waterspout());
        SpellEffects.register(STILL, new Still());
        // The readings are literals, not read from the constants. 12 is Parting.REACH and 60 is
        // STANDING 1200 / 20, so changing a constant means changing its reading here too.
        Reading.formatEffect("parting", () -> new Object[]{12, 60});
        Reading.formatEffect("standing_water", () -> new Object[]{60, 8});
        Reading.formatEffect("freshet", () -> new Object[]{8});
        Reading.formatEffect("rime", () -> new Object[]{6});
        Reading.formatEffect("thaw", () -> new Object[]{6});
        // 300 is Cistern.STANDING 6000 / 20.
        Reading.formatEffect("cistern", () -> new Object[]{300});
        // 120 is SeaWall.STANDING 2400 / 20, and 12 is its LENGTH.
        Reading.formatEffect("sea_wall", () -> new Object[]{120, 12});
        Reading.formatEffect("downpour", () -> new Object[]{60, 6});
        Reading.formatEffect("dry_spot", () -> new Object[]{300});
        Reading.formatEffect("undertow", () -> new Object[]{60, 8});
        // 8 is Waterspout.LIFT.
        Reading.formatEffect("waterspout", () -> new Object[]{8});
    }

    // ===================================================================== //
    //                         wiring and timekeeping                        //
    // ===================================================================== //

    // One tick: every standing effect above is worked from here.
    @SubscribeEvent
    public static void onServerTick(TickEvent.ServerTickEvent event) {
        // The tick event fires in a START and an END phase. Acting only on END works each effect
        // once per tick.
        if (event.phase != TickEvent.Phase.END) return;
        MinecraftServer server = event.getServer();
        // now is read once from a single level and used for every expiry check this tick,
        // whichever dimension a record belongs to.
        long now = server.m_129783_().m_46467_();

        // The dry spot's dome: followed, and kept standing, each second.
        DRY.values().removeIf(until -> now > until);
        // Gated on game time, unlike the sweeps below, which count on the server's own tick
        // counter.
        if (!DRY.isEmpty() && (now % 20L) == 0L) for (var mark : DRY.entrySet()) {
            ServerPlayer wright
                    = server.m_6846_().m_11259_(mark.getKey());
            // A wright who cannot be found is skipped but keeps the entry until it expires or they
            // log out.
            if (wright != null) dryDome(wright.m_284548_(), wright, mark.getValue());
        }

        // Partings and standing waters are checked every tick. The other kinds are checked only on
        // their beats.
        closePartings(server, now);
        thawGlass(server, now);
        // When nothing stands, the empty test skips both the modulo and the sweep.
        if (!WALLS.isEmpty() && server.m_129921_() % SeaWall.BEAT == 0) holdWalls(server, now);
        if (!RAINS.isEmpty() && server.m_129921_() % Downpour.BEAT == 0) fallRains(server, now);
        if (!TOWS.isEmpty() && server.m_129921_() % Undertow.BEAT == 0) pullTows(server, now);
        if (!CISTERNS.isEmpty() && server.m_129921_() % Cistern.BEAT == 0) fillCisterns(server, now);
    }

    // Partings close: the cells they opened fill with water again, if still empty.
    private static void closePartings(MinecraftServer server, long now) {
        Iterator<Parted> open = PARTINGS.iterator();
        while (open.hasNext()) {
            Parted parted = open.next();
            // Still open through the tick equal to until.
            if (now <= parted.until()) continue;
            // Removed before refilling, so a seat that fails the checks below is never tried
            // again.
            open.remove();
            ServerLevel level = server.m_129880_(parted.dimension());
            if (level == null) continue;
            // A seat is refilled only if it passes the level check and is still empty, so anything
            // built into the lane in the meantime is kept.
            for (BlockPos w : parted.seats()) // the lane refills only the cells it opened
                if (level.m_46805_(w) && level.m_8055_(w).m_60795_())
                    level.m_7731_(w, Blocks.f_49990_.m_49966_(), 3);
        }
    }

    // Standing waters thaw: the ice goes back to water with the spell.
    private static void thawGlass(MinecraftServer server, long now) {
        Iterator<Glassed> held = GLASS.iterator();
        while (held.hasNext()) {
            Glassed glass = held.next();
            if (now <= glass.until()) continue;
            held.remove();
            ServerLevel level = server.m_129880_(glass.dimension());
            if (level == null) continue;
            // A cell is turned back only if it still holds the block the freeze set. A cell
            // changed since then is left alone.
            for (BlockPos w : glass.seats()) // the freeze unmakes only what it made
                if (level.m_46805_(w) && level.m_8055_(w).m_60713_(Blocks.f_50449_))
                    level.m_7731_(w, Blocks.f_49990_.m_49966_(), 3);
        }
    }

    // Cisterns gather while they stand, and keep showing where they are.
    private static void fillCisterns(MinecraftServer server, long now) {
        Iterator<Butt> standing = CISTERNS.iterator();
        while (standing.hasNext()) {
            Butt butt = standing.next();
            ServerLevel level = server.m_129880_(butt.dimension());
            // Like the other sweeps, a cistern stands through the tick equal to until.
            if (level == null || now > butt.until()) {
                standing.remove();
                continue;
            }
            if (!level.m_46805_(butt.at())) continue;

            // The arc below is redrawn every beat whatever gather returns.
            gather(level, butt.at());
            int key = cisternKey(butt);
            // Measured from now to until in steps of BEAT, so the life shrinks as the cistern
            // ages.
            int alive = Sfx.standingLife(Cistern.BEAT, now, butt.until());
            try (Sfx.As watch = Sfx.as(CISTERN, key, alive)) {
                Vec3 seat = Vec3.m_82539_(butt.at());
                Sfx.arc(level, seat.m_82520_(0, 6, 0), seat, CISTERN_GREY);
            }
        }
    }

    // A wright who logs out loses the dry spot.
    @SubscribeEvent
    public static void onLoggedOut(PlayerEvent.PlayerLoggedOutEvent event) {
        // Removing a UUID that has no entry does nothing.
        DRY.remove(event.getEntity().m_20148_());
    }

    // Nothing standing outlives the server that raised it.
    @SubscribeEvent
    public static void onServerStopped(ServerStoppedEvent event) {
        forgetAll();
    }

    /** Forgets every standing effect, in every dimension. Writes nothing back into the world. */
    public static void forgetAll() {
        // Only records are dropped. Lanes a parting opened stay open, and set surfaces stay set.
        PARTINGS.clear();
        GLASS.clear();
        CISTERNS.clear();
        WALLS.clear();
        RAINS.clear();
        DRY.clear();
        TOWS.clear();
    }

    /**
     * Only a ServerPlayer receives the message; any other Player gets nothing.
     */
    private static void say(Player caster, String key) {
        if (caster instanceof ServerPlayer wright)
            wright.m_5661_(Component.m_237115_(key), true);
    }

    /**
     * n is passed as the translation argument of the key.
     */
    private static void count(Player caster, String key, int n) {
        if (caster instanceof ServerPlayer wright)
            wright.m_5661_(Component.m_237110_(key, n), true);
    }
}
