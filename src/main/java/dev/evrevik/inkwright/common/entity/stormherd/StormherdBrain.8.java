package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.spell.Sfx;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

/**
 * The part of the Stormherd that decides: its fight state, its bolts, its moves and where it
 * may stand or fly without its animated body running into the level.
 */
public final class StormherdBrain {

    private final StormherdEntity dragon;
    /** The lightning rods bolts are drawn to. */
    private final StormRules.Rods rods = new StormRules.Rods();
    /** The boss bar the players watch. */
    private final ServerBossEvent bar = new ServerBossEvent(Component.m_237115_("boss.inkwright.stormherd"),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    private StormherdEntity.State state = StormherdEntity.State.SLEEP;
    private boolean loadedAwake;
    /** The phase the pending opener belongs to. */
    private int pendingPhase;
    /** Everyone the current bolt has touched, so a stroke is felt once. */
    private final Set<UUID> struck = new HashSet<>();
    /** Where WALK is heading. */
    private Vec3 walkGoal = Vec3.f_82478_;
    /** Entities linked to the dragon, to be unlinked when it goes. */
    private final List<LivingEntity> linked = new ArrayList<>();
    /** Cached drink spot, valid for {@link #drinkArena} and {@link #drinkPhase}. */
    @Nullable
    private Vec3 drinkSpot;
    @Nullable
    private StormArena drinkArena;
    private boolean drinkPhase;
    /** How many times the takeoff has been put off to find room for it. */
    private int takeoffTries;
    private boolean toTakeoff;
    /** Ticks the flight position has been held in place. */
    private int held;

    /** Clears the boss bar, kills the effect and unlinks every linked entity when the dragon is removed. */
    public void removed() {
        bar.m_7706_();
        ServerLevel level = (ServerLevel) dragon.m_9236_();
        killElmo(level);
        // Walks a copy, so linked may change during unlinking without breaking the loop.
        for (LivingEntity l : List.copyOf(linked)) {
            unlink(level, l);
        }
    }

    public void unseen(ServerPlayer player) {
        bar.m_6539_(player);
    }

    /** The display toggle was changed; make the brain's state match. */
    public void displayChanged(boolean on) {
        if (on) {
            bar.m_7706_();
            state = StormherdEntity.State.DISPLAY;
            dragon.setFightState(StormherdEntity.State.DISPLAY);
        } else {
            fallAsleep((ServerLevel) dragon.m_9236_());
        }
    }

    /** Stores whether the dragon was awake, unless it is on display. */
    public void save(CompoundTag tag) {
        // A dragon on display is always saved as not awake.
        tag.m_128379_("Awake", awake() && !dragon.display());
    }

    /** Restores the dragon asleep (or on display) and remembers whether it was saved awake. */
    public void load(CompoundTag tag) {
        // On display, loadedAwake is left untouched and the sleep clip is not started.
        if (dragon.display()) {
            state = StormherdEntity.State.DISPLAY;
            return;
        }
        state = StormherdEntity.State.SLEEP;
        dragon.setFightState(StormherdEntity.State.SLEEP);
        // Restarts the sleep clip only when it is not already playing.
        if (!StormherdEntity.State.SLEEP.clip().equals(dragon.clip())) {
            dragon.animateFresh(StormherdEntity.State.SLEEP.clip(), true);
        }
        loadedAwake = tag.m_128471_("Awake");
    }

    /** Casts a bolt from {@code from} at {@code aim}; a conductor near the aim takes it, otherwise
     *  it strikes the ground under the aim. Returns what the bolt reports. */
    public boolean boltAt(Vec3 from, Vec3 aim, float damage, boolean charged) {
        ServerLevel level = (ServerLevel) dragon.m_9236_();
        StormArena area = arena();
        // Cleared per bolt, so a target can be struck once by each new bolt.
        struck.clear();
        StormRules.Receiver r = StormRules.conductor(level, area, rods, aim, true);
        Vec3 top = r == null ? groundUnder(level, aim, area) : r.top();
        return dragonsBolt(level, area, from, r, top, damage, charged, "storm_bolt");
    }

    /** Drops a bolt from the sky at {@code aim}; rods may take it. */
    public void skyBoltAt(Vec3 aim, float damage) {
        struck.clear();
        skyBolt((ServerLevel) dragon.m_9236_(), arena(), aim, damage, true);
    }

    /** Picks up to {@code n} air or ground moves, remembering each one picked. */
    public List<StormherdEntity.Move> chooseMany(boolean air, int n) {
        ServerLevel level = (ServerLevel) dragon.m_9236_();
        StormArena area = arena();
        List<StormherdEntity.Move> out = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            StormherdEntity.Move m = air ? pickAir(level, area) : pickGround(level, area);
            // Picks that come back null are dropped, so fewer than n moves may return. Each pick
            // is remembered before the next is made.
            if (m != null) {
                remember(m);
                out.add(m);
            }
        }
        return out;
    }

