package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.spell.Sfx;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The storm leader's planner: drives the attack states and the helpers they share.
 */
public final class StormherdBrain {
    private final StormherdEntity dragon;
    /**
     * Rod table shared by every attack, so a rod spent by one is no longer cool for the others.
     */
    private final StormRules.Rods rods = new StormRules.Rods();

    /**
     * Ticks spent in the current state; sweep timeouts and leader spacing count against it.
     */
    private int stateTicks;

    /** The players in the fight. */
    private final List<Player> fighters = new ArrayList<>();
    /** The fight clock, in ticks; scheduled hits are timed against it. */
    private int fightTicks;

    private int roundLeft;

    @Nullable
    private LivingEntity target;

    /** Who the current fork has already struck. */
    private final Set<UUID> struck = new HashSet<>();

    /** The current sweep line. */
    private Vec3 lineFrom = Vec3.f_82478_;
    private Vec3 lineTo = Vec3.f_82478_;

    private int lastLeader;

    /** This dive's landing. */
    private Vec3 diveLand = Vec3.f_82478_;

    /** Where this dive's glide starts. */
    private Vec3 diveStart = Vec3.f_82478_;

    /** The point the dive aims at, just past its landing. */
    private Vec3 mark = Vec3.f_82478_;

    /** Ids of the entities this brain has put an elmo effect on. */
    private final Set<Integer> elmoRiding = new HashSet<>();

    /** The entities currently linked into the fork's chain. */
    private final List<LivingEntity> linked = new ArrayList<>();

    /** The last body the fork struck. */
    @Nullable
    private Entity forkLast;

    /**
     * Where the fork last struck; the next hop is measured and drawn from here.
     */
    private Vec3 forkLastTop = Vec3.f_82478_;

    /** The fork has stopped hopping. */
    private boolean forkEnded;

    /** Hits whose effects are already shown, waiting for the fight-tick they land on. */
    private final List<Scheduled> scheduled = new ArrayList<>();

    /**
     * When set, a sweep neither gives up on time nor checks that it fits.
     */
    private boolean wasForced;

    /** The move to take from the next hover, if one is set. */
    @Nullable
    private StormherdEntity.Move nextHover;

    /**
     * at is a fightTicks value; the hit lands on that tick.
     */
    private record Scheduled(int at, Vec3 aim, Vec3 from, boolean sky, float damage, boolean rods) {}

    // ----- Bolt ----------------------------------------------------------------

    private void tickBolt(ServerLevel level, StormArena arena) {
        int t = clip();
        LivingEntity on = liveTarget();
        if (on != null && t <= StormherdTimes.tick(1.55)) {
            turnToward(on.m_20182_(), 4.0F);
        }
        int leader = StormherdTimes.tick(0.35);
        int contact = StormherdTimes.tick(1.55);
        if (on != null && t >= leader && t < contact) {
            if (t == leader) {
                elmo(level, on);
                say(level, SoundEvents.f_11737_, 2.0F, 1.6F, pose().get(StormherdPose.Point.MOUTH));
            }
            // Sparks at the cool rods near the target, as the tell.
            if ((t - leader) % 6 == 0) {
                // Every 6 ticks from the leader tick; the crackle below runs every 3.
                elmoRods(level, arena, on.m_20182_());
            }
            if ((t - leader) % 3 == 0) {
                say(level, SoundEvents.f_144212_, 0.8F, 2.0F, on.m_20182_());
            }
        }
        if (t == contact) {
            // The tell is removed before the bolt fires.
            killElmo(level);
            // With no live target the bolt goes to the dragon's current aim.
            Vec3 aim = on != null ? on.m_20182_() : dragon.aim();
            StormherdPose.Points pose = pose();
            Vec3 mouth = pose.get(StormherdPose.Point.MOUTH);
            StormRules.Receiver r = StormRules.conductor(level, arena, rods, aim, true);
            Vec3 top = r == null ? groundUnder(level, aim, arena) : r.top();
            dragon.setAim(top);
            dragonsBolt(level, arena, mouth, r, top, 13.0F, true, "storm_bolt");
            say(level, SoundEvents.f_12521_, 4.0F, 1.0F, mouth);
        }
        if (t >= 52) {
            afterAirMove(level, arena);
        }
    }

