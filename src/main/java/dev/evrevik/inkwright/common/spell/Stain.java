package dev.evrevik.inkwright.common.spell;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * A drying stain — not one map decal but many, the way a really soaked patch actually looks.
 *
 * <p>{@linkplain #seedOf} seeds a splitmix64 roll from the spot, which picks each blob's place,
 * width and lifetime deterministically, and {@link Sfx#decal Sfx.decal} lays each blob: a heavy
 * body, a broken ring of marks around its edge, and a short drip along the nearest block seam.
 * Where the spot was already wet, a bright little bloom is laid instead.
 *
 * <p>{@linkplain #wetAt} reads the surface once at spillage; that read both shapes the stain and
 * sets how long it stays live at least: seven seconds on a dry patch, three on a wet one. The marks
 * are scheduled at once into a due-sorted array and {@linkplain #tick()} spends a bounded
 * {@linkplain #STAMPS_PER_TICK budget} each tick, shared across every live stain.
 */
public final class Stain {

    /** Bounded streaming budget, shared across every live stain in the world. */
    private static final int STAMPS_PER_TICK = 4;
    /** At most this many stains are live at once; further spills are dropped. */
    private static final int MAX_LIVE = 6;
    /** Two spillages closer than this (in blocks) are one spillage that got cast twice. */
    private static final double CROWD = 0.9;

    /** Least number of ticks a stain on a dry spot stays live. */
    private static final int WET_TICKS = 140;
    /** Least number of ticks a stain on an already wet spot stays live. */
    private static final int BLOOM_WET = 60;

    /** Smallest reach a stain is given, in blocks. */
    private static final double MIN_REACH = 0.5;
    /** Largest reach a stain is given, in blocks. */
    private static final double MAX_REACH = 3.0;

    private static final int SPREAD_TICKS = 20;

    /* ---- the heavy body ---- */
    private static final int[] BODY_BEAT = {0, 4, 9, 15};
    /**
     * Parallel to BODY_BEAT, one entry per beat. Seat (distance out) and width are fractions of
     * reach, and BODY_MARKS is how many blobs that beat lays.
     */
    private static final double[] BODY_SEAT = {0.0, 0.32, 0.5, 0.66};
    private static final double[] BODY_WIDE = {0.30, 0.52, 0.54, 0.52};
    private static final int[] BODY_MARKS = {1, 2, 2, 2};
    private static final int BODY_LIFE = 200;     // 10 s

    /* ---- the broken ring: the soaked edge, seldom round and seldom neat ---- */
    private static final int RIM_FROM = 26;
    /**
     * Rim marks fall due one after another: with eight marks the last is due at 26 + 7 × 4 = 54
     * ticks.
     */
    private static final int RIM_EVERY = 4;
    private static final double RIM_SEAT = 0.70;
    private static final double RIM_WIDE = 0.58;
    private static final int RIM_FEWEST = 5;
    private static final int RIM_MOST = 8;
    /**
     * Rim count is round(reach × 3.6), clamped to 5..8: reach 0.5 gives 2, raised to 5; reach 2.0
     * gives 7; reach 3.0 gives 11, cut to 8.
     */
    private static final double RIM_DENSITY = 3.6;
    private static final int RIM_LIFE = 380;     // the edge of the puddle dries last: 19 s

    /* ---- the drip along the nearest block seam ---- */
    private static final double SEAM_GRAB = 0.34;
    /**
     * The drip blobs fall due at ticks 12, 18 and 24.
     */
    private static final int WICK_FROM = 12;
    private static final int WICK_EVERY = 6;
    private static final double WICK_FAR = 1.74;
    /**
     * Distances along the seam as fractions of reach, nearest first. Parallel to WICK_WIDE.
     */
    private static final double[] WICK_ALONG = {1.06, 1.42, WICK_FAR};
    private static final double[] WICK_WIDE = {0.36, 0.30, 0.26};
    private static final double WICK_BACK = 0.92;
    private static final double WICK_BACK_WIDE = 0.30;
    private static final int WICK_LIFE = 320;     // 16 s

    /* ---- the wet answer: the bright little bloom a real puddle throws ---- */
    private static final double BLOOM_SPREAD = 1.9;
    private static final int BLOOM_TICKS = 9;
    /**
     * Parallel arrays, one entry per beat, as for the body. Seat and width are fractions of the
     * bloom's widened reach.
     */
    private static final int[] BLOOM_BEAT = {0, 2, 5, 9};
    private static final double[] BLOOM_SEAT = {0.0, 0.44, 0.76, 1.04};
    private static final double[] BLOOM_WIDE = {0.34, 0.30, 0.28, 0.24};
    private static final int[] BLOOM_MARKS = {1, 3, 3, 2};
    private static final int BLOOM_LIFE = 110;
    /** The bloom's bright cloud: thrown up over the centre at its opening. */
    private static final int BLOOM_CLOUD_LIFE = 70;
    /**
     * Fraction of reach the cloud is raised above the centre.
     */
    private static final double BLOOM_CLOUD_LIFT = 0.30;

    /** Every live stain. */
    private static final List<Stain> LIVE = new ArrayList<>();
    /** Streaming-budget ledger: how many marks this tick has already been spent on. */
    private static long tickStamp = Long.MIN_VALUE;
    /**
     * Resets to zero whenever the clock value in tickStamp changes.
     */
    private static int spent;

    /** One deterministic mark: where and how wide, and how long it lasts. */
    private record Stamp(int due, double x, double y, double z, float wide, int life, boolean cloud) {
    }

    private final ServerLevel level;
    private final Vec3 centre;
    private final double reach;
    private final int colorARGB;
    /** This spot already had water on it: the bloom is laid instead of body, rim and drip. */
    private final boolean bloomed;
    private final Stamp[] stamps;
    /** Least number of ticks this stain stays live: 140 dry, 60 where it already had water. */
    private final int wetFor;
    /**
     * Index of the next stamp to cast. It only moves forward, which works because stamps is sorted
     * by due.
     */
    private int next;
    private int age;

    /** Lays one spillage across the ground at {@code at} — several deterministic marks, sounded once. */
    public static void spill(ServerLevel level, Vec3 at, double reach, int colorARGB) {
        // Probes from half a block above the cast point, so a point just inside the ground still
        // finds its surface.
        BlockPos top = Groundwork.surfaceOf(level, BlockPos.m_274561_(at.f_82479_, at.f_82480_ + 0.5, at.f_82481_));
        if (top == null) {
            return;
        }
        // The stain sits on top of the surface block. x and z are kept from the cast point.
        Vec3 centre = new Vec3(at.f_82479_, top.m_123342_() + 1.0, at.f_82481_);
        for (Stain live : LIVE) {
            // Squared distances are compared, so CROWD is squared too. Spills in other levels
            // never crowd each other.
            if (live.level == level && live.centre.m_82557_(centre) < CROWD * CROWD) {
                return; // a storm re-casting the same patch changes nothing
            }
        }
        // This cap is checked after the crowd test, so a repeat cast onto a full world is dropped
        // either way.
        if (LIVE.size() >= MAX_LIVE) {
            return;
        }
        LIVE.add(new Stain(level, centre, top, Math.min(MAX_REACH, Math.max(MIN_REACH, reach)), colorARGB));
    }

    private Stain(ServerLevel level, Vec3 centre, BlockPos top, double reach, int colorARGB) {
        this.level = level;
        this.centre = centre;
        this.reach = reach;
        this.colorARGB = colorARGB;
        // Wetness is read once here; water that arrives later does not change the stain.
        this.bloomed = wetAt(level, top);
        this.wetFor = bloomed ? BLOOM_WET : WET_TICKS;

        // One roll stream feeds body, rim and wick in that order. Reordering the calls or adding
        // rolls changes every stain laid at a given spot.
        Dice dice = new Dice(seedOf(centre));
        List<Stamp> out = new ArrayList<>();
        if (bloomed) {
            bloom(level, out, centre, reach * BLOOM_SPREAD, dice);
        } else {
            body(level, out, centre, reach, dice);
            rim(level, out, centre, reach, dice);
            wick(level, out, centre, reach, dice);
        }
        // Ticking relies on ascending due. List.sort is stable, so stamps with equal due keep
        // their lay order.
        out.sort((a, b) -> Integer.compare(a.due(), b.due()));
        this.stamps = out.toArray(new Stamp[0]);
    }

    /** The heavy body around the centre, turned by a seeded angle. */
    private static void body(ServerLevel level, List<Stamp> out, Vec3 centre, double reach, Dice dice) {
        double turn = dice.upTo(Math.PI * 2);
        for (int beat = 0; beat < BODY_BEAT.length; beat++) {
            for (int i = 0; i < BODY_MARKS[beat]; i++) {
                // i × π puts a beat's two marks on opposite sides, and beat × 2.1 turns each beat
                // away from the last.
                double angle = turn + beat * 2.1 + i * Math.PI + dice.between(-0.3, 0.3);
                double seat = BODY_SEAT[beat] * reach * dice.between(0.92, 1.08);
                double wide = BODY_WIDE[beat] * reach * dice.between(0.94, 1.08);
                lay(level, out, centre, BODY_BEAT[beat], angle, seat, wide, BODY_LIFE);
            }
        }
    }

    /**
     * The broken ring at the soaked edge — marks set a little off their even spacing, each one's
     * own width varied, so it does not read as a ring of identical coins.
     */
    private static void rim(ServerLevel level, List<Stamp> out, Vec3 centre, double reach, Dice dice) {
        int count = Math.max(RIM_FEWEST, Math.min(RIM_MOST, (int) Math.round(reach * RIM_DENSITY)));
        double turn = dice.upTo(Math.PI * 2);
        double step = Math.PI * 2 / count;
        for (int i = 0; i < count; i++) {
            // Jitter is at most 22% of a step each way, so neighbours shift by at most 0.44 of a
            // step and never swap order.
            double angle = turn + i * step + dice.between(-step * 0.22, step * 0.22);
            double seat = RIM_SEAT * reach * dice.between(0.94, 1.06);
            double wide = RIM_WIDE * reach * dice.between(0.88, 1.10);
            lay(level, out, centre, RIM_FROM + i * RIM_EVERY, angle, seat, wide, RIM_LIFE);
        }
    }

    /**
     * The drip: a few blobs run along the nearest block seam in one direction, and one is cast
     * back the other way. Nothing is stamped when the centre sits far from any seam.
     */
    private static void wick(ServerLevel level, List<Stamp> out, Vec3 centre, double reach, Dice dice) {
        // Fractional position inside the block, for example x = 10.2 gives offX 0.2 and toX 0.2.
        double offX = centre.f_82479_ - Math.floor(centre.f_82479_);
        double offZ = centre.f_82481_ - Math.floor(centre.f_82481_);
        double toX = Math.min(offX, 1.0 - offX);
        double toZ = Math.min(offZ, 1.0 - offZ);
        // The seam is on whichever axis has the nearer block edge. A tie goes to the x axis.
        boolean acrossX = toX <= toZ;
        if (Math.min(toX, toZ) > SEAM_GRAB) {
            return; // mid-block: nothing to drip to, the ring tells the shape
        }
        // Snaps onto the seam line on the chosen axis. The drip then runs along the seam, on the
        // other axis.
        double seamX = acrossX ? Math.round(centre.f_82479_) : centre.f_82479_;
        double seamZ = acrossX ? centre.f_82481_ : Math.round(centre.f_82481_);
        double runX = acrossX ? 0.0 : 1.0;
        double runZ = acrossX ? 1.0 : 0.0;
        // Exactly one roll picks the direction, whatever it comes out as.
        double way = dice.next() < 0.5 ? 1.0 : -1.0;
        for (int i = 0; i < WICK_ALONG.length; i++) {
            double along = WICK_ALONG[i] * reach * dice.between(0.93, 1.07) * way;
            double wide = WICK_WIDE[i] * reach * dice.between(0.90, 1.12);
            stampAt(level, out, seamX + runX * along, seamZ + runZ * along, centre.f_82480_,
                    WICK_FROM + i * WICK_EVERY, wide, WICK_LIFE);
        }
        // The back blob goes opposite to the run, at a fixed due of 15 and a width without jitter.
        double back = WICK_BACK * reach * dice.between(0.85, 1.05) * -way;
        stampAt(level, out, seamX + runX * back, seamZ + runZ * back, centre.f_82480_,
                15, WICK_BACK_WIDE * reach, WICK_LIFE);
    }

    /** The wet answer: quick rings off the centre, then the bright cloud over it. */
    private static void bloom(ServerLevel level, List<Stamp> out, Vec3 centre, double reach, Dice dice) {
        double turn = dice.upTo(Math.PI * 2);
        for (int beat = 0; beat < BLOOM_BEAT.length; beat++) {
            int marks = BLOOM_MARKS[beat];
            double step = Math.PI * 2 / Math.max(1, marks);
            for (int i = 0; i < marks; i++) {
                double angle = turn + beat * 1.1 + i * step + dice.between(-0.24, 0.24);
                double seat = BLOOM_SEAT[beat] * reach * dice.between(0.94, 1.06);
                double wide = BLOOM_WIDE[beat] * reach * dice.between(0.92, 1.08);
                lay(level, out, centre, BLOOM_BEAT[beat], angle, seat, wide, BLOOM_LIFE);
            }
        }
        // The cloud is due at tick 1, just after the beat-0 marks at tick 0. Its width is the full
        // widened reach.
        out.add(new Stamp(1, centre.f_82479_, centre.f_82480_ + reach * BLOOM_CLOUD_LIFT, centre.f_82481_,
                (float) reach, BLOOM_CLOUD_LIFE, true));
    }

    /** One seeded blob, placed on the terrain: {@code angle}/{@code seat} off {@code centre}. */
    private static void lay(ServerLevel level, List<Stamp> out, Vec3 centre, int due,
            double angle, double seat, double wide, int life) {
        stampAt(level, out, centre.f_82479_ + Math.cos(angle) * seat, centre.f_82481_ + Math.sin(angle) * seat,
                centre.f_82480_, due, wide, life);
    }

    /** Resolves the surface under one mark's column and queues it (dropped where no surface is found). */
    private static void stampAt(ServerLevel level, List<Stamp> out,
            double x, double z, double baseY, int due, double wide, int life) {
        // Marks with no width are dropped.
        if (wide <= 0.0) {
            return;
        }
        BlockPos top = Groundwork.surfaceOf(level, BlockPos.m_274561_(x, baseY, z));
        if (top == null) {
            return;
        }
        // Each mark takes the height of its own column's surface, so the stain follows the
        // terrain. A negative due is cast at once.
        out.add(new Stamp(Math.max(0, due), x, top.m_123342_() + 1.0, z, (float) wide, life, false));
    }

    /** Whether water touches this spot: on it, one above, or one block out on any side — or rain falls on it. */
    private static boolean wetAt(ServerLevel level, BlockPos top) {
        // Water in the surface block itself or in the block above it.
        if (level.m_6425_(top).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(top.m_7494_()).m_205070_(FluidTags.f_13131_)) {
            return true;
        }
        return level.m_6425_(top.m_7918_(1, 0, 0)).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(top.m_7918_(-1, 0, 0)).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(top.m_7918_(0, 0, 1)).m_205070_(FluidTags.f_13131_)
                || level.m_6425_(top.m_7918_(0, 0, -1)).m_205070_(FluidTags.f_13131_)
                || level.m_46758_(top.m_7494_());
    }

    /** Casts due marks within this tick's shared budget; returns whether the stain is still live. */
    private boolean tick() {
        // The splash plays on the first tick whether or not any budget is left.
        if (age == 0) {
            splash();
        }
        // claim is tested last, so budget is spent only on a mark that is due. A mark the budget
        // turns away waits for a later tick, so due is an earliest time, not an exact one.
        while (next < stamps.length && stamps[next].due() <= age && Stain.claim(level)) {
            emit(stamps[next]);
            next++;
        }
        age++;
        // Live until every mark is cast and at least wetFor ticks have passed. A budget-starved
        // stain therefore lives longer than that.
        return next < stamps.length || age < wetFor;
    }

    private void emit(Stamp stamp) {
        Vec3 at = new Vec3(stamp.x(), stamp.y(), stamp.z());
        if (stamp.cloud()) {
            Sfx.haze(level, at, stamp.wide(), colorARGB, stamp.life());
        } else {
            Sfx.decal(level, at, Sfx.UP, stamp.wide(), Ground.INK, colorARGB, stamp.life());
        }
    }

    /** Plays the splash effect of the element nearest this colour, once. */
    private void splash() {
        float stature = (float) Math.max(0.3, reach);
        Sfx.vfx(level, "stain_splash_" + Effek.nearestElement(colorARGB), centre.m_82520_(0, 0.02, 0), Sfx.UP, stature);
    }

    /**
     * Takes one mark from this tick's shared streaming budget, so overlapping stains together never
     * lay more than {@link #STAMPS_PER_TICK} marks a tick.
     */
    private static boolean claim(ServerLevel level) {
        // The ledger is keyed by the clock value alone, not by level.
        long now = level.m_46467_();
        if (now != tickStamp) {
            tickStamp = now;
            spent = 0;
        }
        if (spent >= STAMPS_PER_TICK) {
            return false;
        }
        spent++;
        return true;
    }

    /**
     * Folds a spot's coordinates into a splitmix64 start, so the same spot always rolls the same
     * stain.
     */
    private static long seedOf(Vec3 at) {
        // x and z contribute their full bit patterns, y only its whole block. Moving a hair in x
        // or z gives a new stain; moving within one block of height does not.
        return Double.doubleToLongBits(at.f_82479_) * -7046029254386353131L
                ^ Double.doubleToLongBits(at.f_82481_) * -4417276706812531889L
                ^ (long) Math.floor(at.f_82480_) * 1609587929392839161L;
    }

    /** splitmix64, read as unit doubles. */
    private static final class Dice {
        private long state;

        private Dice(long seed) {
            this.state = seed;
        }

        private double next() {
            long z = (state += -7046029254386353131L);
            z = (z ^ (z >>> 30)) * -4658895280553007687L;
            z = (z ^ (z >>> 27)) * -7723592293110705685L;
            z = z ^ (z >>> 31);
            // The top 53 bits times 2^-53 give a double in [0, 1).
            return (z >>> 11) * 1.1102230246251565e-16;
        }

        private double upTo(double bound) {
            return next() * bound;
        }

        private double between(double low, double high) {
            return low + next() * (high - low);
        }
    }

    /** Forge bridge: ticks every live stain once per server tick and drops those that are done. */
    @Mod.EventBusSubscriber(modid = "inkwright")
    public static final class Drying {

        private Drying() {
        }

        @SubscribeEvent
        public static void onServerTick(TickEvent.ServerTickEvent event) {
            if (event.phase != TickEvent.Phase.END || LIVE.isEmpty()) {
                return;
            }
            // Walks backwards so removing entry i does not skip the next one.
            for (int i = LIVE.size() - 1; i >= 0; i--) {
                if (!LIVE.get(i).tick()) {
                    LIVE.remove(i);
                }
            }
        }

        @SubscribeEvent
        public static void onServerStopped(ServerStoppedEvent event) {
            // The list is static, so it is cleared to drop stains that still point at the stopped
            // server's levels.
            LIVE.clear();
        }
    }
}
