package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.spell.Sfx;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class StormherdBrain {

    /** Ground pauses between moves, by phase. */
    public static final int[][] GROUND_PAUSE = {{12, 22}, {10, 18}, {8, 14}};
    /** How many ground moves a round holds, by phase. */
    public static final int[][] GROUND_MOVES = {{3, 3}, {3, 4}, {3, 4}};

    private final StormherdEntity dragon;
    private final Random random = new Random();

    /** Ticks spent in the current state. */
    private int stateTicks;
    /** Players in the fight. */
    private final List<Player> fighters = new ArrayList<>();

    /** Ticks of the current fight. */
    private int fightTicks;
    /** The fight tick of the last Tempest. */
    private int lastTempest = Integer.MIN_VALUE / 2;
    /** Phase waiting to be entered before the next round. */
    private int pendingPhase;

    // — The ground round ——————————————————————————

    private boolean roundAir;
    /** Moves left this ground round. */
    private int roundLeft;
    /** Whether the dragon has just drunk; read once when the next ground round ends. */
    private boolean afterDrink;
    /** Ticks before the next move. */
    private int pause;
    /** Whether Call was used this round. */
    private boolean callThisRound;
    /** Repositions since the last move — a leash against turning forever. */
    private int repositions;
    /** Moves begun this round. */
    private int movesThisRound;
    /** Ground rounds repeated for lack of an air move — bounded so that the
     *  dragon cannot stay on the ground forever. */
    private int groundStays;
    /** The fight tick the last drink ended. */
    private int lastDrinkEnd = Integer.MIN_VALUE / 2;
    /** What the last drink paid; below 5 the next drink waits until enough time has passed. */
    private int lastDrinkPaid = 10;

    // — Walking/turning ——————————————————————————

    /** Side of the turn over the landing spot, by sign; 0 while not chosen. */
    private int turnDir;
    /** A move to be started as soon as the dragon stands on the ground. */
    @Nullable private StormherdEntity.Move forced;

    // — Drinking ——————————————————————————

    /** Why the dragon is walking/about to land, and what awaits on the ground. */
    private enum Plan { NONE, DRINK, OPENER, SLEEP, EARTHING }
    private Plan plan = Plan.NONE;

    /** Who the current move has already hit. */
    private final Set<UUID> struck = new HashSet<>();

    /**
     * Once set, the descent only turns and sinks over the spot.
     */
    private boolean overSpot;
    /** The spot a descent is heading for, and the yaw to have on touchdown. */
    private Vec3 spot = Vec3.f_82478_;
    private float spotYaw;
    /** Where a walk is going. */
    private Vec3 walkGoal = Vec3.f_82478_;
    /** The dive, remembered — from where, to where. */
    private Vec3 diveFrom = Vec3.f_82478_;
    private Vec3 diveLand = Vec3.f_82478_;
    private Vec3 diveStart = Vec3.f_82478_;
    /**
     * The point the dive's bolt strikes.
     */
    private Vec3 mark = Vec3.f_82478_;

    /** While set, a landing deals no damage. */
    private boolean returning;
    @Nullable private Vec3 drinkSpot;
    /** Whether the current walk or turn ends in a takeoff. */
    private boolean toTakeoff;

    /** The current move was forced; a forced dive skips the fit check. */
    private boolean wasForced;

// — Dive and descent ——————————————————————————

    /** Flies to the dive start, turns toward the landing point, then commits to the dive. */
    private void tickDiveIn(ServerLevel level, StormArena arena) {
        Vec3 at = dragon.m_20182_();
        // The target keeps the current height, so only the horizontal gap closes.
        boolean there = flyToward(
                new Vec3(diveStart.f_82479_, at.f_82480_, diveStart.f_82481_), 0.6,
                Math.hypot(diveStart.f_82479_ - at.f_82479_, diveStart.f_82481_ - at.f_82481_) > 2.0);
        if (there) turnToward(diveLand, 4.0F);
        // After 20 ticks the dive commits whether or not the start was reached.
        if (stateTicks >= 20) {
            Vec3 now = dragon.m_20182_();
            net.minecraft.world.phys.Vec3 lineIn = new Vec3(
                    diveLand.f_82479_ - now.f_82479_, 0, diveLand.f_82481_ - now.f_82481_);
            // A zero-length line has no direction, so the current facing is kept.
            float heading = lineIn.m_82556_() < 1.0e-6 ? dragon.facing()
                    : StormherdMoves.yawToward(Vec3.f_82478_, lineIn.m_82541_());
            // A dive that does not fit becomes a plain descent to a safe landing.
            if (!wasForced && !diveFits(level, now, diveLand, heading)) {
                descendTo(landing(level, arena, diveLand, heading),
                          heading, StormherdEntity.State.DESCEND);
                return;
            }
            dragon.setFacing(heading);
            diveFrom = now;
            // Paid only once the dive commits; the fallback descent costs nothing here.
            pay(15);
            // A new move may hit everyone again.
            struck.clear();
            say(level, SoundEvents.f_12232_, 6.0F, 0.4F, now);
            enter(StormherdEntity.State.DIVE);
        }
    }

    /** Glides along the dive line, then a bolt from the sky strikes the mark. */
    private void tickDive(ServerLevel level, StormArena arena) {
        int t = clip();
        if (t <= 20) {
            // The glide takes 20 ticks; at t = 10 the body is halfway. After that it stays at
            // diveLand.
            double u = t / 20.0;
            place(diveFrom.m_165921_(diveLand, u));
        }
        // Exact match, so the bolt strikes on one tick only.
        if (t == StormherdTimes.tick(1.15)) {
            double reach = 8.0 * scale();
            Vec3 streak = mark.m_82520_(0, 30.0, 0);
            Sfx.vfxSegmentY(level, "storm_sky_bolt", streak, mark);
            Sfx.vfx(level, "storm_dive_impact", mark, Sfx.UP, (float) scale());
            Sfx.shake(level, mark, 4.0F, 64.0, 20);
            say(level, SoundEvents.f_11913_, 6.0F, 0.6F, mark);
            say(level, SoundEvents.f_12521_, 4.0F, 1.0F, mark);
            say(level, SoundEvents.f_11668_, 4.0F, 0.5F, mark);
            for (LivingEntity fighter : inCircle(level, mark, reach, 0, 4.0 * scale() + 2.0)) {
                hit(level, fighter, StormherdDamage.bolt(level, dragon, streak), 14, true, mark, 1.2);
            }
        }
        if (t >= 56) {
            startGroundRound();
            enter(StormherdEntity.State.GROUND);
        }
    }

    /** Descend onto this spot, arriving with this facing. */
    private void descendTo(Vec3 where, float facing, StormherdEntity.State then) {
        spot = where;
        spotYaw = facing;
        overSpot = false;
        dragon.setAim(new Vec3(where.f_82479_, arena().floor, where.f_82481_));
        enter(then);
    }

    /** Flies over the spot, turns to the landing yaw there, then sinks to touchdown. */
    private void tickDescend(ServerLevel level, StormArena arena) {
        Vec3 at = dragon.m_20182_();
        double alt = approachHeight(arena);
        if (!overSpot) {
            double gap = Math.hypot(spot.f_82479_ - at.f_82479_, spot.f_82481_ - at.f_82481_);
            // Close to the spot the facing is no longer turned toward the travel.
            boolean near = gap < 10.0 * Math.max(0.5, scale());
            boolean cleared = flyToward(
                    new Vec3(spot.f_82479_, alt, spot.f_82481_),
                    0.9, !near, 0.6);
            // Within 1 block the approach counts as done even if flyToward has not reported it.
            if (cleared || Math.hypot(spot.f_82479_ - dragon.m_20185_(), spot.f_82481_ - dragon.m_20189_()) < 1.0) {
                overSpot = true;
                turnDir = 0;
                dragon.animateFresh("Hover", true);
            }
            if (stateTicks > 400) {  // a cap so a stalled approach cannot last forever
                place(new Vec3(spot.f_82479_, at.f_82480_, spot.f_82481_));
                overSpot = true;
                dragon.animateFresh("Hover", true);
            }
            return;
        }
        float from = dragon.facing();
        // Picked once per descent so the side does not flip mid-turn.
        if (turnDir == 0) {
            turnDir = clearTurn(level, new Vec3(spot.f_82479_, at.f_82480_, spot.f_82481_), from, spotYaw);
        }
        float rest = Mth.m_14177_(spotYaw - from);
        // The turn keeps the side chosen once, even the long way round. With rest -30 and turnDir
        // positive the step is 330, so at 9 a tick the turn takes about 37 ticks.
        float step = turnDir > 0 ? (rest < 0 ? rest + 360F : rest)
                                 : (rest > 0 ? rest - 360F : rest);
        // Without this, a tiny negative rest on a positive turn would become a near full spin of
        // about 360.
        if (Math.abs(rest) < 1.0e-3F) step = 0.0F;   // already facing the landing yaw
        dragon.setFacing(from + Mth.m_14036_(step, -9.0F, 9.0F));
        boolean aligned = Math.abs(Mth.m_14177_(spotYaw - dragon.facing())) < 1.0e-3F;

        // Clamped between the spot height and the lower of the current height and the clip's
        // flight top.
        double top = Math.max(spot.f_82480_, Math.min(at.f_82480_, flightTop(dragon.clip())));
        place(new Vec3(spot.f_82479_, top, spot.f_82481_));
        if (!aligned) return;
        // Sinks 0.6 a tick only once aligned; from 6 blocks up that is 10 ticks.
        double y = Math.max(spot.f_82480_, top - 0.6);
        place(new Vec3(spot.f_82479_, y, spot.f_82481_));
        if (y <= spot.f_82480_ + 1.0e-6) {
            enter(StormherdEntity.State.LAND);
            say(level, SoundEvents.f_11893_, 6.0F, 0.35F, spot);
        }
    }

    /** The touchdown: dust and sound, then a slam that hits whoever stands in front. */
    private void tickLand(ServerLevel level, StormArena arena) {
        int t = clip();
        if (t == StormherdTimes.tick(1.0)) {
            Sfx.vfx(level, "storm_touchdown", dragon.m_20182_(), Sfx.UP, (float) scale());
            say(level, SoundEvents.f_11668_, 4.0F, 0.5F, dragon.m_20182_());
            say(level, SoundEvents.f_12474_, 4.0F, 0.5F, dragon.m_20182_());
        }
        if (t == StormherdTimes.tick(1.35)) {
            net.minecraft.world.phys.Vec3 centre = StormherdMoves.frame(
                    dragon.m_20182_(), dragon.facing(),
                    1.5 * scale(), 0, 0);
            Sfx.vfx(level, "storm_touchdown", centre, Sfx.UP, (float) (1.6 * scale()));
            say(level, SoundEvents.f_11668_, 4.0F, 0.5F, centre);
            // A returning landing still shows dust and sound but hits no one.
            if (!returning)
                for (LivingEntity victim : inCircle(level, centre,
                        9.0 * scale(), 0, 4.0 * scale() + 1.0)) {
                    hit(level, victim, level.m_269111_().m_269333_(dragon), 14, false, centre, 1.0);
                }
        }
        if (t >= 48) afterLanding(level, arena);
    }

    /** What follows a touchdown: sleep or drink at the socket, the opener, or a ground round. */
    private void afterLanding(ServerLevel level, StormArena arena) {
        groundStays = 0;
        // Sleep and drink need the body within 1.5 of the drink spot. The opener fires wherever it
        // lands.
        boolean onSpot = dragon.m_20182_().m_82554_(drinkSpot(level, arena)) < 1.5;
        if (plan == Plan.SLEEP && onSpot) { fallAsleep(level); return; }
        if (plan == Plan.DRINK && onSpot) {
            plan = Plan.NONE;
            enter(StormherdEntity.State.DRINK);
            return;
        }
        if (plan == Plan.OPENER) {
            plan = Plan.NONE;
            opener(level, arena);
            return;
        }
        startGroundRound();
        enter(StormherdEntity.State.GROUND);
        pause = groundPause();
    }

    // — The ground round ——————————————————————————

    private void startGroundRound() {
        roundAir = false;
        // The phase is clamped to 1..3, so a phase of 0 uses the first row and any phase above 3
        // uses the last.
        int[] band = GROUND_MOVES[Mth.m_14045_(dragon.phase(), 1, 3) - 1];
        // Inclusive band: phase 2 gives 3 or 4 moves. The band's second value must not be below
        // the first, or nextInt throws.
        roundLeft = band[0] + random.nextInt(band[1] - band[0] + 1);
        callThisRound = false;
        repositions = 0;
        movesThisRound = 0;
        pause = groundPause();
    }

    private int groundPause() {
        int[] band = GROUND_PAUSE[Mth.m_14045_(dragon.phase(), 1, 3) - 1];
        return pauseOf(band[0], band[1]);
    }

    private void tickGround(ServerLevel level, StormArena arena) {
        // Keep the feet on the ground.
        dragon.m_6034_(dragon.m_20185_(), groundY(arena), dragon.m_20189_());
        // A forced move starts before any pause is counted down.
        if (forced != null) { startForced(level, arena); return; }
        // A pending phase skips the pause, so decideGround reaches the opener at once.
        if (pause > 0 && pendingPhase <= dragon.phase()) { pause--; return; }
        decideGround(level, arena);
    }

    /** The height the body stands at: the socket's when on it, else the arena floor. */
    private double groundY(StormArena arena) {
        Vec3 at = dragon.m_20182_();
        // The same 1.5 radius as in afterLanding, so a dragon landed on the socket keeps the
        // socket height.
        return Math.hypot(at.f_82479_ - arena.socket.f_82479_, at.f_82481_ - arena.socket.f_82481_) < 1.5
                ? arena.socket.f_82480_ : arena.floor;
    }

    private void decideGround(ServerLevel level, StormArena arena) {
        // Cleared so that a move chosen here keeps the dive fit check.
        wasForced = false;
        if (pendingPhase > dragon.phase()) { opener(level, arena); return; }
        // With no fighters the round is not spent; it only waits 20 ticks.
        if (fighters.isEmpty()) { pause = 20; return; }
        if (roundLeft <= 0) { endGroundRound(level, arena); return; }

        LivingEntity target = chooseTarget(arena);
        StormherdEntity.Move move = pickGround(level, arena);
        // No move reaches anyone, so nothing is taken from the round. Repositions are counted
        // instead and reset when a move begins.
        if (move == null) { reposition(level, arena, target); return; }

        roundLeft--;
        repositions = 0;
        movesThisRound++;
        // Lash and Buffet aim only at a fighter in their zone, possibly none. Call takes the
        // chosen target. Other moves fall back to it.
        LivingEntity on = switch (move) {
            case LASH, BUFFET -> fighterIn(level, arena, move);
            case CALL -> target;
            default -> {
                LivingEntity in = fighterIn(level, arena, move);
                yield in != null ? in : target;
            }
        };
        begin(level, arena, move, on);
    }

    /** Ends a ground round: a Tempest, a drink, another ground round, or a takeoff. */
    private void endGroundRound(ServerLevel level, StormArena arena) {
        // Tempest needs 7200 fight ticks and 1200 since the last one. lastTempest starts at half
        // of Integer.MIN_VALUE, so the first check passes without the subtraction overflowing.
        if (fightTicks >= 7200 && fightTicks - lastTempest >= 1200
                && fits(level, "Tempest", dragon.m_20182_(), dragon.facing())) {
            startTempest(level, arena);
            return;
        }
        // afterDrink is read and cleared here, so it affects only the first round end after a
        // drink.
        boolean drank = afterDrink;
        afterDrink = false;
        if (dragon.charge() < 15.0F && !drank && mayDrink()) {
            goDrink(level, arena);
            return;
        }
        roundLeft = 0;
        plan = Plan.NONE;
        // Stay down when nothing fits in the air and a fighter is still close.
        if (!drank && groundStays < 2 && !airFits()
                && movesThisRound > 0 && fighterWithin(24.0 * scale())) {
            groundStays++;
            startGroundRound();
            enter(StormherdEntity.State.GROUND);
            return;
        }
        groundStays = 0;
        takeoffFrom(level, arena);
    }

    /** Whether a drink is allowed: the last one paid enough, or enough time has passed since it. */
    private boolean mayDrink() {
        // Example: a drink that paid 3 and ended at fight tick 1000 allows the next drink only
        // from tick 1600.
        return lastDrinkPaid >= 5 || fightTicks - lastDrinkEnd >= 600;
    }

    private boolean fighterWithin(double blocks) {
        Vec3 at = dragon.m_20182_();
        for (Player fighter : fighters) {
            if (Math.hypot(fighter.m_20185_() - at.f_82479_, fighter.m_20189_() - at.f_82481_) <= blocks) return true;
        }
        return false;
    }

    /**
     * Come around to a target no move reaches: a large angle means turn, otherwise walk.
     * Bounded, and ends the round when it cannot.
     */
    private void reposition(ServerLevel level, StormArena arena, @Nullable LivingEntity target) {
        // Two repositions without a move, or no target, end the round.
        if (target == null || repositions >= 2) {
            roundLeft = 0;
            endGroundRound(level, arena);
            return;
        }
        repositions++;
        float desired = StormherdMoves.yawToward(dragon.m_20182_(), target.m_20182_());
        float delta = Mth.m_14177_(desired - dragon.facing());
        // Beyond 45 degrees the dragon turns a quarter. The turn must fit, the body must be clear
        // at the new yaw, and a takeoff must still fit there.
        if (Math.abs(delta) > 45) {
            float quarter = dragon.facing() + (delta < 0 ? -90F : 90F);
            String turn = delta < 0 ? "Turn_L" : "Turn_R";
            Vec3 at = dragon.m_20182_();
            if (fits(level, turn, at, dragon.facing())
                    && bodyClear(level, arena, at, quarter)
                    && fits(level, "Takeoff", at, quarter)) {
                enter(StormherdEntity.State.TURN, turn);
            } else {
                roundLeft = 0;
                endGroundRound(level, arena);
            }
        } else {
            if (!canWalk(level)) { roundLeft = 0; endGroundRound(level, arena); return; }
            walkGoal = new Vec3(target.m_20185_(), arena.floor, target.m_20189_());
            enter(StormherdEntity.State.WALK);
        }
    }

    /** Whether the first frames of the walk fit where the dragon stands. */
    private boolean canWalk(ServerLevel level) {
        // Only walk frames 0 to 2 are tested.
        return fits(level, "Walk", 0, 2, dragon.m_20182_(), dragon.facing());
    }

    /**
     * The ground move with the most fighters in its zone; ties go to the earlier move in the
     * list. From phase 2, Call is tried first.
     */
    @Nullable
    private StormherdEntity.Move pickGround(ServerLevel level, StormArena arena) {
        int phase = dragon.phase();

        // From phase 2, Call is tried once per round at one chance in four, with charge at least
        // 20 and a fighter under open sky.
        if (phase >= 2 && !callThisRound && dragon.charge() >= 20.0F
                && random.nextInt(4) == 0 && allowed(StormherdEntity.Move.CALL)
                && anyUnderSky(level)
                && moveFits(level, StormherdEntity.Move.CALL, null)) {
            return StormherdEntity.Move.CALL;
        }

        StormherdEntity.Move best = null;
        int bestCount = 0;
        // The order settles ties, since only a strictly larger count replaces the best.
        StormherdEntity.Move[] order = {
                StormherdEntity.Move.LUNGE, StormherdEntity.Move.RAKE,
                StormherdEntity.Move.BEAM, StormherdEntity.Move.BUFFET,
                StormherdEntity.Move.LASH};
        for (StormherdEntity.Move move : order) {
            if (!allowed(move)) continue;
            if (move == StormherdEntity.Move.BEAM && dragon.charge() < 25.0F) continue;
            if (move == StormherdEntity.Move.LASH && arena.hasHorn) {
                // The tail swings around the hips, so the hips must keep clear of the horn.
                Vec3 trunk = pose().get(StormherdPose.Point.HIPS);
                if (!arena.clearOfHorn(trunk,
                        19.0 - arena.hornKeep)) {
                    continue;
                }
            }
            int count = 0;
            for (Player fighter : fighters) {
                if (inZone(level, arena, move, fighter)) count++;
            }
            // bestCount starts at 0, so a move with nobody in its zone is never picked, and null
            // means no move reaches anyone.
            if (count > bestCount && moveFits(level, move, fighterIn(level, arena, move))) {
                bestCount = count;
                best = move;
            }
        }
        return best;
    }

    /** One of the fighters standing in the move's zone, to aim it at. */
    @Nullable
    private LivingEntity fighterIn(ServerLevel level, StormArena arena, StormherdEntity.Move move) {
        for (Player fighter : fighters) {
            if (inZone(level, arena, move, fighter)) return fighter;
        }
        return null;
    }

    /** Whether any fighter stands under open sky. */
    private boolean anyUnderSky(ServerLevel level) {
        for (Player fighter : fighters) {
            if (StormRules.openSky(level, new Vec3(fighter.m_20185_(),
                    fighter.m_20191_().f_82292_, fighter.m_20189_()))) return true;
        }
        return false;
    }

    /** Whether the target stands where the move lands. The zones grow with scale. */
    public boolean inZone(ServerLevel level, StormArena arena, StormherdEntity.Move move, LivingEntity target) {
        double s = scale();
        Vec3 at = dragon.m_20182_();
        // off[0] is the distance ahead and off[1] the distance to the side. An angle of 0 is
        // straight ahead.
        double[] off = StormherdMoves.local(at, dragon.facing(), target.m_20182_());
        double ahead = off[0];
        double side = off[1];
        double dist = Math.hypot(ahead, side);
        double angle = Math.toDegrees(Math.atan2(side, ahead));
        return switch (move) {
            // At scale 1 Lunge reaches a ring 11 to 18 blocks out within 20 degrees of the nose.
            // At scale 2 it reaches 22 to 36.
            case LUNGE -> Math.abs(angle) <= 20.0
                    && dist >= 11.0 * s && dist <= 18.0 * s;
            // Two areas: a band to either side, 4 to 13 out, and a strip 4 wide in front reaching
            // 10 ahead.
            case BUFFET -> (ahead >= -6.0 * s && ahead <= 6.5 * s
                            && Math.abs(side) >= 4 * s && Math.abs(side) <= 13.0 * s)
                    || (Math.abs(side) <= 4 * s && ahead >= -6.0 * s
                            && ahead <= 10.0 * s);
            case BEAM -> Math.abs(angle) <= 45.0
                    && dist >= 12.0 * s && dist <= 40.0 * s
                    && StormRules.blocked(level, dragon,
                        pose().get(StormherdPose.Point.MOUTH),
                        target.m_20182_().m_82520_(0, 1.0, 0)) == null;
            // The side range is uneven: 4 one way, 6 the other.
            case RAKE -> ahead >= 8 * s && ahead <= 15.5 * s
                    && side >= -4.0 * s && side <= 6.0 * s;
            case LASH -> {
                Vec3 trunk = pose().get(StormherdPose.Point.HIPS);
                double trunkDist = Math.hypot(target.m_20185_() - trunk.f_82479_, target.m_20189_() - trunk.f_82481_);
                // Behind the dragon, measured from the hips.
                yield Math.abs(angle) > 110.0
                        && trunkDist >= 7 * s && trunkDist <= 20.0 * s;
            }
            // Call is never in the list counted by pickGround, so this false does not block it.
            default -> false;   // CALL has no zone
        };
    }

// — Turning and walking ——————————————————————————

    /** When the turn clip ends, commits the quarter turn, then takes off or goes on with the round. */
    private void tickTurn(ServerLevel level, StormArena arena) {
        // The facing changes only when the 40-tick clip ends. The clip name picks the side, so it
        // must be Turn_L or Turn_R.
        if (clip() >= 40) {
            boolean left = "Turn_L".equals(dragon.clip());
            dragon.setFacing(dragon.facing() + (left ? -90F : 90F));
            if (toTakeoff) {
                takeoffFrom(level, arena);
            } else {
                enter(StormherdEntity.State.GROUND);
                pause = 4;
            }
        }
    }

    /** Turn toward the goal, step forward when the body fits, and stop when the goal comes. */
    private void tickWalk(ServerLevel level, StormArena arena) {
        Vec3 at = dragon.m_20182_();
        boolean toDrink = plan == Plan.DRINK && !toTakeoff;
        Vec3 goal = walkGoal;
        double toGoal = Math.hypot(goal.f_82479_ - at.f_82479_, goal.f_82481_ - at.f_82481_);
        float desired = StormherdMoves.yawToward(at, goal);
        float yaw = turn(dragon.facing(), desired, 1.5F);
        net.minecraft.world.phys.Vec3 look = StormherdMoves.forward(yaw);
        // The stride never overshoots the goal; at scale 2 it is 0.275 a tick.
        double stride = Math.min(0.1375 * scale(), toGoal);
        Vec3 next = at.m_82549_(look.m_82490_(stride));
        // Close to the drink spot the body eases to its height; elsewhere it stays on the floor.
        double y = toDrink && toGoal < 3.0 ? Mth.m_14139_(0.25, at.f_82480_, goal.f_82480_) : arena.floor;
        Vec3 arriving = new Vec3(next.f_82479_, y, next.f_82481_);
        // The walk frame the next step shows.
        int frame = (clip() + 1) % Math.max(1, StormFit.last("Walk"));
        // A drink walk skips clearance and takeoff checks. A takeoff walk skips only the takeoff
        // check. Any other step must leave room to take off.
        boolean go = (toDrink || isClear(level, arena, next))
                && fits(level, "Walk", frame, frame, arriving, yaw)
                && (toDrink || bodyClear(level, arena, arriving, yaw))
                && (toDrink || toTakeoff || fits(level, "Takeoff", arriving, yaw));
        if (go) {
            dragon.setFacing(yaw);
            place(arriving);
        }
        if ((clip() % 12) == 0) say(level, SoundEvents.f_12361_, 2.0F, 0.6F, at);
        double nearGoal = Math.hypot(goal.f_82479_ - dragon.m_20185_(), goal.f_82481_ - dragon.m_20189_());
        if (toDrink) {
            // Within 0.6 the dragon snaps onto the drink spot with the arena's facing. Blocked, or
            // after 400 ticks, it takes off instead.
            if (nearGoal <= 0.6) { place(drinkSpot(level, arena)); dragon.setFacing(arena.facing); plan = Plan.NONE; enter(StormherdEntity.State.DRINK); }
            else if (!go || stateTicks >= 400) takeoffFrom(level, arena);
            return;
        }
        if (plan == Plan.EARTHING) {
            if (nearGoal <= 0.3 || !go || stateTicks >= 200) {
                plan = Plan.NONE;
                earthingOrRound(level, arena, false);
            }
            return;
        }
        if (toTakeoff) {
            // A takeoff walk ends as soon as a takeoff fits.
            if (nearGoal <= 0.3 || !go || stateTicks >= 200
                    || fits(level, "Takeoff", dragon.m_20182_(), dragon.facing())) {
                takeoffFrom(level, arena);
            }
            return;
        }
        // At scale 1 the walk stops within 3 blocks, or after 60 ticks.
        double near = 2.0 * scale() + 1;
        if (nearGoal <= near || !go || stateTicks >= 60) {
            enter(StormherdEntity.State.GROUND);
            pause = 2;
        }
    }

}
