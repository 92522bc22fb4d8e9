package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The Stormherd's decision making, kept apart from the entity. The entity owns the
 * body; this owns the state, the move choices, the rounds and the party scaling.
 */
public final class StormherdBrain {

    private final StormherdEntity dragon;

    private final Random random = new Random();
    private StormherdEntity.State state = StormherdEntity.State.SLEEP;
    private int stateTicks;

    // The players taking part in the fight.
    private final List<Player> fighters = new ArrayList<>();

    // Party size, clamped to 1..4. The extra health is held through one named modifier.
    private int party = 1;
    private static final UUID PARTY = UUID.fromString("3b4d1c7e-6a52-4f0b-9c19-5d0b7f2e8a41");
    // How much of the wanted health the attribute cap could not hold.
    private float soak = 1F;

    // A phase the dragon has reached but not yet opened with its landing.
    private int pendingPhase;

    // The current round of air moves and how many of its moves are left.
    private boolean roundAir;
    private int roundLeft;
    private int airRounds;

    // Ticks to wait before the next decision in the air.
    private int pause;
    public static final int[][] AIR_PAUSE = {{14, 24}, {12, 20}};
    // Wait after a take-off before the first air decision.
    public static final int[] TAKEOFF_PAUSE = {4, 8};

    // Moves in an air round, per phase: {least, most}.
    public static final int[][] AIR_MOVES = {{1, 2}, {1, 2}};
    // Whether the call move has been used this round.
    private boolean callThisRound;

    // Ground stays since the last take-off.
    private int groundStays;

    // The most recent moves, at most four, oldest first.
    private final Deque<StormherdEntity.Move> recent = new ArrayDeque<>();

    // A move that must come next, ahead of the normal rotation.
    @Nullable
    private StormherdEntity.Move forced;

    private Plan plan = Plan.NONE;
    private @Nullable LivingEntity target;
    private final Set<UUID> struck = new HashSet<>();
    private int seedCount;
    private double circleAngle;
    private int laps;
    private boolean windThenBolt;

    /** The clear floor found when the dragon wakes. */
    private @Nullable Set<Long> clearFloor;

    private enum Plan {
        NONE,
        DRINK,
        OPENER,
        SLEEP,
        EARTHING
    }

    @Nullable
    private Vec3 drinkSpot;
    private boolean wasForced;
    @Nullable
    private StormherdEntity.Move nextHover;

    // Sleeping.

    private void tickSleep(ServerLevel level, StormArena arena) {
        // The dragon is pinned to the drink spot every tick while asleep.
        place(drinkSpot(level, arena));
        dragon.setFacing(arena.facing);
        // Heal 1% of max health every second while asleep.
        if (dragon.f_19797_ % 20 == 0 && dragon.m_21223_() < dragon.m_21233_()) dragon.m_5634_(dragon.m_21233_() * 0.01F);
        // Keep the charge full while asleep.
        if (dragon.charge() < 100F) dragon.setCharge(100F);
    }

    // Waking.

    private void tickWake(ServerLevel level, StormArena arena) {
        int t = clip();
        // The wake clip runs on a timeline: party scaling and the floor scan at tick 2, the roar
        // at 22, and the leave at 60 and after.
        if (t == 2) {
            scaleForParty(arena);
            clearFloor = findClearFloor(level, arena);
        }
        if (t == 22) {
            StormherdPose.Points p = pose();
            Sfx.vfx(level, "storm_roar", p.get(StormherdPose.Point.MOUTH),
                    StormherdMoves.forward(dragon.facing()), (float)scale());
            say(level, SoundEvents.f_11894_, 6F, 0.6F, p.get(StormherdPose.Point.MOUTH));
            say(level, SoundEvents.f_12090_, 10F, 0.6F, p.get(StormherdPose.Point.MOUTH));
        }
        if (t >= 60) {
            // From phase three on the dragon stays on the ground.
            if (dragon.phase() >= 3) {
                // From phase three the dragon skips take-off and starts on the ground.
                startGroundRound();
                enter(StormherdEntity.State.GROUND);
            } else {
                takeoffFrom(level, arena);
            }
        }
    }