    /** Runs the arena census right away. */
    public void censusNow() {
        census((ServerLevel) dragon.m_9236_(), arena());
    }

    /**
     * The ceiling, measured from the floor: unlimited before the fight, 60 blocks in phase one,
     * lowering to 22 over the first 60 ticks of phase two, and 22 from phase three on.
     */
    public double capOver() {
        int phase = dragon.phase();
        if (phase <= 0) return Double.POSITIVE_INFINITY;
        if (phase == 1) return 60.0;
        // f is the share of the first 60 ticks since phase two began, clamped to 0..1, so the
        // ceiling slides linearly from 60 down to 22. For example, 30 ticks in gives f = 0.5 and a
        // cap of 41. From phase three f is fixed at 1.
        double f = phase >= 3 ? 1.0
                : Mth.m_14008_((dragon.m_9236_().m_46467_() - dragon.phaseSince()) / 60.0, 0.0, 1.0);
        return Mth.m_14139_(f, 60.0, 22.0);
    }

    public double ceiling() {
        // Sits a quarter block under the cap. With the floor at 64 in phase one this gives 123.75.
        // Before the fight the cap is infinite, so the ceiling is too.
        return arena().floor + capOver() - 0.25;
    }

    /** The highest the feet may be for the given clip to stay under the ceiling. */
    private double flightTop(String clip) {
        return ceiling() - StormFit.top(clip, dragon.renderScale());
    }

    /** Whether the hover bolt and the dive both stay under this phase's ceiling. */
    public boolean airFits() {
        StormArena area = arena();
        float sc = dragon.renderScale();
        double hover = height(area, 10.0) + StormFit.top("Bolt", sc);
        // The dive is measured from the low circling height, scaled by size, down to the floor.
        double dive = diveTop(area.floor + area.circleLow * scale(), area.floor);
        return hover <= ceiling() && dive <= ceiling();
    }

    /**
     * The highest the body reaches over the Dive clip, descending from {@code fromY} to
     * {@code toY} over the first 20 ticks.
     */
    private double diveTop(double fromY, double toY) {
        float sc = dragon.renderScale();
        double best = -Double.MAX_VALUE;
        for (int t = 0; t <= StormFit.last("Dive"); t++) {
            // The body descends linearly for 20 ticks, then stays at toY for the rest of the clip.
            // For example, from 80 to 64 it is at 72 at tick 10.
            double y = t <= 20 ? Mth.m_14139_(t / 20.0, fromY, toY) : toY;
            best = Math.max(best, y + StormFit.top("Dive", t, sc));
        }
        return best;
    }

    /** Airborne and still flying, not falling or dying. */
    private static boolean flying(StormherdEntity.State s) {
        return s.air() && s != StormherdEntity.State.FALL && s != StormherdEntity.State.DYING;
    }

    /** Whether the clip's frames {@code from} to {@code to} stay clear of the level at this spot and facing. */
    private boolean fits(ServerLevel level, String clip, int from, int to, Vec3 feet, float facing) {
        return StormFit.clear(level, clip, from, to, feet, facing, dragon.renderScale());
    }

