package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The storm dragon's state machine: phases, the drink cycle and the arena systems.
 */
public final class StormherdBrain {

    private final StormherdEntity dragon;
    private final Random random = new Random();
    private final StormRules.Rods rods = new StormRules.Rods();

    // --- State -----------------------------------------------------------------------------
    private StormherdEntity.State state = StormherdEntity.State.SLEEP;
    private int stateTicks;
    /** Players inside the arena this fight. */
    private final List<net.minecraft.world.entity.player.Player> fighters = new ArrayList<>();
    private int fightTicks;

    // --- Phases and the drink --------------------------------------------------------------
    private int lastTempest = -1 << 30;
    private int pendingPhase;

    // --- Round rotation and fairness -------------------------------------------------------
    private enum Plan { NONE, DRINK, OPENER, SLEEP, EARTHING }

    /** Where the dragon drinks. */
    @Nullable private Vec3 drinkSpot;

    private int roundLeft;
    private boolean afterDrink;
    private int pause;
    private boolean callThisRound;
    /**
     * Starts far in the past, so any elapsed-time check against it passes before the first drink.
     */
    private int lastDrinkEnd = -1 << 30;
    private int lastDrinkPaid = 10;
    private int drinkPaidBefore;
    private boolean openerMoved;
    private int drinkCancelledBefore;

    // --- The named command — `force(move, target)`: fires the named move once.
    @Nullable private StormherdEntity.Move forced;
    @Nullable private LivingEntity forcedTarget;

    // --- What the dragon plans to do next
    private Plan plan = Plan.NONE;

    @Nullable private LivingEntity target;
    /**
     * Cleared whenever a move starts.
     */
    private final Set<UUID> struck = new HashSet<>();
    /** The walk's destination, in world space; valid while state == WALK. */
    private Vec3 walkGoal = Vec3.f_82478_;
    private double fallSpeed;
    @Nullable private List<StormStrikes.Strike> strikes;
    private final List<Scheduled> scheduled = new ArrayList<>();

    // Damage taken during the drink; each full threshold cancels one drink bolt. The counters
    // track paid, dry and cancelled drink bolts.
    private float drinkDamage;
    private int drinkCancels;
    private int drinkPaid;
    private int drinkDry;
    private int drinkCancelled;

    /** Players the cap marked; struck by a sky bolt when it falls. */
    private final List<LivingEntity> capMarked = new ArrayList<>();
    private int capIn = 200;
    private int leakIn = 40;

    /** When each player was last struck; breaks ties when the cap picks its marks. */
    private final Map<UUID, Long> lastStruckAt = new HashMap<>();

    /**
     * at is measured in fightTicks. sky picks skyBolt; otherwise the bolt is fired from "from"
     * through a conductor.
     */
    private record Scheduled(int at, Vec3 aim, Vec3 from, boolean sky, float damage, boolean rods) {}

    // =============================================================================================
    // Round machine
    // =============================================================================================

    private void goDrink(ServerLevel level, StormArena arena) {
        // Set before branching, so the descend, walk or takeoff path still carries the goal. It is
        // cleared only when the dragon actually drinks.
        plan = Plan.DRINK;
        Vec3 p = dragon.m_20182_();
        Vec3 home = drinkSpot(level, arena);
        // Aloft, always descend to the drink spot.
        if (state.air()) {
            descendTo(home, arena.facing, StormherdEntity.State.DESCEND);
            return;
        }
        // Horizontal distance only; height is ignored.
        double d = Math.hypot(p.f_82479_ - home.f_82479_, p.f_82481_ - home.f_82481_);
        boolean along = Math.abs(Mth.m_14177_(
                StormherdMoves.yawToward(p, home) - arena.facing)) <= 45.0f;
        // Already there: drink. Close and roughly along the facing: walk. Otherwise take off.
        if (d < 1.5) {
            place(home);
            dragon.setFacing(arena.facing);
            plan = Plan.NONE;
            enter(StormherdEntity.State.DRINK);
        } else if (d <= 12.0 && along && canWalk(level)) {
            walkGoal = home;
            enter(StormherdEntity.State.WALK);
        } else {
            takeoffFrom(level, arena);
        }
    }