    private void scaleForParty(StormArena arena) {
        AttributeInstance maxHp = dragon.m_21051_(Attributes.f_22276_);
        if (maxHp == null) return;
        // Keep the same share of health across the change of pool.
        float held = dragon.m_21223_() / dragon.m_21233_();
        // The old party modifier is removed first, so the base below excludes it and adding it
        // again never meets a modifier with the same id.
        maxHp.m_22120_(PARTY);
        int heads = 0;
        for (Player p : fighters) if (fighterOn(p, arena)) heads++;
        party = Math.min(4, Math.max(1, heads));
        double base = maxHp.m_22115_();
        // The attribute's maximum caps the pool; what it cannot hold goes into soak.
        double cap = Attributes.f_22276_ instanceof RangedAttribute ra
                ? ra.m_147362_() : Double.MAX_VALUE;
        // With base 200 and three fighters this is 200 × (1 + 0.35 × 2) = 340.
        double wanted = base * (1.0 + 0.35F * (party - 1));
        double pool = Math.min(wanted, cap);
        // If the cap were 300, pool would be 300 and soak 340 / 300 ≈ 1.13. Soak is 1 whenever the
        // whole pool fits.
        soak = (float)(wanted / pool);
        // MULTIPLY_BASE with amount pool / base − 1 yields exactly pool: 340 / 200 − 1 = 0.7. A
        // solo fight adds no modifier at all.
        if (pool > base) maxHp.m_22118_(new AttributeModifier(PARTY, "stormherd party",
                pool / base - 1.0, AttributeModifier.Operation.MULTIPLY_BASE));
        // The share saved above is restored, so a half-dead dragon stays half-dead after the pool
        // changes.
        dragon.m_21153_((float)(held * dragon.m_21233_()));
    }

    /** Scales the health pool for a given number of fighters. */
    public void scaleForParty(int fightersAlive) {
        AttributeInstance maxHp = dragon.m_21051_(Attributes.f_22276_);
        if (maxHp == null) return;
        float held = dragon.m_21223_() / dragon.m_21233_();
        maxHp.m_22120_(PARTY);
        party = Math.min(4, Math.max(1, fightersAlive));
        double base = maxHp.m_22115_();
        double cap = Attributes.f_22276_ instanceof RangedAttribute ra
                ? ra.m_147362_() : Double.MAX_VALUE;
        double wanted = base * (1.0 + 0.35F * (party - 1));
        double pool = Math.min(wanted, cap);
        soak = (float)(wanted / pool);
        if (pool > base) maxHp.m_22118_(new AttributeModifier(PARTY, "stormherd party",
                pool / base - 1.0, AttributeModifier.Operation.MULTIPLY_BASE));
        dragon.m_21153_((float)(held * dragon.m_21233_()));
    }

    private void unscale() {
        soak = 1F;
        party = 1;
        AttributeInstance maxHp = dragon.m_21051_(Attributes.f_22276_);
        // Soak and party are reset even when no modifier is present to remove.
        if (maxHp == null || maxHp.m_22111_(PARTY) == null) return;
        float held = dragon.m_21223_() / dragon.m_21233_();
        maxHp.m_22120_(PARTY);
        dragon.m_21153_((float)(held * dragon.m_21233_()));
    }

    /** A random pause in [lo, hi], shortened for a larger party and never under 4 ticks. */
    private int pauseOf(int lo, int hi) {
        // Clamping the bound to at least 1 keeps nextInt valid when hi < lo. In that case the
        // result is lo.
        int base = lo + random.nextInt(Math.max(1, hi - lo + 1));
        // With a pause drawn as 20 and party 4, the factor is 0.625: 20 × 0.625 = 12.5, which
        // rounds to 13.
        return Math.max(4, Math.round(base * (1F - 0.125F * (party - 1))));
    }

    // Flight.

    private void place(Vec3 p) {
        dragon.m_6034_(p.f_82479_, p.f_82480_, p.f_82481_);
    }

    private void turnToward(Vec3 at, float step) {
        float d = StormherdMoves.yawToward(dragon.m_20182_(), at);
        dragon.setFacing(turn(dragon.facing(), d, step));
    }

    private static float turn(float from, float to, float step) {
        // Wrapping the difference turns the dragon the short way round. No turn is larger than
        // step degrees.
        return from + Mth.m_14036_(Mth.m_14177_(to - from), -step, step);
    }