    /**
     * The storm's bolt, start to finish: one beam to a tip, stopped by anything in the way. A rod at
     * the tip is spent; a body there is hit. Returns {@code false} if a wall took it.
     */
    private boolean dragonsBolt(ServerLevel level, StormArena arena, Vec3 from, @Nullable StormRules.Receiver r, Vec3 top,
                                float damage, boolean charged, String fx) {
        // A wall is checked first: a blocked bolt is drawn only to the wall and neither spends a
        // rod nor hits.
        Vec3 wall = StormRules.blocked(level, dragon, from, top);
        if (wall != null) {
            Sfx.vfxSegmentY(level, fx, from, wall);
            // The blocked effect points back toward the source.
            Sfx.vfx(level, "storm_bolt_blocked", wall, from.m_82546_(wall).m_82541_(), 1.0F);
            say(level, SoundEvents.f_11983_, 2.0F, 0.6F, wall);
            say(level, SoundEvents.f_12089_, 2.0F, 1.4F, wall);
            return false;
        }
        Sfx.vfxSegmentY(level, fx, from, top);
        Sfx.vfx(level, "storm_bolt_hit", top, Sfx.UP, 1.0F);
        say(level, SoundEvents.f_12089_, 3.0F, 1.0F, top);
        // A rod at the tip takes the bolt ahead of any body.
        if (r != null && r.isRod()) {
            spendRod(level, arena, r.rod());
        } else if (r != null && r.body() != null) {
            hit(level, r.body(), StormherdDamage.bolt(level, dragon, from), damage, charged, null, 0.0);
        }
        return true;
    }

    /** A rod is spent: marked in the rod table, with its effect and sound. */
    private void spendRod(ServerLevel level, StormArena arena, BlockPos rod) {
        rods.spend(rod, level.m_46467_(), StormRules.offFooting(arena, rods, rod));
        Sfx.vfx(level, "storm_rod_spent", StormRules.tip(rod), Sfx.UP, 1.0F);
        say(level, SoundEvents.f_11738_, 2.0F, 1.6F, StormRules.tip(rod));
    }

    /**
     * The top of the first solid block under a point, searching down 24 blocks from just above it (or
     * above the arena floor); the arena floor if none is found.
     */
    private Vec3 groundUnder(ServerLevel level, Vec3 p, StormArena arena) {
        // Starts 2 blocks above the higher of the point and the floor. For a point at y 64.3 over
        // floor 60, blocks 66 down to 43 are checked, and a solid block at 63 gives y 64.
        BlockPos.MutableBlockPos at = BlockPos.m_274561_(p.f_82479_, Math.max(p.f_82480_, arena.floor) + 2.0,
                p.f_82481_).m_122032_();
        for (int i = 0; i < 24; i++) {
            if (!level.m_8055_(at).m_60812_(level, at).m_83281_()) {
                return new Vec3(p.f_82479_, at.m_123342_() + 1.0, p.f_82481_);
            }
            at.m_122184_(0, -1, 0);
        }
        return new Vec3(p.f_82479_, arena.floor, p.f_82481_);
    }

    // ----- Elmo's Fire ----------------------------------------------------------

    private void elmo(ServerLevel level, LivingEntity on) {
        // Keyed by entity id so killElmo can find it later; an entity already carrying the effect
        // gets no second one.
        if (elmoRiding.add(on.m_19879_())) {
            Sfx.vfxRide(level, on, "storm_elmo", Vec3.f_82478_, on.m_20154_(),
                    on.m_20206_() / 1.8F, Sfx.handleFor(on, "storm_elmo"));
        }
    }

    /** Sparks at every cool rod near the point — the tell. */
    private void elmoRods(ServerLevel level, StormArena arena, Vec3 near) {
        for (BlockPos rod : StormRules.coolRods(level, arena, rods, near, 3.0)) {
            Sfx.vfx(level, "storm_elmo_rod", StormRules.tip(rod), Sfx.UP, 1.0F);
        }
    }

    /** Removes every elmo effect this brain put up. */
    private void killElmo(ServerLevel level) {
        for (int id : elmoRiding) {
            Entity e = level.m_6815_(id);
            // Entities no longer in the level are skipped, yet their ids are still cleared.
            if (e != null) {
                Sfx.vfxKill(level, e.m_20182_(), "storm_elmo", Sfx.handleFor(e, "storm_elmo"));
            }
        }
        elmoRiding.clear();
    }

    // ----- Thunder fork ------------------------------------------------------------