    /** Whether the whole clip stays clear of the level at this spot and facing. */
    private boolean fits(ServerLevel level, String clip, Vec3 feet, float facing) {
        return fits(level, clip, 0, StormFit.last(clip), feet, facing);
    }

    /** Whether the move's clip fits where the dragon stands; a lunge at a target is also checked
     *  at the facing it will have turned to. */
    private boolean moveFits(ServerLevel level, StormherdEntity.Move m, @Nullable LivingEntity on) {
        Vec3 feet = dragon.m_20182_();
        float f = dragon.facing();
        String clip = m.state.clip();
        if (!fits(level, clip, feet, f)) return false;
        if (m == StormherdEntity.Move.LUNGE && on != null) {
            float want = StormherdMoves.yawToward(feet, on.m_20182_());
            // A lunge turns toward its target while it plays, so it must also fit at the facing
            // reached after that turn.
            float tracked = turn(f, want, 3.0F * StormherdTimes.tick(0.6));
            return fits(level, clip, feet, tracked);
        }
        return true;
    }

    /**
     * Where to drink: the first step forward from the arena socket where drinking, idling,
     * sleeping, taking off and (from phase three) collapsing all fit; failing that the first
     * step where drinking fits, else the socket itself. Cached per arena and phase-three flag.
     */
    public Vec3 drinkSpot(ServerLevel level, StormArena area) {
        // The cache holds only for the same arena instance and the same side of phase three. This
        // is because crossing into phase three adds the collapse checks.
        if (drinkSpot != null && drinkArena == area && drinkPhase == (dragon.phase() >= 3)) {
            return drinkSpot;
        }
        Vec3 f = StormherdMoves.forward(area.facing);
        Vec3 found = null;
        Vec3 drinkOnly = null;
        // Tries nine spots, i = 0..8, each half a block times the scale (at least 1) apart. At
        // scale 1 the last is 4 blocks ahead of the socket.
        for (int i = 0; i <= 8 && found == null; i++) {
            Vec3 q = area.socket.m_82549_(f.m_82490_(i * 0.5 * Math.max(1.0, scale())));
            // Close to the socket it keeps the socket's height, further out it stands on the floor.
            q = new Vec3(q.f_82479_, Math.hypot(q.f_82479_ - area.socket.f_82479_,
                    q.f_82481_ - area.socket.f_82481_) < 1.5 ? area.socket.f_82480_ : area.floor, q.f_82481_);
            if (fits(level, "Drink", q, area.facing)) {
                if (drinkOnly == null) drinkOnly = q;
                if (fits(level, "Idle", q, area.facing) && fits(level, StormherdEntity.State.SLEEP.clip(), q, area.facing)
                        && fits(level, "Takeoff", q, area.facing) && collapseFits(level, q, area.facing)) {
                    found = q;
                    break;
                }
            }
        }
        // Falls back in order: the spot where everything fits, then the first spot where drinking
        // fits, then the socket.
        drinkSpot = found != null ? found : drinkOnly != null ? drinkOnly : area.socket;
        drinkArena = area; drinkPhase = dragon.phase() >= 3;
        return drinkSpot;
    }