    /**
     * One step toward a point.
     *
     * @return whether it was reached this step
     */
    private boolean flyToward(Vec3 goal, double speed, boolean faceTravel) {
        return flyToward(goal, speed, faceTravel, 0.35);
    }

    /** One step toward a point; the sink limits how fast the dragon may come down. */
    private boolean flyToward(Vec3 goal, double speed, boolean faceTravel, double sink) {
        Vec3 p = dragon.m_20182_();
        double dx = goal.f_82479_ - p.f_82479_, dz = goal.f_82481_ - p.f_82481_;
        double h = Math.hypot(dx, dz);
        // Capping the step at the remaining distance stops the dragon overshooting the goal.
        double s = Math.min(speed, h);
        // Under 1.0E-6 blocks horizontally the dragon does not move sideways, which avoids
        // dividing by zero.
        double nx = p.f_82479_ + (h > 1.0E-6 ? dx / h * s : 0);
        double nz = p.f_82481_ + (h > 1.0E-6 ? dz / h * s : 0);
        // The dragon rises at most 0.3 and falls at most sink per step.
        double dy = Mth.m_14008_(goal.f_82480_ - p.f_82480_, -sink, 0.3);
        if (faceTravel && h > 0.2) dragon.setFacing(turn(dragon.facing(), StormherdMoves.yawToward(p, goal), 4F));
        // Put through the same guard as the moves.
        Vec3 to = guarded((ServerLevel)dragon.m_9236_(), arena(), p,
                new Vec3(nx, p.f_82480_ + dy, nz), dragon.facing());
        place(to);
        // Reaching the goal is judged on the guarded position. A guard that holds the dragon back
        // keeps this false.
        return Math.hypot(goal.f_82479_ - to.f_82479_, goal.f_82481_ - to.f_82481_) < 1.0
                && Math.abs(goal.f_82480_ - to.f_82480_) < 1.0;
    }

    /** Height above the arena floor, scaled with the dragon. */
    private double height(StormArena arena, double units) {
        return arena.floor + units * scale();
    }

    /** A wider orbit makes the same angular turn a longer way around, so the rate falls as it grows. */
    private void circle(ServerLevel level, StormArena arena) {
        double r = arena.circleRadius;
        double last = circleAngle;
        // Advancing by 0.6 / r radians moves about 0.6 blocks of arc per tick at any radius. Radii
        // under 4 count as 4, capping the step at 0.15 rad. With r = 20 a lap takes about 209
        // ticks.
        circleAngle += 0.6 / Math.max(4.0, r);
        // Each completed lap switches between gliding and flying.
        if (Math.floor(last / (Math.PI * 2)) != Math.floor(circleAngle / (Math.PI * 2))) {
            laps++;
            String want = laps % 2 == 1 ? "Glide" : "Fly";
            if (!want.equals(dragon.clip())) dragon.animateFresh(want, true);
        }
        // The height swings between the arena's low and high circle bounds.
        double low = arena.circleLow, high = arena.circleHigh;
        // The height uses sin of half the angle, so one full low-to-high swing spans two laps.
        double h = arena.floor + low
                + (high - low) * (0.5 + 0.5 * Math.sin(circleAngle * 0.5));
        Vec3 goal = new Vec3(arena.circleCentre.f_82479_ + r * Math.cos(circleAngle), h,
                arena.circleCentre.f_82481_ + r * Math.sin(circleAngle));
        // Fly faster the further the dragon has fallen behind the orbit point.
        Vec3 now = dragon.m_20182_();
        double gap = Math.hypot(goal.f_82479_ - now.f_82479_, goal.f_82481_ - now.f_82481_);
        // Speed runs from 0.6 up to 1.0 and reaches 1.0 once the gap is 8 blocks or more.
        flyToward(goal, 0.6 + Math.min(0.4, gap * 0.05), true);
        // Wing beat every 30 ticks while flying.
        if ("Fly".equals(dragon.clip()) && clip() % 30 == 0) {
            say(level, SoundEvents.f_11893_, 4F, 0.55F, dragon.m_20182_());
        }
    }

    // Takeoff.