    private void tickFork(ServerLevel level, StormArena arena) {
        int t = clip();
        LivingEntity on = liveTarget();
        if (on != null && t <= StormherdTimes.tick(0.95)) {
            turnToward(on.m_20182_(), 4.0F);
        }
        int from = StormherdTimes.tick(0.3);
        int contact = StormherdTimes.tick(1.0);
        if (on != null && t >= from && t < contact) {
            relink(level, on);
        }
        if (t == contact) {
            // Both are reset at contact, so state from the last fork never carries over.
            forkEnded = false;
            // One forking — one round, so a player may be hit once by it.
            struck.clear();
            StormherdPose.Points pose = pose();
            Vec3 mouth = pose.get(StormherdPose.Point.MOUTH);
            say(level, SoundEvents.f_12521_, 4.0F, 1.2F, mouth);
            Vec3 aim = on != null ? on.m_20182_() : dragon.aim();
            StormRules.Receiver r = StormRules.conductor(level, arena, rods, aim, true);
            Vec3 top = r == null ? groundUnder(level, aim, arena) : r.top();
            boolean reached = dragonsBolt(level, arena, mouth, r, top, 12.0F, false, "storm_bolt");
            // The first body is unlinked rather than added to struck; relink stops at contact, so
            // it cannot rejoin and be hopped to.
            if (reached && r != null && !r.isRod()) {
                forkLast = r.body();
                forkLastTop = top;
                unlink(level, r.body());
            } else {
                forkEnded = true;
            }
            // A fork that did not reach a body releases everyone it linked.
            for (LivingEntity l : List.copyOf(linked)) {
                if (forkEnded) {
                    unlink(level, l);
                }
            }
        }
        // The hops follow every other tick.
        if (t > contact && !forkEnded && (t - contact) % 2 == 0) {
            hop(level, arena);
        }
        // Every link effect is removed before leaving the state.
        if (t >= 48) {
            for (LivingEntity l : List.copyOf(linked)) {
                unlink(level, l);
            }
            afterAirMove(level, arena);
        }
    }

    private void relink(ServerLevel level, LivingEntity on) {
        List<LivingEntity> now = new ArrayList<>();
        now.add(on);
        // Reach chains: any strikeable player within 7 blocks of someone already linked joins.
        for (int i = 0; i < now.size(); i++) {
            LivingEntity l = now.get(i);
            // The inflated box is a coarse filter; the exact 7-block distance is checked below.
            for (Player p : level.m_6443_(Player.class, l.m_20191_().m_82400_(7.0), StormRules::strikeable)) {
                if (!now.contains(p) && p.m_20270_(l) <= 7.0) {
                    now.add(p);
                }
            }
        }
        for (LivingEntity l : List.copyOf(linked)) {
            if (!now.contains(l)) {
                unlink(level, l);
            }
        }
        for (LivingEntity l : now) {
            if (!linked.contains(l)) {
                linked.add(l);
                Sfx.vfxRide(level, l, "storm_link", Vec3.f_82478_, l.m_20154_(), l.m_20206_() / 1.8F,
                        Sfx.handleFor(l, "storm_link"));
            }
        }
    }

    private void unlink(ServerLevel level, LivingEntity l) {
        if (linked.remove(l)) {
            Sfx.vfxKill(level, l.m_20182_(), "storm_link", Sfx.handleFor(l, "storm_link"));
        }
    }

    /**
     * Jumps the fork to the nearest unstruck linked body in reach and line, for 9 damage — or to a cool
     * rod near it, which ends the fork.
     */
    private void hop(ServerLevel level, StormArena arena) {
        LivingEntity next = null;
        // Starting at 7 makes 7 blocks the hop's reach. With <=, a later body at an equal distance
        // replaces an earlier one.
        double near = 7.0;
        for (LivingEntity l : linked) {
            if (struck.contains(l.m_20148_()) || !l.m_6084_()) {
                continue;
            }
            // Horizontal distance from the last strike point; the line test below runs top to top.
            double d = Math.hypot(l.m_20185_() - forkLastTop.f_82479_, l.m_20189_() - forkLastTop.f_82481_);
            Vec3 lt = new Vec3(l.m_20185_(), l.m_20191_().f_82292_, l.m_20189_());
            if (d <= near && StormRules.blocked(level, dragon, forkLastTop, lt) == null) {
                near = d;
                next = l;
            }
        }
        if (next == null) {
            forkEnded = true;
            return;
        }
        List<BlockPos> rodsNear = StormRules.coolRods(level, arena, rods, next.m_20182_(), 3.0);
        Vec3 from = forkLastTop;
        say(level, SoundEvents.f_12521_, 4.0F, 1.2F, from);
        say(level, SoundEvents.f_12089_, 2.0F, 1.4F, next.m_20182_());
        // A cool rod near the next body takes the hop instead, and the fork ends there.
        if (!rodsNear.isEmpty()) {
            BlockPos rod = rodsNear.get(0);
            Sfx.vfxSegmentY(level, "storm_fork_hop", from, StormRules.tip(rod));
            Sfx.vfx(level, "storm_bolt_hit", StormRules.tip(rod), Sfx.UP, 1.0F);
            spendRod(level, arena, rod);
            unlink(level, next);
            forkEnded = true;
            return;
        }
        Vec3 top = new Vec3(next.m_20185_(), next.m_20191_().f_82292_, next.m_20189_());
        Sfx.vfxSegmentY(level, "storm_fork_hop", from, top);
        Sfx.vfx(level, "storm_bolt_hit", top, Sfx.UP, 1.0F);
        hit(level, next, StormherdDamage.bolt(level, dragon, from), 9.0F, false, null, 0.0);
        struck.add(next.m_20148_());
        unlink(level, next);
        forkLast = next;
        forkLastTop = top;
    }