    /** Starts the earthing if it fits here; otherwise walks forward to a spot where it fits,
     * or falls back to a ground round. */
    private void earthingOrRound(ServerLevel level, StormArena arena, boolean mayWalk) {
        if (moveFits(level, StormherdEntity.Move.EARTHING, null)) {
            remember(StormherdEntity.Move.EARTHING);
            struck.clear();
            dragon.setMoveSeed(nextSeed(level));
            startEarthing(level, arena);
            // Zero rounds left, so the round ends after the earthing.
            roundLeft = 0;
            return;
        }
        // Look ahead for a clear spot where both the earthing and the takeoff fit.
        if (mayWalk && canWalk(level)) {
            Vec3 feet = dragon.m_20182_();
            float facing = dragon.facing();
            Vec3 ahead = StormherdMoves.forward(facing);
            for (int d = 2; d <= 12; d++) {
                // Probes 2 to 12 steps along the facing, each step scale() blocks but at least
                // 0.5. Example: scale 1 probes 2 to 12 blocks, scale 0.3 probes 1 to 6.
                Vec3 q = feet.m_82549_(ahead.m_82490_(d * Math.max(0.5, scale())));
                q = new Vec3(q.f_82479_, arena.floor, q.f_82481_);
                // The takeoff must fit too, or the dragon could be stuck after the earthing.
                if (isClear(level, arena, q) && fits(level, "Earthing", q, facing)
                        && bodyClear(level, arena, q, facing)
                        && fits(level, "Takeoff", q, facing)) {
                    plan = Plan.EARTHING;
                    walkGoal = q;
                    roundLeft = 0;
                    enter(StormherdEntity.State.WALK);
                    return;
                }
            }
        }
        startGroundRound();
        enter(StormherdEntity.State.GROUND);
    }

    private void tickDrink(ServerLevel level, StormArena arena) {
        // Pin to the drink spot.
        place(drinkSpot(level, arena));
        dragon.setFacing(arena.facing);
        int t = clip();
        drinkBolt(level, t);
        // Fires at ticks 40 and 80 only, since the drink ends at 100.
        if (t > 0 && t % 40 == 0) {
            say(level, SoundEvents.f_11737_, 3.0f, 0.5f, arena.socket);
        }
        if (t >= 100) {
            lastDrinkEnd = fightTicks;
            // Counts only this drink's bolts, as the difference from the snapshots taken when it
            // began. Paid and cancelled bolts count, dry ones don't. Example: 3 paid and 1
            // cancelled gives 4.
            lastDrinkPaid = drinkPaid - drinkPaidBefore
                    + drinkCancelled - drinkCancelledBefore;
            // A pending forced move runs once the drink ends.
            if (forced != null) {
                enter(StormherdEntity.State.GROUND);
                startForced(level, arena);
                return;
            }
            int phase = dragon.phase();
            // Charged enough from phase 2 on: go for the earthing.
            if (phase >= 2 && dragon.charge() >= 30.0f) {
                earthingOrRound(level, arena, true);
                return;
            }
            startGroundRound();
            // Before phase 3 the round after a drink is kept short.
            if (phase < 3) {
                // Caps a longer round at 2 but never lengthens a shorter one.
                roundLeft = Math.min(roundLeft, 2);
                afterDrink = true;
            }
            enter(StormherdEntity.State.GROUND);
        }
    }

    private void drinkBolt(ServerLevel level, int t) {
        boolean due = false;
        for (int b : StormherdTimes.DRINK_BOLTS) {
            if (b == t) {
                due = true;
                break;
            }
        }
        if (!due) {
            return;
        }
        StormArena arena = arena();
        double angle = Math.toRadians(arena.facing
                + (random.nextDouble() * 2.0 - 1.0) * Math.min(arena.apronFan, 82.0));
        double r = (8.0 + random.nextDouble() * 6.0) * scale();
        Vec3 dir = new Vec3(-Math.sin(angle), 0.0, Math.cos(angle));
        Vec3 floor = new Vec3(arena.socket.f_82479_ + dir.f_82479_ * r, arena.floor,
                arena.socket.f_82481_ + dir.f_82481_ * r);
        Vec3 horns = StormherdPose.world("Drink", t / 20.0,
                true, dragon.m_20182_(), dragon.facing(), dragon.renderScale())
                .get(StormherdPose.Point.HORNS);
        // A cancelled bolt draws nothing; otherwise it charges the dragon only if the chunk pays.
        boolean cancelled = drinkCancels > 0;
        if (cancelled) {
            drinkCancels--;
            drinkCancelled++;
        }
        boolean paid = !cancelled
                && ChunkWeftCapability.tryDraw(level, BlockPos.m_274446_(floor),
                10.0f);
        if (paid) {
            drinkPaid++;
            dragon.setCharge(dragon.charge() + 10.0f);
            Sfx.vfxSegmentY(level, "storm_drink_bolt", floor, horns);
            say(level, SoundEvents.f_276532_, 3.0f, 1.5f, horns);
            say(level, SoundEvents.f_12089_, 1.0f, 2.0f, floor);
        } else {
            drinkDry++;
            Sfx.vfxSegmentY(level, "storm_drink_dry", floor, horns);
            say(level, SoundEvents.f_11937_, 2.0f, 1.8f, floor);
        }
    }