    /**
     * Takes off, or, if the takeoff does not fit here, first walks ahead or turns a quarter to
     * where it does, for up to four tries.
     */
    private void takeoffFrom(ServerLevel level, StormArena area) {
        Vec3 feet = dragon.m_20182_();
        float f = dragon.facing();
        // After four put-offs the check is skipped and it takes off where it stands. Every path
        // that takes off resets the count.
        if (takeoffTries < 4
                && !fits(level, "Takeoff", feet, f)) {
            takeoffTries++; toTakeoff = true;
            // Step straight ahead from where the dragon stands.
            Vec3 ahead = StormherdMoves.forward(f);
            boolean walks = canWalk(level);
            for (int d = 2; d <= 14 && walks; d += 2) {
                // Tries 2, 4, ... 14 blocks ahead at scale 1. The distances scale with size, but
                // at least by half.
                Vec3 q = feet.m_82549_(ahead.m_82490_(d * Math.max(0.5, scale())));
                q = new Vec3(q.f_82479_, area.floor, q.f_82481_);
                if (isClear(level, area, q) && fits(level, "Takeoff", q, f) && bodyClear(level, area, q, f)) {
                    walkGoal = q; enter(StormherdEntity.State.WALK); return;
                }
            }
            // Otherwise turn a quarter, left first, where the turn and the takeoff both fit.
            for (boolean left : new boolean[] { true, false }) {
                float g = f + (left ? -90f : 90f);
                String clip = left ? "Turn_L" : "Turn_R";
                if (fits(level, clip, feet, f) && fits(level, "Takeoff", feet, g)
                        && bodyClear(level, area, feet, g)) {
                    enter(StormherdEntity.State.TURN, clip);
                    return;
                }
            }
            // It cannot walk and no quarter turn fits, so it takes off where it stands.
            if (!walks) { takeoffTries = 0; toTakeoff = false; enter(StormherdEntity.State.TAKEOFF); return; } // nowhere to step
            // It can walk but nothing nearby fits, so it heads for the arena middle and retries
            // from there.
            walkGoal = new Vec3(area.middle.f_82479_, area.floor, area.middle.f_82481_);
            enter(StormherdEntity.State.WALK); return;
        }
        takeoffTries = 0; toTakeoff = false;
        enter(StormherdEntity.State.TAKEOFF);
    }

    /** A landing near {@code p} where the pending phase's opener clip also fits; any landing otherwise. */
    private Vec3 openerLanding(ServerLevel level, StormArena area, Vec3 p, float facing) {
        String clip = openerClip(pendingPhase);
        Vec3 q = nearestThat(level, area, p, 16, at -> landsAt(level, area, at, facing) && fits(level, clip, at, facing));
        // If no spot within 16 rings also fits the opener, it lands anywhere and drops the opener
        // check.
        return q != null ? q : landing(level, area, p, facing);
    }

    /** TEMPEST opens phase three and later, CALL the others. */
    private static String openerClip(int phase) { return phase >= 3 ? StormherdEntity.State.TEMPEST.clip() : StormherdEntity.State.CALL.clip(); }

    /** Whether the dragon can descend to, land at, stand at and take off from this point. */
    private boolean landsAt(ServerLevel level, StormArena area, Vec3 q, float yaw) {
        // Cheap single-frame checks first.
        if (!fits(level, "Idle", 0, 0, q, yaw))      return false;
        if (!fits(level, "Land", 20, 20, q, yaw))    return false;
        if (!fits(level, "Takeoff", 22, 22, q, yaw)) return false;
        if (!fits(level, "Idle", 50, 50, q, yaw))    return false;
        // The landing is approached from above, so the hover must fit at approach height over the
        // spot as well as at it.
        Vec3 over = new Vec3(q.f_82479_, approachHeight(area), q.f_82481_);
        if (!fits(level, "Hover", q, yaw))           return false;
        if (!fits(level, "Hover", over, yaw))        return false;  // it descends through this column
        if (!fits(level, "Land",  q, yaw))           return false;
        if (!fits(level, "Idle",  q, yaw))           return false;
        if (!fits(level, "Takeoff",     q, yaw))     return false;
        if (!collapseFits(level, q, yaw))            return false;
        return true;
    }

    /** From phase three, whether crashing, lying grounded and rising again fit here. */
    private boolean collapseFits(ServerLevel level, Vec3 q, float yaw) {
        if (dragon.phase() < 3) return true;
        return fits(level, "Crash", q, yaw) && fits(level, "Grounded", q, yaw) && fits(level, "Rise", q, yaw);
    }

