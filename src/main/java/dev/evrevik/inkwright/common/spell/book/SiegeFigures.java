/*
 * Runs four siege spells, each spread over many server ticks. Each Effects class handles the cast:
 * it records a job in one of four static lists and draws the opening visuals. SiegeHooks reads
 * those lists at the end of every server tick and advances each job by game time. Each job is an
 * immutable record that is replaced with a copy holding the next stage and due time, or removed
 * once spent. The lists are shared across all dimensions, are not saved, and are emptied when the
 * server stops.
 */
package dev.evrevik.inkwright.common.spell.book;

import dev.evrevik.inkwright.common.entity.MagicCircleEntity;
import dev.evrevik.inkwright.common.glyph.Stroke;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.registry.ModGlyphs;
import dev.evrevik.inkwright.common.spell.Casting;
import dev.evrevik.inkwright.common.spell.GroundDecal;
import dev.evrevik.inkwright.common.spell.Groundwork;
import dev.evrevik.inkwright.common.spell.Kickback;
import dev.evrevik.inkwright.common.spell.ModSpells;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.spell.Spell;
import dev.evrevik.inkwright.common.spell.SpellEffects;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/** The siege figures: far stone, undermining, ram and entrenchment. */
public final class SiegeFigures {

    // =========================================================================
    //  FAR_STONE — delayed ranged impact: mark, wait, streak down, crater + knockback.
    // =========================================================================