    /** Damage taken while drinking; each full threshold cancels the next drink bolt. */
    private void drinkStruck(float lost) {
        drinkDamage += lost;
        float th = drinkThreshold();
        // This is a loop, so one heavy hit can cancel several bolts, and the remainder carries
        // over. Example: threshold 20 and 45 damage gives 2 cancels with 5 left toward the next.
        while (drinkDamage >= th) {
            drinkDamage -= th;
            drinkCancels++;
        }
    }

    private void tickFall(ServerLevel level, StormArena arena) {
        // Gains 0.04 a tick and reaches the 1.2 cap after 30 ticks.
        fallSpeed = Math.min(1.2, fallSpeed + 0.04);
        Vec3 p = dragon.m_20182_();
        // Drift toward the apron while falling.
        Vec3 apron = arena.at(Math.min(10.0, arena.apronRadius * 0.5),
                0.0);
        Vec3 drift = new Vec3(apron.f_82479_ - p.f_82479_, 0.0,
                apron.f_82481_ - p.f_82481_);
        double dd = drift.m_82553_();
        // Horizontal drift is capped at 0.3 blocks a tick.
        Vec3 step = dd > 0.3 ? drift.m_82490_(0.3 / dd) : drift;
        // Clamping to the floor makes the landing test below pass on the tick the floor is
        // reached.
        double y = Math.max(arena.floor, p.f_82480_ - fallSpeed);
        place(new Vec3(p.f_82479_ + step.f_82479_, y, p.f_82481_ + step.f_82481_));
        if (y <= arena.floor + 1.0e-6) {
            fallSpeed = 0.0;
            // A dying dragon starts its death on landing instead of crashing.
            if (state == StormherdEntity.State.DYING) {
                beginDeath(level);
            } else {
                enter(StormherdEntity.State.CRASH);
            }
        }
    }

    private void tickCrash(ServerLevel level, StormArena arena) {
        int t = clip();
        // An equality test, so the impact lands once per crash.
        if (t == StormherdTimes.tick(0.3)) {
            Vec3 c = StormherdMoves.frame(dragon.m_20182_(), dragon.facing(),
                    5.7 * scale(), 0.0, 0.0);
            Sfx.vfx(level, "storm_crash", c, Sfx.UP, (float) scale());
            Sfx.shake(level, c, 4.0f, 64.0, 20);
            say(level, SoundEvents.f_11913_, 6.0f, 0.5f, c);
            say(level, SoundEvents.f_11668_, 5.0f, 0.3f, c);
            for (LivingEntity v : inCircle(level, c, 8.0 * scale(),
                    0.0, 4.0 * scale() + 1.0)) {
                hit(level, v, level.m_269111_().m_269333_(dragon),
                        14.0f, false, c, 1.0);
            }
        }
        if (t >= 36) {
            enter(StormherdEntity.State.GROUNDED);
        }
    }

    private void tickGrounded(ServerLevel level, StormArena arena) {
        if (stateTicks >= 160) {
            enter(StormherdEntity.State.RISE);
        }
    }

    private void tickRise(ServerLevel level, StormArena arena) {
        if (clip() >= 52) {
            // After rising, go drink.
            goDrink(level, arena);
        }
    }

    // =============================================================================================
    // Attacks
    // =============================================================================================

    private void tickFlinch(ServerLevel level, StormArena arena) {
        if (clip() < 16) {
            return;
        }
        // Flag set by spent() and cleared here before use, so it applies to one flinch only.
        if (thenGrounded) {
            thenGrounded = false;
            enter(StormherdEntity.State.GROUNDED);
            return;
        }
        // Out of charge in phase 3: go drink. Otherwise back to the ground after a short pause.
        if (dragon.phase() >= 3 && dragon.charge() <= 0.0f && forced == null) {
            enter(StormherdEntity.State.GROUND);
            goDrink(level, arena);
        } else {
            enter(StormherdEntity.State.GROUND);
            pause = 4;
        }
    }