    private void tickTakeoff(ServerLevel level, StormArena arena) {
        int t = clip();
        if (t == 12) {
            Sfx.vfx(level, "storm_touchdown", dragon.m_20182_(), Sfx.UP, (float)scale());
            say(level, SoundEvents.f_11893_, 4F, 0.55F, dragon.m_20182_());
        }
        if (t == 16) {
            Vec3 c = pose().get(StormherdPose.Point.CHEST);
            Sfx.vfx(level, "storm_takeoff", new Vec3(c.f_82479_, arena.floor, c.f_82481_), Sfx.UP, (float)scale());
            say(level, SoundEvents.f_11893_, 4F, 0.55F, dragon.m_20182_());
        }
        if (t >= 44) afterTakeoff(level, arena);
    }

    private void afterTakeoff(ServerLevel level, StormArena arena) {
        laps = 0;
        groundStays = 0;
        if (plan == Plan.OPENER) {
            descendTo(openerLanding(level, arena, dragon.m_20182_(), dragon.facing()), dragon.facing(),
                    StormherdEntity.State.DESCEND);
            return;
        }
        if (plan == Plan.DRINK) { descendTo(drinkSpot(level, arena), arena.facing, StormherdEntity.State.DESCEND); return; }
        if (plan == Plan.SLEEP) { descendTo(drinkSpot(level, arena), arena.facing, StormherdEntity.State.RETURN); return; }
        // In phase three, or when the air does not fit, go straight back down.
        if (forced == null && (dragon.phase() >= 3 || !airFits())) {
            enter(StormherdEntity.State.CIRCLE);
            diveOrHop(level, arena);
            return;
        }
        // Start a new air round unless one is still running.
        enter(StormherdEntity.State.CIRCLE);
        // A round that still has moves left carries on across the take-off.
        if (roundLeft <= 0 || !roundAir) startAirRound();
        pause = pauseOf(TAKEOFF_PAUSE[0], TAKEOFF_PAUSE[1]);
    }

    private void startAirRound() {
        roundAir = true;
        airRounds++;
        int[] n = AIR_MOVES[dragon.phase() >= 2 ? 1 : 0];
        // The count is drawn from n[0] to n[1] inclusive, which is one or two moves with the
        // current tables.
        roundLeft = n[0] + random.nextInt(n[1] - n[0] + 1);
    }

    // The round.

    private void tickCircle(ServerLevel level, StormArena arena) {
        circle(level, arena);
        // A pending phase or a forced move skips the pause.
        if (pendingPhase > dragon.phase() && forced == null) { decideAir(level, arena); return; }
        if (forced != null) { startForced(level, arena); return; }
        if (pause > 0) { pause--; return; }
        decideAir(level, arena);
    }

    /**
     * Chooses what the dragon does next in the air: open a pending phase, drink,
     * dive or hop, or start the next move of the air round.
     */
    private void decideAir(ServerLevel level, StormArena arena) {
        wasForced = false;
        if (pendingPhase > dragon.phase()) {
            plan = Plan.OPENER;
            descendTo(openerLanding(level, arena, dragon.m_20182_(), dragon.facing()), dragon.facing(),
                    StormherdEntity.State.DESCEND);
            return;
        }
        if (dragon.phase() < 3 && airFits()) {
            // Too little charge for any air move.
            if (dragon.charge() < 10F) {
                if (mayDrink()) goDrink(level, arena); else diveOrHop(level, arena);
                return;
            }
            // With no fighters the dragon circles and checks again after 20 ticks.
            if (fighters.isEmpty()) { pause = 20; return; }
            if (roundLeft <= 0) {
                if (airRounds % 1 == 0) { diveOrHop(level, arena); return; }
                if (dragon.charge() < 15F && mayDrink()) { goDrink(level, arena); return; }
                startAirRound();
            }
            StormherdEntity.Move m = pickAir(level, arena);
            if (m == null) {
                if (mayDrink()) goDrink(level, arena); else diveOrHop(level, arena);
                return;
            }
            roundLeft--;
            begin(level, arena, m, chooseTarget(arena));
            return;
        }
        diveOrHop(level, arena);
    }