    /** Which way to turn (1 or -1) so a hovering sweep from {@code from} to {@code to} stays clear;
     *  the shorter way if neither does. */
    private int clearTurn(ServerLevel level, Vec3 at, float from, float to) {
        float rest = Mth.m_14177_(to - from);
        int shorter = rest >= 0 ? 1 : -1;
        for (int dir : new int[] { shorter, -shorter }) {
            // Positive dir turns through positive degrees. If the shorter way is negative it goes
            // the long way round. For example, rest = -30 gives +330 for dir 1 and -30 for dir -1.
            float sweep = dir > 0 ? (rest < 0 ? rest + 360f : rest) : (rest > 0 ? rest - 360f : rest);
            // Check the sweep in steps of at most nine degrees.
            boolean ok = true;
            // 330 degrees gives 37 steps of under nine degrees each. A zero sweep gives no steps
            // and counts as clear.
            int steps = (int) Math.ceil(Math.abs(sweep) / 9f);
            for (int k = 1; k <= steps && ok; k++) {
                float yaw = from + sweep * k / steps;
                int t = clip() + k;
                // Each step samples the Hover frame one tick further on. It wraps at the clip's
                // last frame, and the Math.max keeps a single-frame clip from dividing by zero.
                ok = fits(level, "Hover", t % Math.max(1, StormFit.last("Hover")), t % Math.max(1, StormFit.last("Hover")), at, yaw);
            }
            if (ok) return dir;
        }
        return shorter;
    }

    /** The height a landing is approached from: eight above the floor, kept under the flight top. */
    private double approachHeight(StormArena area) {
        // Never below the floor, even when the flight top is.
        return Math.max(area.floor, Math.min(height(area, 8.0), flightTop("Fly")));
    }

    /** Whether a dive from {@code from} down to {@code land} stays under the ceiling and clear of
     *  the level, and the dragon can stand, take off and collapse where it lands. */
    private boolean diveFits(ServerLevel level, Vec3 from, Vec3 land, float yaw) {
        // The ceiling and single frames are checked before the full moving Dive sweep, which costs
        // more.
        if (diveTop(from.f_82480_, land.f_82480_) > ceiling()) return false;
        if (!fits(level, "Idle", 0, 0, land, yaw))    return false;
        if (!fits(level, "Dive", 23, 23, land, yaw))  return false;
        if (!fits(level, "Dive",    40, 40, land, yaw))    return false;
        if (!fits(level, "Takeoff",     22, 22, land, yaw))    return false;
        if (!fits(level, "Idle",  50, 50, land, yaw))    return false;
        // The dive travels from its start to the landing over the first 20 ticks.
        int travel = 20;
        // The feet move along the same 20-tick path that diveTop assumes.
        if (!StormFit.clear(level, "Dive", 0, StormFit.last("Dive"),
                (IntFunction<Vec3>) t -> t <= travel ? from.m_165921_(land, (double) t / travel) : land,
                yaw, dragon.renderScale())) return false;
        if (!fits(level, "Idle", land, yaw)) return false;
        return fits(level, "Takeoff", land, yaw)     && collapseFits(level, land, yaw);
    }

    /** The nearest clear point to {@code p} that the predicate accepts, searched in widening rings. */
    @Nullable
    private Vec3 nearestThat(ServerLevel level, StormArena area, Vec3 p, int rings, Predicate<Vec3> takes) {
        Vec3 start = nearestClear(level, area, p);
        if (takes.test(start)) return start;
        for (int r = 1; r <= rings; r++) {
            // Ring r lies r blocks out and holds max(8, 6r) points: 8 at r = 1, 12 at r = 2 and 96
            // at r = 16. Ring points sit on the floor, but the start point keeps the height
            // nearestClear gave it.
            int around = Math.max(8, r * 6);
            for (int k = 0; k < around; k++) {
                double ang = Math.PI * 2 * k / around;
                Vec3 q = new Vec3(start.f_82479_ + r * Math.cos(ang), area.floor, start.f_82481_ + r * Math.sin(ang));
                if (area.inBounds(q) && isClear(level, area, q) && takes.test(q)) return q;
            }
        }
        // Nothing within the rings passed, so callers must handle null.
        return null;
    }