    private void startTempest(ServerLevel level, StormArena arena) {
        lastTempest = fightTicks;
        remember(StormherdEntity.Move.TEMPEST);
        struck.clear();
        dragon.setMoveSeed(nextSeed(level));
        dragon.setAim(dragon.m_20182_());
        enter(StormherdEntity.State.TEMPEST);
        strikes = StormStrikes.plan(dragon);
    }

    private void tickTempest(ServerLevel level, StormArena arena) {
        int t = clip();
        // Planned lazily in case TEMPEST was entered without startTempest.
        if (strikes == null) {
            strikes = StormStrikes.plan(dragon);
        }
        double cloud = StormStrikes.cloud(dragon.m_20182_(), dragon.renderScale());
        for (StormStrikes.Strike s : strikes) {
            if (t != s.tick()) {
                continue;
            }
            double ground = StormStrikes.ground(level, s.x(), s.z(), dragon.m_20186_(), cloud);
            Vec3 at = new Vec3(s.x(), ground, s.z());
            // Entities within 3 blocks of the strike point.
            AABB box = new AABB(at, at).m_82377_(3.0, 8.0, 3.0);
            for (LivingEntity v : level.m_6443_(LivingEntity.class, box, StormRules::strikeable)) {
                if (Math.hypot(v.m_20185_() - at.f_82479_, v.m_20189_() - at.f_82481_) > 3.0) {
                    continue;
                }
                // Only those near the strike's ground level with open sky above their heads.
                if (v.m_20186_() < ground - 1.0 || v.m_20186_() > ground + 6.0 || !StormRules.openSky(level,
                        new Vec3(v.m_20185_(), v.m_20191_().f_82292_, v.m_20189_()))) {
                    continue;
                }
                struck.remove(v.m_20148_()); // every strike may hit the same target again
                hit(level, v, StormherdDamage.bolt(level, dragon, at.m_82520_(0.0, 20.0, 0.0)),
                        12.0f, true, null, 0.0);
            }
        }
        // The tempest ends after 210 ticks, whatever strikes remain.
        if (t >= 210) {
            strikes = null;
            startGroundRound();
            enter(StormherdEntity.State.GROUND);
        }
    }

    private void opener(ServerLevel level, StormArena arena) {
        int next = pendingPhase;
        // On the ground, if the opener clip doesn't fit here, take off and open elsewhere first.
        if (!state.air() && !openerMoved && !fits(level, openerClip(next), dragon.m_20182_(), dragon.facing())) {
            openerMoved = true;
            plan = Plan.OPENER;
            takeoffFrom(level, arena);
            return;
        }
        openerMoved = false;
        phaseOpen(level, next);
        dragon.setPhase(next, level.m_46467_());
        updateBar();
        if (next == 2) {
            Sfx.vfx(level, "storm_phase_cap", arena.middle.m_82520_(0.0,
                    22.0 * scale(), 0.0),
                    Sfx.UP, (float) scale());
            Sfx.shake(level, arena.middle, 3.0f, 96.0, 30);
            say(level, SoundEvents.f_12090_, 12.0f, 0.5f, arena.middle);
            // Phase 2 opens with the call.
            capIn = 200;
            remember(StormherdEntity.Move.CALL);
            target = chooseTarget(arena);
            dragon.setTargetId(target == null ? -1 : target.m_19879_());
            struck.clear();
            startGroundRound();
            callThisRound = true;
            // The call is capped at 20 charge, or at less when the dragon holds less.
            startMove(StormherdEntity.State.CALL, Math.min(20.0f,
                    dragon.charge()));
        } else {
            leakIn = 40;
            startGroundRound();
            startTempest(level, arena);
        }
    }