    // ----- Stormwind -----------------------------------------------------------------

    private void tickWind(ServerLevel level, StormArena arena) {
        int t = clip();
        LivingEntity on = liveTarget();
        if (on != null && t <= StormherdTimes.tick(0.35)) {
            turnToward(on.m_20182_(), 4.0F);
        }
        if (t == 1) {
            say(level, SoundEvents.f_11890_, 4.0F, 0.5F, dragon.m_20182_());
        }
        for (double s : StormherdTimes.WIND_STROKES) {
            if (t == StormherdTimes.tick(s)) {
                say(level, SoundEvents.f_11893_, 8.0F, 0.35F, dragon.m_20182_());
                say(level, SoundEvents.f_12230_, 4.0F, 0.5F, dragon.m_20182_());
            }
        }
        if (t >= 64) {
            afterAirMove(level, arena);
        }
    }

    // ----- Sweep -------------------------------------------------------------------

    private void startSweep(ServerLevel level, StormArena arena) {
        LivingEntity on = target;
        Vec3 through = on != null ? on.m_20182_() : arena.middle;
        float heading = dragon.facing();
        // The minimum line length shrinks with the scale.
        double s = scale();
        for (int tries = 0; tries < 8; tries++) {
            Vec3[] line = sweepLine(arena, through, heading);
            // Needed length is 24 times min(1, 2 × scale): scale 0.25 needs 12 blocks, scale 0.5
            // or more needs 24.
            if (line != null && line[0].m_82554_(line[1]) >= 24.0 * Math.min(1.0, s * 2.0)) {
                lineFrom = line[0];
                lineTo = line[1];
                dragon.setAim(lineFrom);
                dragon.setAimTo(lineTo);
                enter(StormherdEntity.State.SWEEP_IN);
                return;
            }
            // Eight tries 35 degrees apart cover 280 degrees, not a full turn; if none fits, the
            // next hover fires a bolt instead.
            heading += 35.0F;
        }
        nextHover = StormherdEntity.Move.BOLT;
        enter(StormherdEntity.State.HOVER);
    }

    /**
     * The longest in-bounds run of a heading's line through a point, preferring runs that contain the
     * point. Null if no run is at least a block long.
     */
    @Nullable
    Vec3[] sweepLine(StormArena arena, Vec3 through, float heading) {
        double u0 = arena.boundsU0 + 17.0;
        double u1 = arena.boundsU1 - 10.0;
        double vMax = arena.boundsV - 15.0;
        // If the inner margins leave no room, the full bounds are used.
        if (u1 <= u0 || vMax <= 0.0) {
            u0 = arena.boundsU0;
            u1 = arena.boundsU1;
            vMax = arena.boundsV;
        }
        Vec3 f = StormherdMoves.forward(heading);
        double best0 = 0.0;
        double best1 = 0.0;
        // Whether the best run so far contains the point.
        boolean holds = false;
        double run0 = Double.NaN;
        // One step past the end, so a run reaching the last in-bounds step is still closed.
        for (double t = -90.0; t <= 91.0; t += 1.0) {
            Vec3 p = through.m_82549_(f.m_82490_(t));
            double[] uv = arena.uv(p);
            boolean in = t <= 90.0 && uv[0] >= u0 && uv[0] <= u1 && Math.abs(uv[1]) <= vMax
                    && arena.clearOfHorn(new Vec3(p.f_82479_, arena.floor, p.f_82481_), 14.0 - arena.hornKeep);
            if (in && Double.isNaN(run0)) {
                run0 = t;
            }
            if (!in && !Double.isNaN(run0)) {
                double end = t - 1.0;
                // Runs are inclusive, so a single in-bounds step has length 0 and, alone, makes
                // the result null.
                boolean has = run0 <= 0.0 && end >= 0.0;
                // A run that holds the point beats any run that does not; between runs of the same
                // kind the longer wins, and on equal length the earlier one stays.
                if (has && !holds || has == holds && end - run0 > best1 - best0) {
                    best0 = run0;
                    best1 = end;
                    holds = has;
                }
                run0 = Double.NaN;
            }
        }
        if (best1 - best0 < 1.0) {
            return null;
        }
        Vec3 from = through.m_82549_(f.m_82490_(best0));
        Vec3 to = through.m_82549_(f.m_82490_(best1));
        return new Vec3[]{
                new Vec3(from.f_82479_, arena.floor, from.f_82481_),
                new Vec3(to.f_82479_, arena.floor, to.f_82481_)
        };
    }