    /** Descends to land just short of the dive mark, facing it. */
    private void lowHop(ServerLevel level, StormArena area) {
        Vec3 at = diveMark(level, area);
        Vec3 p = dragon.m_20182_();
        Vec3 heading = new Vec3(at.f_82479_ - p.f_82479_, 0, at.f_82481_ - p.f_82481_);
        // When already over the mark there is no direction to face, so it keeps its current
        // facing.
        float yaw = heading.m_82556_() < 1.0E-6 ? dragon.facing() : StormherdMoves.yawToward(p, at);
        // Stand short of the mark along the approach.
        Vec3 want = heading.m_82556_() < 1.0E-6 ? at : at.m_82546_(heading.m_82541_().m_82490_(1.5 * scale()));
        descendTo(landing(level, area, new Vec3(want.f_82479_, area.floor, want.f_82481_), yaw), yaw, StormherdEntity.State.DESCEND);
    }

    /** The next flight position, kept between the floor and the flight top; where the current
     *  clip frame would hit the level it climbs, rises in place or slides sideways instead, and
     *  after more than 20 held ticks it moves anyway. */
    private Vec3 guarded(ServerLevel level, StormArena area, Vec3 now, Vec3 next, float facing) {
        String clip = dragon.clip();
        double top = flightTop(clip);
        Vec3 n = new Vec3(next.f_82479_, Math.max(area.floor, Math.min(next.f_82480_, top)), next.f_82481_);
        int ticks = Math.max(1, StormFit.last(clip));
        // A looping clip wraps its tick into the clip's length, and a one-shot clip uses its tick
        // as is.
        int t = dragon.loop() ? (clip() % ticks) : clip();
        if (fits(level, clip, t, t, n, facing)) { held = 0; return n; }
        // Climb at the target.
        Vec3 up = new Vec3(n.f_82479_, Math.min(now.f_82480_ + 0.3, top), n.f_82481_);
        if (up.f_82480_ > n.f_82480_ && fits(level, clip, t, t, up, facing)) { held = 0; return up; }
        // Rise in place.
        Vec3 rise = new Vec3(now.f_82479_, Math.min(now.f_82480_ + 0.3, top), now.f_82481_);
        if (rise.f_82480_ > now.f_82480_ && fits(level, clip, t, t, rise, facing)) { held = 0; return rise; }
        // Slide in the clear direction closest to the wanted one.
        Vec3 want = new Vec3(n.f_82479_ - now.f_82479_, 0, n.f_82481_ - now.f_82481_);
        // Slides at least 0.3, so a nearly stationary target still gets a real sidestep.
        double step = Math.max(0.3, want.m_82553_());
        // -2 is below any cosine, so any clear direction beats it. With no wanted direction every
        // dot is 0, and the first clear direction found wins.
        Vec3 best = null; double bestDot = -2;
        for (int k = 0; k < 8; k++) {
            double ang = Math.PI * 2 * k / 8.0;
            Vec3 dir = new Vec3(Math.cos(ang), 0, Math.sin(ang));
            Vec3 q = new Vec3(now.f_82479_ + dir.f_82479_ * step,
                    Math.max(area.floor, Math.min(now.f_82480_, top)), now.f_82481_ + dir.f_82481_ * step);
            double dot = want.m_82556_() < 1.0E-8 ? 0 : dir.m_82526_(want.m_82541_());
            if (dot > bestDot && fits(level, clip, t, t, q, facing)) { best = q; bestDot = dot; }
        }
        if (best != null) { held = 0; return best; }
        // On the 21st blocked tick in a row it moves to the clamped target even though the frame
        // does not fit, then the count restarts.
        if (++held > 20) { held = 0; return n; }
        // Holds in place horizontally, with the height still kept between the floor and the flight
        // top.
        return new Vec3(now.f_82479_, Math.max(area.floor, Math.min(now.f_82480_, top)), now.f_82481_);
    }

    /** Effect and sounds for the fight's opening, from the chest. */
    private void opening(ServerLevel level) {
        Vec3 mid = pose().get(StormherdPose.Point.CHEST);
        Sfx.vfx(level, "storm_opening", mid, Sfx.UP, (float) scale());
        say(level, SoundEvents.f_11699_, 3.0f, 1.4f, mid);
        say(level, SoundEvents.f_144243_, 2.0f, 0.9f, mid);
    }