    /** Dev control: moves the dragon to the given phase through its opener. */
    public void forcePhase(int phase) {
        ServerLevel level = (ServerLevel) dragon.m_9236_();
        // Set health to match the phase.
        float top = phase == 1 ? 1.0f : phase == 2 ? 0.59000003f
                : 0.24f;
        dragon.m_21153_(dragon.m_21233_() * top);
        if (!awake()) {
            wake();
        }
        if (phase <= 1) {
            dragon.setPhase(1, level.m_46467_());
            // Clears any pending opener, so phase 1 is set without one.
            pendingPhase = 0;
            return;
        }
        pendingPhase = phase;
        // Jumping from phase 1 to 3 raises the phase to 2 directly, so only the phase 3 opener
        // plays.
        if (phase == 3 && dragon.phase() < 2) {
            dragon.setPhase(2, level.m_46467_());
        }
        if (state.air()) {
            // Aloft: descend to where the opener starts.
            plan = Plan.OPENER;
            descendTo(openerLanding(level, arena(), dragon.m_20182_(), dragon.facing()),
                    dragon.facing(), StormherdEntity.State.DESCEND);
        } else {
            opener(level, arena());
        }
    }

    private void checkPhase() {
        float frac = dragon.m_21223_() / dragon.m_21233_();
        int phase = dragon.phase();
        // Phase 3 is tested first, so a single drop from phase 1 below 25% goes straight to 3.
        if (phase >= 1 && phase < 3 && frac < 0.25f) {
            pendingPhase = 3;
        } else if (phase == 1 && frac < 0.6f && pendingPhase < 2) {
            pendingPhase = 2;
        }
    }

    // =============================================================================================
    // The systems: rods, cap, leak
    // =============================================================================================

    private void systems(ServerLevel level, StormArena arena) {
        if (!awake() || state == StormherdEntity.State.DYING
                || state == StormherdEntity.State.DEATH) {
            return;
        }
        // Walks backwards so that removing by index skips nothing. Entries appended while firing
        // land past the index and wait until the next tick.
        for (int i = scheduled.size() - 1; i >= 0; i--) {
            Scheduled s = scheduled.get(i);
            if (fightTicks >= s.at()) {
                scheduled.remove(i);
                if (s.sky()) {
                    skyBolt(level, arena, s.aim(), s.damage(), s.rods());
                } else {
                    StormRules.Receiver r = StormRules.conductor(level, arena, rods,
                            s.aim(), s.rods());
                    // With no conductor, the bolt strikes the ground under its aim.
                    Vec3 top = r == null ? groundUnder(level, s.aim(), arena) : r.top();
                    dragonsBolt(level, arena, s.from(), r, top, s.damage(), true, "storm_bolt");
                }
            }
        }
        int phase = dragon.phase();
        // The cap, from phase 2 on: every 200 ticks it marks players, and 30 ticks later each
        // living mark takes a sky bolt.
        boolean capOn = phase >= 2 && state != StormherdEntity.State.TEMPEST
                && state != StormherdEntity.State.RETURN;
        if (capOn) {
            // The pre-decrement makes the first mark come 200 ticks after a reset. The countdown
            // freezes while the cap is off, so the mark-to-bolt gap is kept.
            if (--capIn <= 0) {
                capIn = 200;
                capMark(level, arena);
            }
            // 30 ticks after a mark. This is also reached 30 ticks after any reset to 200, such as
            // the one in the opener, when there may be no marks yet.
            if (capIn == 170) {
                killElmo(level);
                for (LivingEntity m : capMarked) {
                    if (m.m_6084_()) {
                        // Aims at where the mark stands now, not where it stood when marked. Marks
                        // that died in the gap are skipped.
                        skyBolt(level, arena, m.m_20182_(), 8.0f, true);
                    }
                }
                capMarked.clear();
            }
        }
        // The leak, in phase 3: the charge bleeds into cool rods nearby.
        boolean leakOn = phase >= 3 && dragon.charge() > 0.0f
                && state != StormherdEntity.State.DRINK
                && state != StormherdEntity.State.TEMPEST
                && state != StormherdEntity.State.GROUNDED
                && state != StormherdEntity.State.RETURN;
        // Short-circuit: leakIn counts down only while the leak is on.
        if (leakOn && --leakIn <= 0) {
            leakIn = 40;
            leak(level, arena);
        }
    }