    public static final Spell FAR_STONE = ModSpells.register(
        "far_stone",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_UNMAKE,
        List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_DELAY),
        List.of(
            Stroke.polyline(-0.98f,  0.24f, -0.42f,  0.24f),
            Stroke.polyline(-0.74f,  0.24f, -0.74f, -0.20f),
            Stroke.polyline(-0.92f,  0.06f, -0.46f, -0.54f),
            Stroke.polyline(-0.46f, -0.54f, -0.16f, -0.34f),
            Stroke.arc(0.06f, 0.30f, 0.92f,  205f, 130f),
            Stroke.circle(0.76f, -0.29f, 0.17f),
            Stroke.polyline(-0.02f,  0.90f,  0.98f,  0.90f),
            Stroke.polyline( 0.50f,  0.06f,  0.50f,  0.36f),
            Stroke.polyline( 0.06f,  0.90f,  0.50f,  0.38f),
            Stroke.polyline( 0.50f,  0.38f,  0.94f,  0.90f),
            Stroke.polyline( 0.22f,  0.66f,  0.78f,  0.66f)
        )
    );

    /** Ticks between marking the spot and the stone landing. */
    private static final int STONE_WAIT = 600;

    /** Ticks before landing during which the falling stone is drawn. */
    private static final int STONE_SEEN = 50;

    /** Horizontal distance of the stone's start point from the mark. */
    private static final double STONE_CARRY = 96.0;

    /** Height above the mark where the stone starts. */
    private static final double STONE_RISE = 72.0;

    /**
     * Damage at the centre of the blast. arrive scales it down linearly to STONE_EDGE at the rim.
     */
    private static final float STONE_BLOW = 20f;
    /**
     * Damage at the blast rim. It is also reused as the scale of the marking circle and decal, the
     * radius of the ground mark, and the smoke size at impact.
     */
    private static final float STONE_EDGE = 6f;
    /**
     * Blast radius. Living entities farther than this from the impact point are neither damaged
     * nor flung.
     */
    private static final double STONE_BLAST = 7.0;

    /** A stone in flight from {@code from} to {@code mark}, landing at game time {@code due}. */
    private record Fall(ResourceKey<Level> dimension, Vec3 mark, Vec3 from, UUID wright, long due) {}

    /**
     * Stones still in flight, in any dimension. flyStones removes each one when it lands or when
     * its dimension is no longer loaded.
     */
    private static final List<Fall> falls = new ArrayList<>();

    /**
     * Mound of rubble left by a landing stone. It covers columns within this horizontal radius,
     * and its peak is at most MOUND_HEIGHT blocks tall.
     */
    private static final int MOUND_RADIUS = 4;
    private static final int MOUND_HEIGHT = 4;

    // =========================================================================
    //  UNDERMINING — a gallery dug under an area in stages, then the ground above falls in.
    // =========================================================================

    public static final Spell UNDERMINING = ModSpells.register(
        "undermining",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_MOVE,
        List.of(ModGlyphs.TEMPER_AMPLIFY, ModGlyphs.TEMPER_SPLIT),
        List.of(
            Stroke.polyline(-0.96f, -0.46f,  0.96f, -0.46f),
            Stroke.polyline(-0.96f, -0.18f,  0.96f, -0.18f),
            Stroke.polyline(-0.78f,  0.18f,  0.78f,  0.18f),
            Stroke.polyline(-0.78f,  0.80f,  0.78f,  0.80f),
            Stroke.polyline(-0.78f,  0.18f, -0.78f,  0.80f),
            Stroke.polyline( 0.78f,  0.18f,  0.78f,  0.80f),
            Stroke.polyline(-0.40f,  0.18f, -0.40f,  0.80f),
            Stroke.polyline( 0.00f,  0.18f,  0.00f,  0.80f),
            Stroke.polyline( 0.40f,  0.18f,  0.40f,  0.80f),
            Stroke.polyline(-0.56f, -0.40f, -0.56f,  0.12f),
            Stroke.polyline( 0.56f, -0.40f,  0.56f,  0.12f)
        )
    );

    /** Radius of the undermined area, in blocks. */
    private static final int DELVE_RADIUS = 6;
    /**
     * Colour passed to the veins decal in place of the verb tint.
     */
    private static final int UNDERMINING_HEAT = 0xFFFF6A1A;

    /** Solid layers left above the gallery before it is dug. */
    private static final int DELVE_ROOF = 3;
    /** Layers dug out for the gallery. */
    private static final int DELVE_DEPTH = 4;

    /** Ring stages the gallery is dug in. */
    private static final int DELVE_STAGES = 8;
    /** Ticks between digging stages. */
    private static final int DELVE_BEAT = 20;
    /** Ring passes the roof is dropped in. */
    private static final int DELVE_FALLS = 4;
    /** Ticks between the roof passes. */
    private static final int DELVE_FALL_BEAT = 3;
    /**
     * Damage dealt once, by giveWay, to everything within DELVE_RADIUS + 1 of the centre.
     */
    private static final float DELVE_BLOW = 12f;

    /**
     * stage counts the steps done. 0 to 7 are digging rings; 8 to 11 are roof passes. next is the
     * game time at which the next step may run.
     */
    private record Delve(ResourceKey<Level> dimension, Vec3 at, UUID wright, int stage, long next) {}

    /**
     * Pending underminings. digGalleries removes an entry once stage reaches DELVE_STAGES +
     * DELVE_FALLS, which is 12.
     */
    private static final List<Delve> delves = new ArrayList<>();

    // =========================================================================
    //  RAM — a standing engine at the end of the caster's ray that strikes forward in beats.
    // =========================================================================

    public static final Spell RAM = ModSpells.register(
        "ram",
        ModGlyphs.BEARING_RAY, ModGlyphs.VERB_UNMAKE,
        List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(
            Stroke.polyline(-0.90f,  0.00f,  0.34f,  0.00f),
            Stroke.polyline( 0.34f, -0.34f,  0.34f,  0.34f),
            Stroke.polyline(-0.72f,  0.78f, -0.46f, -0.30f),
            Stroke.polyline(-0.14f,  0.78f, -0.40f, -0.30f),
            Stroke.polyline(-0.98f,  0.92f,  0.20f,  0.92f),
            Stroke.polyline(-0.58f, -0.72f, -0.58f, -0.14f),
            Stroke.polyline( 0.72f, -0.92f,  0.72f,  0.92f),
            Stroke.polyline( 0.72f, -0.20f,  0.98f, -0.48f),
            Stroke.polyline( 0.72f,  0.16f,  0.98f,  0.44f)
        )
    );

    /** Length of the ray the engine is planted at the end of. */
    private static final double RAM_REACH = 24.0;

    /** Distance the caster may stray from the engine before it stops. */
    private static final double RAM_HOLD = 32.0;

    /** Blows a ram makes before it is spent. */
    public static final int RAM_BLOWS = 12;
    /** Ticks between blows. */
    public static final int RAM_BEAT = 14;

    /** Radius of the sphere each blow clears. */
    private static final double RAM_BITE = 2.2;

    /** Blocks the striking head advances per blow. */
    public static final double RAM_DRIVE = 0.9;

    private static final int RAM_AFTER = 24;
    /**
     * Damage per blow to every living entity within RAM_HURT_REACH of the head.
     */
    private static final float RAM_BLOW = 7f;
    private static final double RAM_HURT_REACH = 3.0;

    /**
     * face and aim stay fixed for the engine's whole life. struck is the number of blows made so
     * far, and next is the game time of the next blow.
     */
    private record Engine(ResourceKey<Level> dimension, Vec3 face, Vec3 aim, UUID wright, int struck, long next) {}

    /**
     * Running engines. An engine is removed after RAM_BLOWS blows, or earlier when its caster is
     * lost.
     */
    private static final List<Engine> engines = new ArrayList<>();

    /**
     * Built only from the fields that never change, so the key computed at placement still matches
     * when workEngines takes the effect down later.
     */
    private static int engineKey(Engine engine) {
        return Sfx.standingKey(engine.dimension(), engine.face(), engine.aim(), engine.wright());
    }

    // =========================================================================
    //  ENTRENCHMENT — a ring of earth: outer ditch, inner bank built from the spoil.
    // =========================================================================

    public static final Spell ENTRENCHMENT = ModSpells.register(
        "entrenchment",
        ModGlyphs.BEARING_ZONE, ModGlyphs.VERB_BIND,
        List.of(ModGlyphs.TEMPER_EXTEND),
        List.of(
            Stroke.circle(0.00f, 0.00f, 0.94f),
            Stroke.circle(0.00f, 0.00f, 0.62f),
            Stroke.arc(0.00f, 0.00f, 0.34f,  200f, 300f),
            Stroke.polyline(0.00f, -0.26f,  0.00f, -0.94f),
            Stroke.polyline(0.26f,  0.00f,  0.94f,  0.00f),
            Stroke.polyline(0.00f,  0.26f,  0.00f,  0.94f),
            Stroke.polyline(-0.26f, 0.00f, -0.94f,  0.00f),
            Stroke.polyline( 0.40f, -0.52f,  0.78f, -0.90f),
            Stroke.polyline( 0.58f, -0.34f,  0.94f, -0.70f)
        )
    );

    /** Sectors the ring is worked in, one per beat. */
    private static final int WORK_SECTORS = 12;
    /** Ticks spent on one sector. */
    private static final int WORK_BEAT = 16;

    /**
     * Ditch cells lie between 8 and 10 blocks from the centre, inclusive at both ends. They are
     * dug 2 blocks deep.
     */
    private static final double DITCH_INNER = 8.0;
    private static final double DITCH_OUTER = 10.0;
    private static final int DITCH_DEPTH = 2;
    /**
     * Bank cells lie from 5.5 up to, but not including, 8 blocks from the centre. This keeps them
     * apart from the ditch. They rise at most 2 blocks above the surface.
     */
    private static final double BANK_INNER = 5.5;
    private static final double BANK_OUTER = 8.0;
    private static final int BANK_HEIGHT = 2;

    /** Half-width of the square scanned around the centre for ditch and bank cells. */
    private static final int WORK_SCAN = 11;

    /**
     * sector is the next sector to work, from 0 to 11. next is the game time when it may be cut.
     */
    private record Work(ResourceKey<Level> dimension, Vec3 at, UUID wright, int sector, long next) {}

    /**
     * Pending entrenchments. cutRings removes an entry once all WORK_SECTORS sectors are done.
     */
    private static final List<Work> works = new ArrayList<>();

    private SiegeFigures() {
    }

    /**
     * One implementation per spell. Each is bound to its spell by install. Each ignores casters
     * that are not server-side players.
     */
    private static final class Effects {

        private static final class FarStone implements SpellEffects.Effect {
            @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer player)) return;
                // The mark is moved to surface height so both the circle and the later impact sit
                // on the ground.
                Vec3 impact = groundAt(level, at);
                // The stone starts high above a random point on a circle around the mark.
                double angle = level.f_46441_.m_188500_() * Math.PI * 2.0;
                // With a carry of 96 and a rise of 72, the stone starts 120 blocks from the mark
                // in a straight line.
                Vec3 from = impact.m_82520_(Math.cos(angle) * STONE_CARRY, STONE_RISE, Math.sin(angle) * STONE_CARRY);
                // The landing time is fixed here as the current game time plus 600 ticks. Only the
                // caster's UUID is stored, so arrive can look the player up again later.
                falls.add(new Fall(level.m_46472_(), impact, from, player.m_20148_(), level.m_46467_() + STONE_WAIT));

                // The circle lives exactly as long as the wait before landing.
                lay(level, player, FAR_STONE, impact, STONE_EDGE, STONE_WAIT, 0.18f);
                Sfx.decal(level, impact, GroundDecal.Pattern.CIRCLE, STONE_EDGE, 40, tint(FAR_STONE), STONE_WAIT);
                Sfx.shockwave(level, impact, STONE_EDGE - 1.0, tint(FAR_STONE));
                level.m_5594_(null, BlockPos.m_274446_(impact),
                    SoundEvents.f_12326_, SoundSource.PLAYERS, 1.6f, 0.45f);
            }
        }

        private static final class Undermining implements SpellEffects.Effect {
            @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer player)) return;
                Vec3 ground = groundAt(level, at);
                // next is the current game time, so the first digging stage runs at the first tick
                // check that finds the time reached.
                delves.add(new Delve(level.m_46472_(), ground, player.m_20148_(), 0, level.m_46467_()));
                // The circle lasts the 160 ticks of the digging stages plus 12 more. The decal
                // below lasts 40 ticks longer than that.
                lay(level, player, UNDERMINING, ground, STONE_EDGE, DELVE_STAGES * DELVE_BEAT + 12, 0.5f);
                Sfx.decal(level, ground, GroundDecal.Pattern.VEINS, STONE_EDGE, 160, UNDERMINING_HEAT,
                    DELVE_STAGES * DELVE_BEAT + 52);
                level.m_5594_(null, BlockPos.m_274446_(ground),
                    SoundEvents.f_215734_, SoundSource.BLOCKS, 1.6f, 0.5f);
            }
        }

        private static final class Ram implements SpellEffects.Effect {
            @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer player)) return;
                // The look direction is normalised. beat later scales it by blocks, so this makes
                // RAM_DRIVE a true distance per blow.
                Vec3 aim = player.m_20154_().m_82541_();
                // Planted a little past the end of the caster's ray.
                Vec3 face = Casting.rayEnd(level, player, RAM_REACH).m_82549_(aim.m_82490_(0.4));
                // struck starts at 0 and next is now, so the first blow falls at the first tick
                // check that finds the time reached.
                Engine engine = new Engine(level.m_46472_(), face, aim, player.m_20148_(), 0, level.m_46467_());
                engines.add(engine);
                // The arc is drawn under the same key that workEngines passes to Sfx.unstand when
                // it stops an engine early.
                try (Sfx.As trusted = Sfx.as(RAM, engineKey(engine), 178)) {
                    Sfx.arc(level, player.m_146892_(), face, tint(RAM));
                }
                level.m_5594_(null, player.m_20183_(),
                    SoundEvents.f_11745_, SoundSource.PLAYERS, 1.4f, 0.6f);
            }
        }

        private static final class Entrenchment implements SpellEffects.Effect {
            @Override public void onPlace(ServerLevel level, Player caster, Vec3 at) {
                if (!(caster instanceof ServerPlayer player)) return;
                Vec3 mark = groundAt(level, at);
                // Sectors start at 0, which is the positive-x direction, and proceed by increasing
                // angle.
                works.add(new Work(level.m_46472_(), mark, player.m_20148_(), 0, level.m_46467_()));
                // The circle lifetime of 12 sectors × 16 ticks = 192 ticks matches the time the
                // ring takes to work.
                lay(level, player, ENTRENCHMENT, mark, 10f, WORK_SECTORS * WORK_BEAT, 0.35f);
                Sfx.shockwave(level, mark, 10, tint(ENTRENCHMENT));
                level.m_5594_(null, BlockPos.m_274446_(mark),
                    SoundEvents.f_11993_, SoundSource.BLOCKS, 1.6f, 0.6f);
            }
        }
    }

    // ---- Far stone ---------------------------------------------------------------------------------

    /**
     * Draws the falling stone between its positions for this tick and the last. {@code fromLeft} is
     * the ticks still to go, so the stone is at the start at {@link #STONE_SEEN} and at the mark at 0.
     */
    private static void streak(ServerLevel level, Fall fall, long fromLeft) {
        // With STONE_SEEN = 50 and fromLeft = 25, now = 0.5 and was = 0.48. So each tick draws a
        // segment one-fiftieth of the path long, ending at the current position.
        double now = 1.0 - fromLeft / (double) STONE_SEEN;
        // At fromLeft = 50 this would be negative, so it is clamped to 0 and the first segment has
        // zero length. The stone reaches fraction 1 only in arrive, never here.
        double was = Math.max(0, 1.0 - (fromLeft + 1) / (double) STONE_SEEN);
        Vec3 head = along(fall.from(), fall.mark(), now);
        Vec3 tail = along(fall.from(), fall.mark(), was);
        int colour = tint(FAR_STONE);
        try (Sfx.As trusted = Sfx.as(FAR_STONE)) {
            Sfx.arc(level, tail, head, colour);
            // Smoke every third tick and sound every twelfth tick keep the repeated effects sparse
            // while the streak itself is drawn every tick.
            if (fromLeft % 3 == 0) Sfx.smoke(level, head, 3.0, colour, 30);
        }
        if (fromLeft % 12 == 0) {
            level.m_5594_(null, BlockPos.m_274446_(head),
                SoundEvents.f_12521_, SoundSource.WEATHER, 3.0f, 0.5f);
        }
    }

    /** Recovers the caster if still in this level, then damages and flings everything in the blast. */
    private static void arrive(MinecraftServer server, ServerLevel level, Fall fall) {
        // Unlike holder, this does not require the caster to be alive. A caster who is offline or
        // in another level gives null, and strike then uses plain magic damage.
        ServerPlayer caster = server.m_6846_().m_11259_(fall.wright());
        if (caster != null && caster.m_284548_() != level) caster = null;
        // The surface height is taken again, because the ground may have changed during the
        // 600-tick wait.
        Vec3 impact = groundAt(level, fall.mark());
        int colour = tint(FAR_STONE);

        for (LivingEntity e : level.m_45976_(LivingEntity.class,
                new AABB(impact, impact).m_82400_(STONE_BLAST))) {
            // The box query is a cube, so entities in its corners are dropped by this
            // true-distance test.
            double dist = Math.sqrt(e.m_20238_(impact));
            if (dist > STONE_BLAST) continue;
            // share falls from 1 at the centre to 0 at the rim. At a distance of 3.5 it is 0.5,
            // which gives 6 + 14 × 0.5 = 13 damage.
            float share = (float) (1 - dist / STONE_BLAST);
            strike(level, e, caster, STONE_EDGE + (STONE_BLOW - STONE_EDGE) * share);
            Vec3 fling = e.m_20182_().m_82546_(impact);
            // An entity standing almost exactly on the impact point has no direction to be flung
            // in, so it is only damaged.
            if (fling.m_82556_() > 1.0e-4) {
                fling = fling.m_82541_().m_82490_(0.9 * share);
                e.m_5997_(fling.f_82479_, 0.5 * share, fling.f_82481_);
                // The push is set on the server, and this flag makes the new velocity reach the
                // player's client.
                if (e instanceof ServerPlayer p) p.f_19864_ = true;
            }
        }

        try (Sfx.As trusted = Sfx.as(FAR_STONE)) {
            Sfx.shockwave(level, impact, STONE_BLAST + 2, colour);
            Sfx.fracture(level, impact, 5, colour);
            Sfx.smoke(level, impact.m_82520_(0, 2, 0), STONE_EDGE, colour, 120);
        }
        Groundwork.strike(level, impact, STONE_EDGE, colour, Groundwork.Mark.BLOW);
        Kickback.thump(level, impact, 1.0f, 64);
        level.m_5594_(null, BlockPos.m_274446_(impact),
            SoundEvents.f_11913_, SoundSource.BLOCKS, 4.0f, 0.4f);
        // The mound is raised last, after the blast, so it sits on the ground that existed when
        // the stone landed.
        heap(level, impact);
    }

    /** Raises a cone-shaped mound of rubble on the impact point. */
    private static void heap(ServerLevel level, Vec3 impact) {
        BlockPos centre = BlockPos.m_274446_(impact);
        for (int dx = -MOUND_RADIUS; dx <= MOUND_RADIUS; dx++)
            for (int dz = -MOUND_RADIUS; dz <= MOUND_RADIUS; dz++) {
                double span = Math.sqrt(dx * dx + (double) dz * dz);
                if (span > MOUND_RADIUS) continue;
                // The divisor is 4.6, not 4, so the edge still rises. Span 0 gives floor(4.5) = 4,
                // span 1 gives 3, span 2 gives 2, and span 4 gives floor(1.02) = 1.
                int height = Mth.m_14107_(MOUND_HEIGHT * (1 - span / (MOUND_RADIUS + 0.6)) + 0.5);
                if (height <= 0) continue;
                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                // The surface height is the first free y above the column's top blocking block, so
                // the mound stacks on top of the terrain.
                int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                for (int up = 0; up < height; up++) {
                    BlockPos at = new BlockPos(x, ground + up, z);
                    BlockState found = level.m_8055_(at);
                    // Never replace block entities or unbreakable blocks.
                    if (found.m_155947_() || unbreakable(level, at, found)) continue;
                    // Flag 2 sends the change to clients without neighbour updates. The top block
                    // of each column uses a different state from those beneath it.
                    level.m_7731_(at, up == height - 1 ? Blocks.f_50652_.m_49966_()
                                                       : Blocks.f_50069_.m_49966_(), 2);
                }
            }
    }

    // ---- Undermining -------------------------------------------------------------------------------

    /** Digs one ring of the gallery, between two radii, below the roof layers. */
    private static void gallery(ServerLevel level, Delve delve, int stage) {
        BlockPos centre = BlockPos.m_274446_(delve.at());
        // The rings widen outwards by 0.75 blocks per stage. Stage 0 covers spans below 0.75, and
        // stage 7 covers spans from 5.25 up to 6.
        double inner = DELVE_RADIUS * stage / (double) DELVE_STAGES;
        double outer = DELVE_RADIUS * (stage + 1.0) / DELVE_STAGES;
        int colour = tint(UNDERMINING);

        for (int dx = -DELVE_RADIUS; dx <= DELVE_RADIUS; dx++)
            for (int dz = -DELVE_RADIUS; dz <= DELVE_RADIUS; dz++) {
                double span = Math.sqrt(dx * dx + (double) dz * dz);
                // The ring is half-open, so each column falls in exactly one stage.
                if (span < inner || span >= outer) continue;

                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                // Minus 1 gives the y of the top solid block. The dig then starts DELVE_ROOF = 3
                // blocks below it, leaving that block and the two beneath it as the roof.
                int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                for (int depth = 0; depth < DELVE_DEPTH; depth++) {
                    // With depth running 0 to 3, the cleared layers are ground − 3 down to ground
                    // − 6.
                    BlockPos at = new BlockPos(x, ground - DELVE_ROOF - depth, z);
                    BlockState found = level.m_8055_(at);
                    // Non-diggable blocks, such as fluids, block entities and unbreakable blocks,
                    // stay in place and support the roof at that spot.
                    if (diggable(level, at, found))
                        level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                }
            }

        Vec3 face = delve.at().m_82520_(0, 0.4, 0);
        try (Sfx.As trusted = Sfx.as(UNDERMINING)) {
            Sfx.smoke(level, face, 2 + outer, colour, 50);
            Sfx.haze(level, face, 1.6 + outer, colour, 40);
        }
        Kickback.thump(level, delve.at(), 0.28f, 22);
        level.m_5594_(null, BlockPos.m_274446_(delve.at()),
            SoundEvents.f_144108_, SoundSource.BLOCKS, 2.4f, 0.45f);
    }

    /** The moment the roof gives way: damages everything over the gallery. */
    private static void giveWay(ServerLevel level, Delve delve, ServerPlayer caster) {
        Vec3 at = delve.at();
        int colour = tint(UNDERMINING);
        // The radius is one block wider than the gallery, so entities standing at its rim are
        // caught too.
        for (LivingEntity e : level.m_45976_(LivingEntity.class, new AABB(at, at).m_82400_(DELVE_RADIUS + 1))) {
            if (e.m_20238_(at) > (DELVE_RADIUS + 1) * (DELVE_RADIUS + 1)) continue;
            strike(level, e, caster, DELVE_BLOW);
        }
        try (Sfx.As trusted = Sfx.as(UNDERMINING)) {
            Sfx.shockwave(level, at, DELVE_RADIUS * 1.6, colour);
            Sfx.fracture(level, at, DELVE_RADIUS * 1.1, colour);
        }
        Kickback.thump(level, at, 0.85f, 48);
        level.m_5594_(null, BlockPos.m_274446_(at),
            SoundEvents.f_11913_, SoundSource.BLOCKS, 3.0f, 0.45f);
    }

    /** Turns one ring of the roof into falling blocks. */
    private static void drop(ServerLevel level, Delve delve, int pass) {
        BlockPos centre = BlockPos.m_274446_(delve.at());
        // The roof is dropped outwards in four rings of 1.5 blocks: pass 0 covers spans below 1.5,
        // and pass 3 covers 4.5 up to 6.
        double inner = DELVE_RADIUS * pass / (double) DELVE_FALLS;
        double outer = DELVE_RADIUS * (pass + 1.0) / DELVE_FALLS;

        for (int dx = -DELVE_RADIUS; dx <= DELVE_RADIUS; dx++)
            for (int dz = -DELVE_RADIUS; dz <= DELVE_RADIUS; dz++) {
                double span = Math.sqrt(dx * dx + (double) dz * dz);
                if (span < inner || span >= outer) continue;

                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                // The surface height is read at drop time. The top three solid blocks of the
                // column are therefore the roof, provided the surface has not changed since
                // digging.
                int roof = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                for (int layer = 0; layer < DELVE_ROOF; layer++) {
                    BlockPos at = new BlockPos(x, roof - layer, z);
                    BlockState found = level.m_8055_(at);
                    if (diggable(level, at, found))
                        FallingBlockEntity.m_201971_(level, at, found);
                }
            }
    }

    // ---- Ram ---------------------------------------------------------------------------------------

    /** One blow: clears a sphere at the advancing head and damages anything close to it. */
    private static void beat(ServerLevel level, Engine engine, ServerPlayer caster) {
        // The head advances along the fixed aim. Blow 0 hits the face itself, and blow 11 hits 11
        // × 0.9 = 9.9 blocks further on.
        Vec3 head = engine.face().m_82549_(engine.aim().m_82490_(engine.struck() * RAM_DRIVE));
        Vec3 back = engine.aim().m_82490_(-1);
        int colour = tint(RAM);

        // Blocks are cleared before entities are damaged, so the two steps act in a fixed order
        // within one blow.
        smash(level, head);

        for (LivingEntity e : level.m_45976_(LivingEntity.class, new AABB(head, head).m_82400_(RAM_HURT_REACH))) {
            // Only entities within a true distance of RAM_HURT_REACH are hit, not every entity in
            // the cube.
            if (e.m_20238_(head) > RAM_HURT_REACH * RAM_HURT_REACH) continue;
            strike(level, e, caster, RAM_BLOW);
        }
        // The burst is drawn facing back toward the caster.
        try (var trusted = Sfx.as(RAM)) {
            Sfx.shockwave(level, head, back, 1.8 * RAM_BITE, colour);
            Sfx.fracture(level, head, back, 1.4 * RAM_BITE, colour);
            Sfx.smoke(level, head, RAM_BITE, colour, 36);
        }
        Kickback.thump(level, head, 0.55f, 34);
        level.m_5594_(null, BlockPos.m_274446_(head),
            SoundEvents.f_11668_, SoundSource.BLOCKS, 2.6f, 0.5f);
    }

    /** Clears every diggable block within {@link #RAM_BITE} of the head. */
    private static void smash(ServerLevel level, Vec3 head) {
        BlockPos centre = BlockPos.m_274446_(head);
        // ceil(2.2) = 3, so a 7×7×7 cube is scanned and trimmed to the sphere. The offset (2,0,0),
        // with squared length 4, is cleared. The offset (2,1,0), with squared length 5 against a
        // limit of 4.84, is not.
        int span = Mth.m_14165_(RAM_BITE);
        BlockState first = null;
        for (int dx = -span; dx <= span; dx++)
            for (int dy = -span; dy <= span; dy++)
                for (int dz = -span; dz <= span; dz++) {
                    if (dx * dx + dy * dy + (double) dz * dz > RAM_BITE * RAM_BITE) continue;
                    BlockPos at = centre.m_7918_(dx, dy, dz);
                    BlockState found = level.m_8055_(at);
                    if (!diggable(level, at, found)) continue;
                    // Only the first state is kept, so the debris shows one block type even when
                    // the blow breaks several kinds.
                    if (first == null) first = found;
                    level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                }
        // Debris particles of the first block broken.
        if (first != null) {
            level.m_8767_(new BlockParticleOption(ParticleTypes.f_123794_, first),
                head.f_82479_, head.f_82480_, head.f_82481_, 44, 0.7, 0.7, 0.7, 0.55);
        }
    }

    // ---- Entrenchment ------------------------------------------------------------------------------

    /** Digs the ditch in one sector and piles the spoil into that sector's bank. */
    private static void cut(ServerLevel level, Work work, int sector) {
        BlockPos centre = BlockPos.m_274446_(work.at());
        // Each sector spans 30 degrees. Sector 0 runs from 0 to π/6 and sector 11 ends at 2π.
        double from = sector * (Math.PI * 2 / WORK_SECTORS);
        double to = (sector + 1) * (Math.PI * 2 / WORK_SECTORS);
        List<BlockState> spoil = new ArrayList<>();

        // Ditch.
        for (int dx = -WORK_SCAN; dx <= WORK_SCAN; dx++)
            for (int dz = -WORK_SCAN; dz <= WORK_SCAN; dz++) {
                double span = Math.sqrt(dx * dx + (double) dz * dz);
                // Both ends of the ditch range are inclusive, so cells at a span of exactly 8
                // belong to the ditch and not the bank.
                if (span < DITCH_INNER || span > DITCH_OUTER) continue;
                if (!inSector(dx, dz, from, to)) continue;

                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                // The ditch takes the top solid block and the one below it. Diggable blocks go
                // into spoil in scan order, and anything else is left standing.
                int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z) - 1;
                for (int depth = 0; depth < DITCH_DEPTH; depth++) {
                    BlockPos at = new BlockPos(x, ground - depth, z);
                    BlockState found = level.m_8055_(at);
                    if (!diggable(level, at, found)) continue;
                    // The spoil list holds the exact states removed, so the bank is built from the
                    // same materials that were dug.
                    spoil.add(found);
                    level.m_7731_(at, Blocks.f_50016_.m_49966_(), 2);
                }
            }

        // Bank, built from the spoil until it runs out.
        int handed = 0;
        // The ditch is dug first because the bank may only use what it produced. Once spoil runs
        // out, both loops stop. Spoil left over when the bank cells are full is not placed
        // anywhere.
        for (int dx = -WORK_SCAN; dx <= WORK_SCAN && handed < spoil.size(); dx++)
            for (int dz = -WORK_SCAN; dz <= WORK_SCAN && handed < spoil.size(); dz++) {
                double span = Math.sqrt(dx * dx + (double) dz * dz);
                if (span < BANK_INNER || span >= BANK_OUTER) continue;
                if (!inSector(dx, dz, from, to)) continue;

                int x = centre.m_123341_() + dx, z = centre.m_123343_() + dz;
                int ground = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, x, z);
                // handed advances only after a block is placed. When the break fires, the update
                // step is skipped, so a blocked cell consumes no spoil.
                for (int up = 0; up < BANK_HEIGHT && handed < spoil.size(); up++, handed++) {
                    BlockPos at = new BlockPos(x, ground + up, z);
                    BlockState found = level.m_8055_(at);
                    // Hitting a block entity or an unbreakable block ends that column. The blocks
                    // already placed lower down remain.
                    if (found.m_155947_() || unbreakable(level, at, found)) break;
                    level.m_7731_(at, spoil.get(handed), 2);
                }
            }

        double middle = (from + to) * 0.5;
        // The visual marker sits on the ditch's inner edge at the sector's middle angle, 0.4
        // blocks above the centre's height.
        Vec3 lip = work.at().m_82520_(Math.cos(middle) * DITCH_INNER, 0.4, Math.sin(middle) * DITCH_INNER);
        try (Sfx.As trusted = Sfx.as(ENTRENCHMENT)) {
            Sfx.shockwave(level, lip, DITCH_OUTER - DITCH_INNER + 0.6, tint(ENTRENCHMENT));
            Sfx.smoke(level, lip, 2, tint(ENTRENCHMENT), 40);
        }
        level.m_5594_(null, BlockPos.m_274446_(lip),
            SoundEvents.f_11993_, SoundSource.BLOCKS, 1.8f, 0.55f);
    }

    private static boolean inSector(int dx, int dz, double from, double to) {
        // atan2 returns values from −π to π. Shifting negatives by 2π maps the result onto the 0
        // to 2π range used for the sector bounds.
        double angle = Math.atan2(dz, dx);
        if (angle < 0) angle += Math.PI * 2;
        // Including the lower bound but not the upper means each cell belongs to exactly one
        // sector.
        return angle >= from && angle < to;
    }

    // ---- shared ----------------------------------------------------------------------------------

    private static int tint(Spell spell) {
        return spell.verb().colour();
    }

    private static Vec3 along(Vec3 from, Vec3 to, double fraction) {
        // Linear interpolation: fraction 0 gives from, and fraction 1 gives to.
        return from.m_82549_(to.m_82546_(from).m_82490_(fraction));
    }

    private static Vec3 groundAt(ServerLevel level, Vec3 at) {
        // Only the column is taken from the block position. The returned vector keeps the exact x
        // and z and sets y to the surface height.
        BlockPos p = BlockPos.m_274446_(at);
        int y = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, p.m_123341_(), p.m_123343_());
        return new Vec3(at.f_82479_, y, at.f_82481_);
    }

    /**
     * Damages {@code target}, resetting its invulnerability timer first so repeated blows land.
     * Magic damage when the caster is gone, indirect magic from the caster otherwise.
     */
    private static void strike(ServerLevel level, LivingEntity target, ServerPlayer who, float damage) {
        // Zero or negative damage, and targets that are already dead, are skipped before any state
        // is touched.
        if (damage <= 0 || !target.m_6084_()) return;
        // Without this reset, the game's post-hit invulnerability would swallow blows that land
        // close together, such as ram beats 14 ticks apart.
        target.f_19802_ = 0;
        DamageSource source = who == null
            ? level.m_269111_().m_269425_()
            : level.m_269111_().m_269104_(who, who);
        target.m_6469_(source, damage);
    }

    private static boolean unbreakable(ServerLevel level, BlockPos at, BlockState state) {
        // A destroy speed below zero marks blocks that cannot be mined, such as bedrock. Air is
        // excluded so empty cells never count as unbreakable.
        return !state.m_60795_() && state.m_60800_(level, at) < 0;
    }

    /** Solid, fluid-free, without a block entity and breakable. */
    private static boolean diggable(ServerLevel level, BlockPos at, BlockState state) {
        // A non-empty fluid state also rules out waterlogged blocks, so digging never frees water
        // into the gallery, ditch or ram path.
        return !state.m_60795_()
            && state.m_60819_().m_76178_()
            && !state.m_155947_()
            && !unbreakable(level, at, state);
    }

    // === casting helpers ==========================================================================

    private static void lay(ServerLevel level, Player caster, Spell spell, Vec3 pos,
                            float scale, int lifetime, float spin) {
        MagicCircleEntity entity = new MagicCircleEntity(ModEntities.MAGIC_CIRCLE.get(), level);
        // The circle is raised 0.05 blocks above the ground. It takes the caster's yaw and zero
        // pitch.
        entity.m_7678_(pos.f_82479_, pos.f_82480_ + 0.05, pos.f_82481_, caster.m_146908_(), 0.0f);
        // The diagram is built with an empty list, so it shows only the spell's own strokes.
        entity.setDiagram(spell.toDiagram(List.of()));
        entity.setSpellId(spell.id().toString());
        entity.setScale(scale);
        entity.setColorARGB(tint(spell));
        entity.setLifetime(lifetime);
        entity.setSpin(spin);
        level.m_7967_(entity);
    }

    // === wiring ======================================================================================

    public static void install() {
        // Calling install first initialises this class, which runs the four ModSpells.register
        // calls. Only then are the effects bound to the spells.
        SpellEffects.register(FAR_STONE, new Effects.FarStone());
        SpellEffects.register(UNDERMINING, new Effects.Undermining());
        SpellEffects.register(RAM, new Effects.Ram());
        SpellEffects.register(ENTRENCHMENT, new Effects.Entrenchment());
    }

    /** The caster if online, alive and in {@code level}; otherwise null. */
    private static ServerPlayer holder(MinecraftServer server, ServerLevel level, UUID id) {
        ServerPlayer player = server.m_6846_().m_11259_(id);
        // A caster who is dead, offline or in another level gives null. workEngines treats that as
        // a reason to stop, while strike falls back to plain magic damage.
        return player != null && player.m_6084_() && player.m_284548_() == level ? player : null;
    }

    // === tick ========================================================================================

    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class SiegeHooks {
        private SiegeHooks() {
        }

        @SubscribeEvent
        public static void tick(TickEvent.ServerTickEvent event) {
            // Running only in the END phase gives exactly one step per server tick.
            if (event.phase != TickEvent.Phase.END) return;
            MinecraftServer server = event.getServer();
            // The four job types advance in a fixed order each tick. Each reads game time from its
            // own job's level.
            flyStones(server);
            digGalleries(server);
            workEngines(server);
            cutRings(server);
        }

        private static void flyStones(MinecraftServer server) {
            if (falls.isEmpty()) return;
            // Walked backwards so entries can be removed in place.
            for (int i = falls.size() - 1; i >= 0; i--) {
                Fall fall = falls.get(i);
                ServerLevel level = server.m_129880_(fall.dimension());
                // A job whose dimension is not currently loaded is dropped rather than kept
                // waiting.
                if (level == null) {
                    falls.remove(i);
                    continue;
                }
                // With STONE_WAIT = 600, about the first 550 ticks pass with no visuals, then 50
                // ticks of streak, then the landing.
                long left = fall.due() - level.m_46467_();
                if (left > STONE_SEEN) continue;           // not yet visible
                if (left > 0) {
                    streak(level, fall, left);
                    continue;
                }
                arrive(server, level, fall);
                falls.remove(i);
            }
        }

        private static void digGalleries(MinecraftServer server) {
            if (delves.isEmpty()) return;
            for (int i = delves.size() - 1; i >= 0; i--) {
                Delve delve = delves.get(i);
                ServerLevel level = server.m_129880_(delve.dimension());
                // Finished jobs are removed here, on the next pass after their last step, rather
                // than straight after that step.
                if (level == null || delve.stage() >= DELVE_STAGES + DELVE_FALLS) {
                    delves.remove(i);
                    continue;
                }
                long now = level.m_46467_();
                if (now < delve.next()) continue;

                long next;
                // Stages 0 to 7 dig rings 20 ticks apart. Stage 8 comes 20 ticks after stage 7 and
                // drops the first roof ring. Stages 9 to 11 follow 3 ticks apart.
                if (delve.stage() < DELVE_STAGES) {
                    gallery(level, delve, delve.stage());
                    next = now + DELVE_BEAT;
                } else {
                    int pass = delve.stage() - DELVE_STAGES;
                    // Damage is dealt only once, on the first roof pass, even though the roof
                    // falls in four passes.
                    if (pass == 0) giveWay(level, delve, holder(server, level, delve.wright()));
                    drop(level, delve, pass);
                    next = now + DELVE_FALL_BEAT;
                }
                // The next step is timed from the tick that ran this one. A late step therefore
                // delays all later steps rather than being made up.
                delves.set(i, new Delve(delve.dimension(), delve.at(), delve.wright(),
                    delve.stage() + 1, next));
            }
        }

        private static void workEngines(MinecraftServer server) {
            if (engines.isEmpty()) return;
            for (int i = engines.size() - 1; i >= 0; i--) {
                Engine engine = engines.get(i);
                ServerLevel level = server.m_129880_(engine.dimension());
                // holder is looked up only when the level exists, because it needs the level to
                // check the caster's dimension.
                ServerPlayer holder = level == null ? null : holder(server, level, engine.wright());
                // The engine stops when its caster is gone or has strayed too far from it.
                boolean gone = level == null || holder == null
                    || holder.m_20182_().m_82557_(engine.face()) > RAM_HOLD * RAM_HOLD;
                // A spent engine is checked before its timer. It is therefore removed on the first
                // tick after its twelfth blow, without waiting 14 ticks.
                if (engine.struck() >= RAM_BLOWS || gone) {
                    engines.remove(i);
                    // Stopped early: take down its standing effect.
                    if (level != null && engine.struck() < RAM_BLOWS) {
                        // The standing effect is cleared only within RAM_REACH + 8 of the face.
                        Sfx.unstand(level, engine.face(), RAM, engineKey(engine), RAM_REACH + 8);
                    }
                    continue;
                }
                // level is non-null here, because a null level sets gone and the loop continues
                // above.
                long now = level.m_46467_();
                if (now < engine.next()) continue;
                beat(level, engine, holder);
                // The replacement keeps face, aim and wright unchanged, so engineKey gives the
                // same key throughout the engine's life.
                engines.set(i, new Engine(engine.dimension(), engine.face(), engine.aim(), engine.wright(),
                    engine.struck() + 1, now + RAM_BEAT));
            }
        }

        private static void cutRings(MinecraftServer server) {
            if (works.isEmpty()) return;
            for (int i = works.size() - 1; i >= 0; i--) {
                Work work = works.get(i);
                ServerLevel level = server.m_129880_(work.dimension());
                if (level == null || work.sector() >= WORK_SECTORS) {
                    works.remove(i);
                    continue;
                }
                long now = level.m_46467_();
                if (now < work.next()) continue;
                // One sector is cut per beat, 16 ticks apart, so a full ring takes 12 beats.
                cut(level, work, work.sector());
                works.set(i, new Work(work.dimension(), work.at(), work.wright(),
                    work.sector() + 1, now + WORK_BEAT));
            }
        }

        @SubscribeEvent
        public static void serverStopped(ServerStoppedEvent event) {
            // Jobs still pending when the server stops are discarded, not saved. This also stops
            // them carrying over into the next world loaded in the same process.
            falls.clear();
            delves.clear();
            engines.clear();
            works.clear();
        }
    }
}