    /** A weighted pick among the affordable, allowed air moves, or null when there is none. */
    private @Nullable StormherdEntity.Move pickAir(ServerLevel level, StormArena arena) {
        float charge = dragon.charge();
        if (windThenBolt) {
            // The flag is spent whether or not the bolt is chosen.
            windThenBolt = false;
            if (charge >= 15F && random.nextFloat() < 0.7F && allowed(StormherdEntity.Move.BOLT))
                return StormherdEntity.Move.BOLT;
        }
        boolean gang = twoTogether();
        List<StormherdEntity.Move> live = new ArrayList<>();
        List<Integer> weight = new ArrayList<>();
        // BOLT weighs 65 when the fighters are apart and 40 when two stand together. FORK is
        // offered only when two stand together.
        int aimed = 40 + (gang ? 0 : 25);
        offer(live, weight, StormherdEntity.Move.BOLT, aimed, charge >= 15F);
        offer(live, weight, StormherdEntity.Move.SWEEP, 25, charge >= 35F);
        offer(live, weight, StormherdEntity.Move.FORK, 25, gang && charge >= 30F);
        offer(live, weight, StormherdEntity.Move.WIND, 10, charge >= 10F);
        return draw(live, weight);
    }

    private void offer(List<StormherdEntity.Move> live, List<Integer> weight, StormherdEntity.Move m, int w, boolean can) {
        if (can && w > 0 && allowed(m)) { live.add(m); weight.add(w); }
    }

    private @Nullable StormherdEntity.Move draw(List<StormherdEntity.Move> live, List<Integer> weight) {
        int total = 0;
        for (int w : weight) total += w;
        // An empty list sums to zero, so null means no move is available.
        if (total <= 0) return null;
        // With weights 65, 25 and 10, a draw of 70 passes BOLT (70 − 65 = 5) and lands on SWEEP (5
        // − 25 < 0).
        int r = random.nextInt(total);
        for (int i = 0; i < live.size(); i++) {
            r -= weight.get(i);
            if (r < 0) return live.get(i);
        }
        return live.get(live.size() - 1);
    }

    /** Refused when the last two moves were this move. */
    private boolean allowed(StormherdEntity.Move m) {
        return !neverThree(recent, m);
    }

    /** Whether m would be the third use in a row. */
    public static boolean neverThree(Deque<StormherdEntity.Move> recent, StormherdEntity.Move m) {
        // With fewer than two moves on record, every move is allowed.
        if (recent.size() < 2) return false;
        Iterator<StormherdEntity.Move> it = recent.descendingIterator();
        // The descending iterator starts from the newest move, so only the last two are checked.
        return it.next() == m && it.next() == m;
    }

    private void remember(StormherdEntity.Move m) {
        recent.addLast(m);
        while (recent.size() > 4) recent.removeFirst();
    }

    /** Whether two fighters stand within 7 blocks of each other. */
    private boolean twoTogether() {
        for (int i = 0; i < fighters.size(); i++) for (int j = i + 1; j < fighters.size(); j++)
            if (fighters.get(i).m_20270_(fighters.get(j)) <= 7) return true;
        return false;
    }

    /** Mostly the nearest fighter, one time in three a random one. */
    private @Nullable LivingEntity chooseTarget(StormArena arena) {
        if (fighters.isEmpty()) return null;
        if (random.nextInt(3) == 0) return fighters.get(random.nextInt(fighters.size()));
        Player best = null;
        double d = Double.MAX_VALUE;
        for (Player p : fighters) {
            double q = p.m_20280_(dragon);
            if (q < d) { d = q; best = p; }
        }
        return best;
    }

    // The attack.

    private void begin(ServerLevel level, StormArena arena, StormherdEntity.Move m, @Nullable LivingEntity on) {
        // Dive and tempest do not count toward the repeat rule.
        if (m != StormherdEntity.Move.DIVE && m != StormherdEntity.Move.TEMPEST) remember(m);
        target = on;
        struck.clear();
        // A target id of -1 means the move has no target.
        dragon.setTargetId(on == null ? -1 : on.m_19879_());
        dragon.setMoveSeed(nextSeed(level));
        switch (m) {
            case BOLT, FORK, WIND -> { nextHover = m; enter(StormherdEntity.State.HOVER); }
            case SWEEP -> startSweep(level, arena);
            case DIVE -> startDive(level, arena, true);
            case TEMPEST -> startTempest(level, arena);
            case EARTHING -> startEarthing(level, arena);
            case DRINK -> goDrink(level, arena);
            case CALL -> { callThisRound = true; startMove(StormherdEntity.State.CALL, 20F); }
            case BEAM -> startMove(StormherdEntity.State.BEAM, 25F);
            case LUNGE -> startMove(StormherdEntity.State.LUNGE, 0F);
            case RAKE -> startMove(StormherdEntity.State.RAKE, 0F);
            case LASH -> startMove(StormherdEntity.State.LASH, 0F);
            case BUFFET -> startMove(StormherdEntity.State.BUFFET, 0F);
            default -> {}
        }
    }