    private void capMark(ServerLevel level, StormArena arena) {
        capMarked.clear();
        // Marks half the fighters, rounded up: the highest first, ties going to whoever was
        // struck longest ago.
        int n = (fighters.size() + 1) / 2;
        List<net.minecraft.world.entity.player.Player> by = new ArrayList<>(fighters);
        by.sort((a, b) -> {
            // Sorted by the top of the bounding box, highest first.
            int h = Double.compare(b.m_20191_().f_82292_, a.m_20191_().f_82292_);
            if (h != 0) {
                return h;
            }
            // Players never struck get Long.MIN_VALUE, so they sort ahead of anyone struck before.
            long ta = lastStruckAt.getOrDefault(a.m_20148_(), Long.MIN_VALUE);
            long tb = lastStruckAt.getOrDefault(b.m_20148_(), Long.MIN_VALUE);
            return Long.compare(ta, tb);
        });
        for (int i = 0; i < Math.min(n, by.size()); i++) {
            net.minecraft.world.entity.player.Player p = by.get(i);
            capMarked.add(p);
            elmo(level, p);
            elmoRods(level, arena, p.m_20182_());
            say(level, SoundEvents.f_12376_, 3.0f, 0.5f, p.m_20182_());
        }
    }

    private void leak(ServerLevel level, StormArena arena) {
        Vec3 chest = pose().get(StormherdPose.Point.CHEST);
        // Collect every cool rod within 16 blocks of the chest, then arc into them until the
        // charge runs out.
        List<BlockPos> near = new ArrayList<>();
        for (BlockPos rod : arena.rods) {
            if (StormRules.cool(level, arena, rods, rod)
                    && rod.m_252807_().m_82554_(chest) <= 16.0) {
                near.add(rod);
            }
        }
        for (BlockPos footing : arena.footings) {
            // Scans each footing's column, from one above the footing up to floor + 5.
            for (int y = footing.m_123342_() + 1; y <= arena.floor + 5.0; y++) {
                BlockPos rod = new BlockPos(footing.m_123341_(), y, footing.m_123343_());
                if (StormRules.isRod(level, rod)
                        && StormRules.cool(level, arena, rods, rod)
                        && rod.m_252807_().m_82554_(chest) <= 16.0) {
                    near.add(rod);
                }
            }
        }
        // Each arc costs 8 charge, so charge can end below zero (5 becomes -3). It stops once the
        // charge is at or below zero.
        for (BlockPos rod : near) {
            if (dragon.charge() <= 0.0f) {
                break;
            }
            Sfx.vfxSegmentY(level, "storm_leak_arc", chest, StormRules.tip(rod));
            say(level, SoundEvents.f_11739_, 2.0f, 1.8f, StormRules.tip(rod));
            say(level, SoundEvents.f_12089_, 1.0f, 1.6f, StormRules.tip(rod));
            dragon.setCharge(dragon.charge() - 8.0f);
            spendRod(level, arena, rod);
        }
        if (dragon.charge() <= 0.0f) {
            spent(level, arena);
        }
    }

    /** Out of charge: fall when airborne or diving in, flinch when standing, walking or turning. */
    private void spent(ServerLevel level, StormArena arena) {
        if (state.air() || state == StormherdEntity.State.DIVE_IN) {
            fallSpeed = 0.0;
            enter(StormherdEntity.State.FALL);
        } else if (state == StormherdEntity.State.GROUND
                || state == StormherdEntity.State.WALK
                || state == StormherdEntity.State.TURN) {
            // Decided now and read once in tickFlinch, which clears it. Other states get no
            // reaction to running dry.
            thenGrounded = sinkFits(level);
            enter(StormherdEntity.State.FLINCH, random.nextBoolean() ? "Hurt_R" : "Hurt_L");
        }
    }

    // =============================================================================================
    // Commands
    // =============================================================================================

    /** Queues a named move, waking the dragon first; starts it now if the current state allows. */
    public void force(StormherdEntity.Move move, @Nullable LivingEntity target) {
        forced = move;
        forcedTarget = target;
        if (!awake()) {
            ServerLevel level = (ServerLevel) dragon.m_9236_();
            // The phase is at least 1 so the forced move runs in a real phase.
            dragon.setPhase(Math.max(1, dragon.phase()), level.m_46467_());
            // Start in the move's medium.
            enter(move.air ? StormherdEntity.State.TAKEOFF : StormherdEntity.State.GROUND);
            startGroundRound();
        }
        if (state == StormherdEntity.State.CIRCLE || state == StormherdEntity.State.GROUND
                || state == StormherdEntity.State.HOVER || state == StormherdEntity.State.WALK
                // A drink may be interrupted by any forced move except a drink.
                || (state == StormherdEntity.State.DRINK && move != StormherdEntity.Move.DRINK)) {
            // From any other state the move stays queued in forced. A drink picks it up when it
            // ends, and a forced drink during a drink waits there too.
            startForced((ServerLevel) dragon.m_9236_(), arena());
        }
    }

}