    private void tickSweepIn(ServerLevel level, StormArena arena) {
        // Fly to the start of the line, turning to face along it when close.
        Vec3 start = new Vec3(lineFrom.f_82479_, height(arena, 5.0), lineFrom.f_82481_);
        Vec3 p = dragon.m_20182_();
        double away = Math.hypot(start.f_82479_ - p.f_82479_, start.f_82481_ - p.f_82481_);
        boolean there = flyToward(start, 1.1, true);
        if (away < 6.0) {
            dragon.setFacing(turn(dragon.facing(), StormherdMoves.yawToward(lineFrom, lineTo), 8.0F));
        }
        // Out of time: drop the sweep, unless forced, in which case jump to the start.
        if (!there && stateTicks >= 60) {
            if (!wasForced) {
                afterAirMove(level, arena);
                return;
            }
            place(start);
            there = true;
        }
        if (there) {
            float lineYaw = StormherdMoves.yawToward(lineFrom, lineTo);
            // The fit check is skipped when forced.
            if (!wasForced && !fits(level, "Sweep", 0, 0, start, lineYaw)) {
                afterAirMove(level, arena);
                return;
            }
            place(guarded(level, arena, dragon.m_20182_(), start, dragon.facing()));
            dragon.setFacing(lineYaw);
            pay(35.0F);
            lastLeader = 0;
            enter(StormherdEntity.State.SWEEP);
        }
    }

    private void tickSweep(ServerLevel level, StormArena arena) {
        Vec3 end = new Vec3(lineTo.f_82479_, height(arena, 5.0), lineTo.f_82481_);
        Vec3 p = dragon.m_20182_();
        dragon.setFacing(StormherdMoves.yawToward(lineFrom, lineTo));
        double d = Math.hypot(end.f_82479_ - p.f_82479_, end.f_82481_ - p.f_82481_);
        // Only the horizontal distance decides when the sweep is done.
        boolean done = d <= 0.8;
        Vec3 dir = new Vec3(end.f_82479_ - p.f_82479_, 0.0, end.f_82481_ - p.f_82481_);
        // Moves 0.8 blocks a tick horizontally; the height below drops at most 0.35 a tick and
        // never below the sweep height.
        Vec3 next = done ? end : p.m_82549_(dir.m_82541_().m_82490_(0.8));
        Vec3 at = guarded(level, arena, p, new Vec3(next.f_82479_,
                        Math.max(end.f_82480_, p.f_82480_ - 0.35), next.f_82481_),
                dragon.facing());
        place(at);
        // Only when the guard left x and z unchanged, and only after the first 10 ticks of the
        // phase.
        if (!done && !wasForced && at.f_82479_ == p.f_82479_ && at.f_82481_ == p.f_82481_ && stateTicks > 10) {
            done = true; // walled in — finish the phase rather than grind the clock against the air
        }
        // Every 5 ticks, hang a leader from the belly to the ground and schedule its strike.
        int t = stateTicks;
        // No leader is hung on the tick the sweep finishes.
        if (!done && t % 5 == 0) {
            Vec3 belly = pose().get(StormherdPose.Point.BELLY);
            Vec3 foot = groundUnder(level, new Vec3(belly.f_82479_, belly.f_82480_, belly.f_82481_), arena);
            Sfx.vfxSegmentY(level, "storm_leader_hang", foot, belly);
            say(level, SoundEvents.f_144212_, 1.5F, 1.6F, foot);
            // Lands 20 fight-ticks later with 12 damage, aimed at the foot and drawn from the
            // belly.
            scheduled.add(new Scheduled(fightTicks + 20, foot, belly, false, 12.0F, true));
        }
        if (done) {
            afterAirMove(level, arena);
        }
    }