    /** Effect, sound and screen shake for the start of a phase, from the chest. */
    private void phaseOpen(ServerLevel level, int phase) {
        Vec3 mid = pose().get(StormherdPose.Point.CHEST);
        Sfx.vfx(level, "storm_phase_open", mid, Sfx.UP, (float) scale());
        say(level, SoundEvents.f_11894_, 8.0f, phase >= 3 ? 0.35f : 0.45f, mid);
        Sfx.shake(level, mid, phase >= 3 ? 4.0f : 3.0f, 96.0, 30);
    }

    /** Shows a hit effect and plays a sound where a player's blow met a part. */
    public void partStruck(StormherdPart part, DamageSource source) {
        // Only blows caused by a player on the server show anything.
        if (!(source.m_7639_() instanceof Player) || !(dragon.m_9236_() instanceof ServerLevel level)) {
            return;
        }
        // The blow comes from the projectile if there is one, else from the attacker.
        Entity direct = source.m_7640_() != null ? source.m_7640_() : source.m_7639_();
        // A player's blow is traced from the eyes, anything else from its position.
        Vec3 from = direct instanceof Player p ? p.m_146892_() : direct.m_20182_();
        StormherdPose.Points pose = pose();
        Vec3[] core = part.core(pose);
        // The nearest point of the part's axis polyline to where the blow came from.
        Vec3 near = core[0];
        double best = Double.MAX_VALUE;
        for (int i = 0; i + 1 < core.length; i++) {
            Vec3 c = closest(core[i], core[i + 1], from);
            double d = c.m_82557_(from);
            if (d < best) { best = d; near = c; }
        }
        // Move out from the axis to the part's surface.
        Vec3 out = from.m_82546_(near);
        double len = out.m_82553_();
        // Pushes out to the part's radius, but never past the blow's origin. A blow from exactly
        // on the axis stays on the axis.
        Vec3 at = len < 1e-6 ? near : near.m_82549_(out.m_82490_(Math.min(part.radius(dragon.renderScale()), len) / len));
        // For a player the effect points from the player toward the axis, or along the look
        // direction if the player is on the axis. A moving projectile uses its velocity. Anything
        // else also points toward the axis.
        Vec3 blow = direct instanceof Player ? (len < 1e-6 ? direct.m_20154_() : out.m_82490_(-1 / len))
                : direct.m_20184_().m_82556_() > 1e-8 ? direct.m_20184_().m_82541_()
                : out.m_82490_(len < 1e-6 ? 0 : -1 / len);
        // Falls back to straight up when no direction could be formed.
        if (blow.m_82556_() < 1e-8) blow = Sfx.UP;
        boolean head = part.kind() == StormherdPart.Kind.HEAD;
        Sfx.vfx(level, head ? "storm_hit_head" : "storm_hit", at, blow, 1.0f);
        if (head) {
            say(level, SoundEvents.f_144050_, 2.0f, 1.3f, at);
        } else {
            say(level, SoundEvents.f_144245_, 1.5f, 0.7f, at);
        }
    }

    /** Nearest point of segment {@code a}-{@code b} to {@code p}. */
    private static Vec3 closest(Vec3 a, Vec3 b, Vec3 p) {
        Vec3 ab = b.m_82546_(a);
        double l2 = ab.m_82556_();
        if (l2 < 1e-12) return a;
        // Projects p onto the segment, clamped to 0..1, so the result never leaves the segment. A
        // zero-length segment returns a.
        double t = Mth.m_14008_(p.m_82546_(a).m_82526_(ab) / l2, 0, 1);
        return a.m_82549_(ab.m_82490_(t));
    }

    /** The dragon's current pose points. */
    private StormherdPose.Points pose() {
        return StormherdPose.of(dragon);
    }

    /** Plays a hostile sound at a point. */
    private void say(ServerLevel level, SoundEvent sound, float volume, float pitch, Vec3 at) {
        level.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, sound, SoundSource.HOSTILE, volume, pitch);
    }

}