    private int nextSeed(ServerLevel level) {
        seedCount++;
        // The counter makes two seeds drawn in the same tick differ. The products wrap on int
        // overflow, which the mix allows.
        return (int)(level.m_46467_() * 2654435761L) ^ (seedCount * -2048144789) ^ dragon.m_19879_();
    }

    private void startMove(StormherdEntity.State s, float cost) {
        pay(cost);
        enter(s);
    }

    private void pay(float cost) {
        // Free moves leave the charge untouched.
        if (cost > 0F) dragon.setCharge(dragon.charge() - cost);
    }

    // Hovering.

    private void tickHover(ServerLevel level, StormArena arena) {
        Vec3 p = dragon.m_20182_();
        // The hover climbs or sinks slowly toward 10 units above the floor and does not move
        // sideways.
        flyToward(new Vec3(p.f_82479_, height(arena, 10), p.f_82481_), 0.1, false);
        LivingEntity t = liveTarget();
        if (t != null) turnToward(t.m_20182_(), 4F);
        // Wing beat while holding the air.
        if (clip() % 32 == 0) say(level, SoundEvents.f_11893_, 3F, 0.7F, p);
        // Fire once facing the target closely enough, or after 16 ticks at the latest.
        float off = t == null ? 0F
                : Math.abs(Mth.m_14177_(StormherdMoves.yawToward(p, t.m_20182_()) - dragon.facing()));
        // The move fires between ticks 12 and 15 once the dragon faces within 10°, and at tick 16
        // regardless.
        if (stateTicks >= 16 || (off <= 10F && stateTicks >= 12)) {
            StormherdEntity.Move m = nextHover == null ? StormherdEntity.Move.BOLT : nextHover;
            nextHover = null;
            // Give the move up when it does not fit here or would reach past the ceiling.
            Vec3 here = dragon.m_20182_();
            // A forced move skips the fit and ceiling checks and always fires.
            if (!wasForced && (!fits(level, m.state.clip(), here, dragon.facing())
                    || here.f_82480_ + StormFit.top(m.state.clip(), dragon.renderScale())
                            > ceiling())) {
                afterAirMove(level, arena);
                return;
            }
            switch (m) {
                case FORK -> startMove(StormherdEntity.State.FORK, 30F);
                case WIND -> startMove(StormherdEntity.State.WIND, 10F);
                default -> startMove(StormherdEntity.State.BOLT, 15F);
            }
        }
    }

    private @Nullable LivingEntity liveTarget() {
        // Once either check on the target fails, the target is dropped, so later moves choose a
        // new one.
        if (target != null && (!target.m_6084_() || target.m_213877_())) target = null;
        return target;
    }

    /**
     * After an air move: a forced move first, then a possible bolt following a wind,
     * otherwise back to circling with a pause.
     */
    private void afterAirMove(ServerLevel level, StormArena arena) {
        killElmo(level);
        if (forced != null) { startForced(level, arena); return; }
        // After a wind, a follow-up bolt comes 70% of the time. It still counts against the round.
        if (state == StormherdEntity.State.WIND && dragon.charge() >= 15F && random.nextFloat() < 0.7F
                && allowed(StormherdEntity.Move.BOLT) && dragon.phase() < 3) {
            // This can take roundLeft below zero. decideAir treats any value at or below zero as a
            // finished round.
            roundLeft--;
            begin(level, arena, StormherdEntity.Move.BOLT, liveTarget() != null ? target : chooseTarget(arena));
            return;
        }
        // Phase two and later use the shorter pause range.
        int[] c = AIR_PAUSE[dragon.phase() >= 2 ? 1 : 0];
        enter(StormherdEntity.State.CIRCLE);
        pause = pauseOf(c[0], c[1]);
    }
}