    // ----- Dive --------------------------------------------------------------------

    /**
     * Plunge at a crowd. Returns {@code false} if no landing fits; with {@code forcedDive} the nearest
     * clear point is used instead and the dive always starts.
     */
    private boolean startDive(ServerLevel level, StormArena arena, boolean forcedDive) {
        Vec3 want = diveMark(level, arena);
        Vec3 p = dragon.m_20182_();
        Vec3 to = new Vec3(want.f_82479_ - p.f_82479_, 0.0, want.f_82481_ - p.f_82481_);
        double d = to.m_82553_();
        // The glide starts at most 12 blocks toward the mark, at the current height: a mark 30
        // blocks off puts the start 12 blocks along.
        Vec3 start = d > 1e-6 ? p.m_82549_(to.m_82490_(Math.min(d, 12.0) / d)) : p;
        Vec3 heading = new Vec3(want.f_82479_ - start.f_82479_, 0.0, want.f_82481_ - start.f_82481_);
        heading = heading.m_82556_() < 1e-6 ? StormherdMoves.forward(dragon.facing()) : heading.m_82541_();
        // Land just short of the mark, then search for ground the dive fits on.
        double back = 3.3 * scale();
        Vec3 land0 = new Vec3(want.f_82479_ - heading.f_82479_ * back, arena.floor,
                want.f_82481_ - heading.f_82481_ * back);
        Vec3 land = nearestThat(level, arena, land0, 12,
                q -> diveFits(level, start, q, StormherdMoves.yawToward(start, q)));
        // Unforced, nothing has changed yet, so the caller can fall back cleanly.
        if (land == null) {
            if (!forcedDive) {
                return false;
            }
            land = nearestClear(level, arena, land0);
        }
        Vec3 h = new Vec3(land.f_82479_ - start.f_82479_, 0.0, land.f_82481_ - start.f_82481_);
        h = h.m_82556_() < 1e-6 ? heading : h.m_82541_();
        diveLand = new Vec3(land.f_82479_, arena.floor, land.f_82481_);
        diveStart = start;
        // The mark is rebuilt past the chosen landing, along the real glide line, so the aim is
        // just beyond wherever the dive lands; at scale 1 that is 3.3 blocks.
        mark = new Vec3(land.f_82479_ + h.f_82479_ * back, arena.floor, land.f_82481_ + h.f_82481_ * back);
        dragon.setAim(mark);
        remember(StormherdEntity.Move.DIVE);
        roundLeft = 0;
        enter(StormherdEntity.State.DIVE_IN);
        // Sounded at the spot the dragon was in when the dive was chosen.
        say(level, SoundEvents.f_11896_, 5.0F, 0.6F, p);
        return true;
    }

    private void diveOrHop(ServerLevel level, StormArena arena) {
        if (!startDive(level, arena, false)) {
            roundLeft = 0;
            lowHop(level, arena);
        }
    }

    private Vec3 diveMark(ServerLevel level, StormArena arena) {
        Vec3 best = null;
        int most = 0;
        for (Player p : fighters) {
            int n = 0;
            for (Player q : fighters) {
                if (q.m_20270_(p) <= 8.0) {
                    n++;
                }
            }
            // A crowd wins; a tie goes to whoever has no cool rod nearby.
            boolean bare = StormRules.coolRods(level, arena, rods, p.m_20182_(), 3.0).isEmpty();
            // A player always counts themselves, so n is at least 1 and any fighter beats the
            // starting score of 0. One more neighbour (+2) outweighs the bare bonus (+1), and
            // equal scores keep the earlier fighter.
            int score = n * 2 + (bare ? 1 : 0);
            if (score > most) {
                most = score;
                best = p.m_20182_();
            }
        }
        // Only reached when there are no fighters.
        if (best == null) {
            best = target != null ? target.m_20182_() : arena.middle;
        }
        Vec3 clear = nearestClear(level, arena, best);
        return new Vec3(clear.f_82479_, arena.floor, clear.f_82481_);
    }
}
