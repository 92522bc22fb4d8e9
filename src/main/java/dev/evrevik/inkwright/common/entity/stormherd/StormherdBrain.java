package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

public final class StormherdBrain {
    public static final int ALONE = 200;
    public static final int STRUCK_FOR = 300;
    public static final double STRUCK_REACH = 128.0;
    public static final double BAR_REACH = 80.0;
    public static final float PHASE_II = 0.6F;
    public static final float PHASE_III = 0.25F;
    public static final int ENRAGE_FROM = 7200;
    public static final int ENRAGE_EVERY = 1200;
    public static final double CIRCLE_SPEED = 0.6;
    public static final double SWEEP_SPEED = 0.8;
    public static final double CLIMB = 0.3;
    public static final double SINK = 0.35;
    public static final double WALK = 0.1375;
    public static final float AIR_TURN = 4.0F;
    public static final float WALK_TURN = 1.5F;
    public static final float LUNGE_TURN = 3.0F;
    public static final double HOVER_HEIGHT = 10.0;
    public static final double SWEEP_HEIGHT = 5.0;
    public static final float EXPOSED = 1.5F;
    public static final double WALK_TO_DRINK = 12.0;
    public static final float COST_BOLT = 15.0F;
    public static final float COST_FORK = 30.0F;
    public static final float COST_BEAM = 25.0F;
    public static final float COST_CALL = 20.0F;
    public static final float COST_SWEEP = 35.0F;
    public static final float COST_DIVE = 15.0F;
    public static final float COST_WIND = 10.0F;
    public static final float COST_EARTHING = 30.0F;
    public static final double LEAK_REACH = 16.0;
    public static final float LEAK_DRAIN = 8.0F;
    public static final float BOLT_DAMAGE = 13.0F;
    public static final float FORK_DAMAGE = 12.0F;
    public static final float FORK_HOP_DAMAGE = 9.0F;
    public static final float BEAM_DAMAGE = 10.0F;
    public static final float CALL_DAMAGE = 10.0F;
    public static final float LUNGE_DAMAGE = 14.0F;
    public static final float RAKE_RIGHT_DAMAGE = 10.0F;
    public static final float RAKE_LEFT_DAMAGE = 12.0F;
    public static final float LASH_DAMAGE = 12.0F;
    public static final float BUFFET_DAMAGE = 12.0F;
    public static final float SLAM_DAMAGE = 10.0F;
    public static final float DISCHARGE_DAMAGE = 16.0F;
    public static final float SWEEP_DAMAGE = 12.0F;
    public static final float DIVE_DAMAGE = 14.0F;
    public static final float LAND_DAMAGE = 14.0F;
    public static final float CRASH_DAMAGE = 14.0F;
    public static final float CAP_DAMAGE = 8.0F;
    public static final float TEMPEST_DAMAGE = 12.0F;
    public static final float FLINCH_DAMAGE = 25.0F;
    public static final int[][] AIR_PAUSE = {{14, 24}, {12, 20}};
    public static final int[][] GROUND_PAUSE = {{12, 22}, {10, 18}, {8, 14}};
    public static final int[] TAKEOFF_PAUSE = {4, 8};
    public static final int[][] AIR_MOVES = {{1, 2}, {1, 2}};
    public static final int[][] GROUND_MOVES = {{3, 3}, {3, 4}, {3, 4}};
    public static final double DESCEND_SPEED = 0.9;
    public static final double DESCEND_OVER = 8.0;
    public static final double DESCEND_SINK = 0.6;
    public static final float DESCEND_TURN = 9.0F;
    public static final double CEILING_GAP = 0.25;
    public static final float PARTY_SHARE = 0.35F;
    public static final int GROUND_STAYS = 2;
    public static final int DRINK_REST = 600;
    private static final UUID PARTY = UUID.fromString("3b4d1c7e-6a52-4f0b-9c19-5d0b7f2e8a41");
    private final StormherdEntity dragon;
    private final Random random = new Random();
    private final StormRules.Rods rods = new StormRules.Rods();
    private final ServerBossEvent bar = new ServerBossEvent(Component.m_237115_("boss.inkwright.stormherd"),
            BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);
    private StormherdEntity.State state = StormherdEntity.State.SLEEP;
    private int stateTicks;
    private boolean harmless;
    private boolean loadedAwake;
    private final List<Player> fighters = new ArrayList<>();
    private final Map<UUID, Long> struckBy = new HashMap<>();
    private int party = 1;
    private float soak = 1.0F;
    private int fightTicks;
    // far in the past, so nothing counts as recent
    private int lastTempest = Integer.MIN_VALUE / 2;
    private int pendingPhase;
    private boolean roundAir;
    private int roundLeft;
    private int airRounds;
    private boolean afterDrink;
    public static final int DIVE_EVERY = 1;
    public static final int AFTER_DRINK_MOVES = 2;
    private int pause;
    private boolean callThisRound;
    private int repositions;
    private int movesThisRound;
    private int groundStays;
    /**
     * Half of Integer.MIN_VALUE rather than MIN_VALUE itself, so subtracting it from a
     * non-negative tick count stays inside int range instead of wrapping.
     */
    private int lastDrinkEnd = Integer.MIN_VALUE / 2;
    private int lastDrinkPaid = 10;
    private int drinkPaidBefore;
    private boolean openerMoved;
    private StormherdEntity.State cameFrom = StormherdEntity.State.SLEEP;
    private int drinkCancelledBefore;
    private int turnDir;
    private final Deque<StormherdEntity.Move> recent = new ArrayDeque<>();
    @Nullable
    private StormherdEntity.Move forced;
    @Nullable
    private LivingEntity forcedTarget;
    private Plan plan = Plan.NONE;
    @Nullable
    private LivingEntity target;
    private final Set<UUID> struck = new HashSet<>();
    private int seedCount;
    private double circleAngle;
    private int laps;
    private boolean overSpot;
    private Vec3 spot = Vec3.f_82478_;
    private float spotYaw;
    private Vec3 walkGoal = Vec3.f_82478_;
    private double fallSpeed;
    private Vec3 lineFrom = Vec3.f_82478_;
    private Vec3 lineTo = Vec3.f_82478_;
    private int lastLeader;
    private Vec3 diveFrom = Vec3.f_82478_;
    private Vec3 diveLand = Vec3.f_82478_;
    private Vec3 diveStart = Vec3.f_82478_;
    private Vec3 mark = Vec3.f_82478_;
    @Nullable
    private StormEarthing.Pattern earthing;
    @Nullable
    private StormherdMoves.Ray beamRay;
    private final List<LivingEntity> marked = new ArrayList<>();
    private final Set<Integer> elmoRiding = new HashSet<>();
    private final List<LivingEntity> linked = new ArrayList<>();
    @Nullable
    private Entity forkLast;
    private Vec3 forkLastTop = Vec3.f_82478_;
    private boolean forkEnded;
    private boolean windThenBolt;
    @Nullable
    private List<StormStrikes.Strike> strikes;
    private final List<Scheduled> scheduled = new ArrayList<>();
    private float drinkDamage;
    private int drinkCancels;
    private int drinkPaid;
    private int drinkDry;
    private int drinkCancelled;
    private boolean returning;
    private final Deque<float[]> recentBlows = new ArrayDeque<>();
    private final List<LivingEntity> capMarked = new ArrayList<>();
    private int capIn = 200;
    private int leakIn = 40;
    private final Map<UUID, Long> lastStruckAt = new HashMap<>();
    @Nullable
    private Set<Long> clearFloor;
    private int deathTicks = -1;
    private int bodyBroken;
    @Nullable
    private Vec3 drinkSpot;
    @Nullable
    private StormArena drinkArena;
    private boolean drinkPhase;
    private int takeoffTries;
    private boolean toTakeoff;
    private boolean wasForced;
    private int held;
    @Nullable
    private StormherdEntity.Move nextHover;
    private boolean thenGrounded;
    private boolean fellToDeath;

    private record Scheduled(int at, Vec3 aim, Vec3 from, boolean sky, float damage, boolean rods) {}

    public StormherdBrain(StormherdEntity dragon) {
        this.dragon = dragon;
    }

    private enum Plan { NONE, DRINK, OPENER, SLEEP, EARTHING }

    public StormherdEntity.State state() {
        return state;
    }

    public int stateTicks() {
        return stateTicks;
    }

    public boolean harmless() {
        return harmless;
    }

    public void setHarmless(boolean on) {
        harmless = on;
    }

    public StormRules.Rods rods() {
        return rods;
    }

    public boolean awake() {
        // DISPLAY counts as asleep, so it is never treated as fighting.
        return state != StormherdEntity.State.SLEEP && state != StormherdEntity.State.DISPLAY;
    }

    public int party() {
        return party;
    }

    public float soak() {
        return soak;
    }

    public List<Player> fighters() {
        return fighters;
    }

    public @Nullable LivingEntity target() {
        return target;
    }

    public int fightTicks() {
        return fightTicks;
    }

    public float drinkThreshold() {
        // The threshold grows by PARTY_SHARE of the base for each fighter past the first: a party
        // of 1 gives 30, a party of 3 gives 30 * 1.7 = 51.
        float barrels = 1.0F + PARTY_SHARE * (party - 1);
        return 30.0F * barrels;
    }

    public int drinkCancels() {
        return drinkCancels;
    }

    public int drinkPaid() {
        return drinkPaid;
    }

    public int drinkDry() {
        return drinkDry;
    }

    public int drinkCancelled() {
        return drinkCancelled;
    }

    public boolean isMarked(Entity entity) {
        // elmoRiding is keyed by integer entity ids, not UUIDs.
        return elmoRiding.contains(entity.m_19879_());
    }

    public ServerBossEvent bar() {
        return bar;
    }

    public @Nullable StormEarthing.Pattern earthing() {
        return earthing;
    }

    public @Nullable List<StormStrikes.Strike> strikes() {
        return strikes;
    }

    public void enter(StormherdEntity.State next) {
        // Plays the state's own default clip.
        enter(next, next.clip());
    }

    private void enter(StormherdEntity.State next, String clip) {
        var was = state;
        // Only WALK and TURN keep a pending takeoff and an EARTHING plan alive. Entering any other
        // state drops both, so a walk toward a takeoff can be interrupted without the takeoff
        // firing later.
        if (next != StormherdEntity.State.WALK && next != StormherdEntity.State.TURN) {
            toTakeoff = false;
            if (plan == Plan.EARTHING) {
                plan = Plan.NONE;
            }
        }
        // cameFrom must be taken before state is overwritten, because onEnter reads it to tell
        // where GROUNDED was reached from.
        cameFrom = was;
        state = next;
        stateTicks = 0;
        dragon.animateFresh(clip, next.loop());
        dragon.setFightState(next);
        onEnter(next);
    }

    private void onEnter(StormherdEntity.State next) {
        var level = (ServerLevel) dragon.m_9236_();
        switch (next) {
            case DRINK -> {
                drinkDamage = 0.0F;
                drinkCancels = 0;
                // These snapshot the running totals as this drink starts, so the drink's own paid
                // and cancelled counts can later be taken as differences.
                drinkPaidBefore = drinkPaid;
                drinkCancelledBefore = drinkCancelled;
                opening(level);
                drinkBolt(level, 0);
            }
            case CRASH, FLINCH -> opening(level);
            case GROUNDED -> {
                // CRASH and FLINCH already call opening when they are entered. Skipping it here
                // stops a second opening when they lead into GROUNDED.
                if (cameFrom != StormherdEntity.State.CRASH && cameFrom != StormherdEntity.State.FLINCH) {
                    opening(level);
                }
            }
            case BOLT -> say(level, SoundEvents.f_11767_, 3.0F, 1.4F, dragon.m_20182_());
            case FORK -> say(level, SoundEvents.f_11934_, 3.0F, 0.6F, dragon.m_20182_());
            case SWEEP_IN -> say(level, SoundEvents.f_12519_, 4.0F, 0.6F, dragon.m_20182_());
            case CALL -> say(level, SoundEvents.f_11868_, 3.0F, 0.5F, dragon.m_20182_());
            case TEMPEST -> say(level, SoundEvents.f_11880_, 5.0F, 0.4F, dragon.m_20182_());
            case CIRCLE -> {
                var a = arena();
                var p = dragon.m_20182_();
                // The start angle comes from the dragon's current position around the circle
                // centre, measured from +X toward +Z, so circling starts where the dragon already
                // is rather than jumping to a fixed point.
                circleAngle = Math.atan2(p.f_82481_ - a.circleCentre.f_82481_, p.f_82479_ - a.circleCentre.f_82479_);
            }
            default -> {
            }
        }
    }

    public void tick(ServerLevel level) {
        var a = arena();
        if (loadedAwake) {
            loadedAwake = false;
            goHome();
        }

        // && binds tighter than ||. The census runs every 10 ticks, and every 5 ticks while nobody
        // is fighting, so an empty arena notices arrivals sooner.
        if (dragon.f_19797_ % 10 == 0 || fighters.isEmpty() && dragon.f_19797_ % 5 == 0) {
            census(level, a);
        }

        stateTicks++;
        // Ticks spent flying home in RETURN do not count toward fight time.
        if (awake() && state != StormherdEntity.State.RETURN) {
            fightTicks++;
        }
        lonely();
        systems(level, a);

        switch (state) {
            case DRINK -> tickDrink(level, a);
            case CRASH -> tickCrash(level, a);
            case FLINCH -> tickFlinch(level, a);
            case GROUNDED -> tickGrounded(level, a);
            case BOLT -> tickBolt(level, a);
            case FORK -> tickFork(level, a);
            case SWEEP_IN -> tickSweepIn(level, a);
            case CALL -> tickCall(level, a);
            case TEMPEST -> tickTempest(level, a);
            case CIRCLE -> tickCircle(level, a);
            case SLEEP -> tickSleep(level, a);
            case WAKE -> tickWake(level, a);
            case TAKEOFF -> tickTakeoff(level, a);
            case HOVER -> tickHover(level, a);
            case WIND -> tickWind(level, a);
            case SWEEP -> tickSweep(level, a);
            case DIVE_IN -> tickDiveIn(level, a);
            case DIVE -> tickDive(level, a);
            case DESCEND, RETURN -> tickDescend(level, a);
            case LAND -> tickLand(level, a);
            case GROUND -> tickGround(level, a);
            case TURN -> tickTurn(level, a);
            case WALK -> tickWalk(level, a);
            case LUNGE -> tickLunge(level, a);
            case RAKE -> tickRake(level, a);
            case LASH -> tickLash(level, a);
            case BUFFET -> tickBuffet(level, a);
            case BEAM -> tickBeam(level, a);
            case EARTHING -> tickEarthing(level, a);
            case FALL -> tickFall(level, a);
            case RISE -> tickRise(level, a);
            default -> {
            }
        }

        // Progress is clamped to 0..1, because the ratio can fall outside that range.
        bar.m_142711_(Mth.m_14036_(dragon.m_21223_() / dragon.m_21233_(), 0.0F, 1.0F));
        updateBar();
    }

    /**
     * -1 matches no real phase, so the first updateBar always sets the name and colour.
     */
    private int barPhase = -1;

    private void updateBar() {
        int phase = dragon.phase();
        // The name and colour are only pushed when the phase changes, not on every tick.
        if (phase == barPhase) {
            return;
        }
        barPhase = phase;
        bar.m_6456_(barName(phase));
        bar.m_6451_(barColor(phase));
    }

    public static Component barName(int phase) {
        // Only phases 1 to 3 have their own title. Any other phase falls back to the plain boss
        // name.
        return Component.m_237115_(phase >= 1 && phase <= 3
            ? "boss.inkwright.stormherd.phase" + phase : "boss.inkwright.stormherd");
    }

    public static BossEvent.BossBarColor barColor(int phase) {
        // Phase 3 and above is red, phase 2 is purple, and everything else, including 0 and 1, is
        // blue.
        return phase >= 3 ? BossEvent.BossBarColor.RED
            : phase == 2 ? BossEvent.BossBarColor.PURPLE : BossEvent.BossBarColor.BLUE;
    }

    StormArena arena() {
        var arena = dragon.arena();
        // With no arena set, a standard one is built at the current position and facing and then
        // stored, so every later call sees the same arena.
        if (arena == null) {
            arena = StormArena.standard(dragon.m_20182_(), dragon.facing());
            dragon.setArena(arena);
        }
        return arena;
    }

    private double scale() {
        // Scale is 1 when renderScale is 11.
        return dragon.renderScale() / 11.0F;
    }

    private int clip() {
        return dragon.clipTicks();
    }

    private void census(ServerLevel level, StormArena a) {
        long now = level.m_46467_();
        // A hit stops counting STRUCK_FOR ticks after it landed. Until then the striker stays a
        // fighter even outside the arena, as long as they are within STRUCK_REACH of the dragon.
        struckBy.values().removeIf(t -> now - t > STRUCK_FOR);

        fighters.clear();
        for (var player : level.m_6907_()) {
            if (fighterOn(player, a)) {
                fighters.add(player);
            } else if (struckBy.containsKey(player.m_20148_())
                && player.m_6084_() && !player.m_7500_() && !player.m_5833_()
                && player.m_20270_(dragon) < STRUCK_REACH) {
                fighters.add(player);
            }
        }

        boolean awake = awake() && state != StormherdEntity.State.RETURN;
        // The bar is only shown while awake and not returning, and only to players within
        // BAR_REACH of the arena middle, measured horizontally. The contains checks keep each
        // player from being added or removed twice.
        for (var player : level.m_6907_()) {
            boolean show = awake && Math.hypot(player.m_20185_() - a.middle.f_82479_,
                player.m_20189_() - a.middle.f_82481_) < BAR_REACH;
            if (show && !bar.m_8324_().contains(player)) {
                bar.m_6543_(player);
            } else if (!show && bar.m_8324_().contains(player)) {
                bar.m_6539_(player);
            }
        }

        // Waking needs a fighter actually on the floor, which is a stricter test than fighterOn. A
        // player hovering in the wider cylinder is counted but does not wake the dragon. The break
        // makes sure it wakes only once per census.
        if (state == StormherdEntity.State.SLEEP || state == StormherdEntity.State.RETURN) {
            for (var player : fighters) {
                if (standsOnFloor(player, a)) {
                    wake();
                    break;
                }
            }
        }
    }

    public boolean fighterOn(Player player, StormArena a) {
        if (!player.m_6084_() || player.m_7500_() || player.m_5833_()) {
            return false;
        }
        double horizontal = Math.hypot(player.m_20185_() - a.middle.f_82479_, player.m_20189_() - a.middle.f_82481_);
        // The fighter zone is a cylinder of radius reach around the middle. It runs from 6 below
        // the floor to 48 above it, so fliers high over the arena still count.
        return horizontal <= a.reach
            && player.m_20186_() >= a.floor - 6.0
            && player.m_20186_() <= a.floor + 48.0;
    }

    private boolean standsOnFloor(Player player, StormArena a) {
        return a.inBounds(player.m_20182_())
            && player.m_20186_() >= a.floor - 1.0
            && player.m_20186_() <= a.floor + 12.0;
    }

    private int alone;

    private void lonely() {
        if (!awake() || state == StormherdEntity.State.RETURN
            || state == StormherdEntity.State.DYING || state == StormherdEntity.State.DEATH) {
            alone = 0;
            return;
        }
        // alone counts consecutive ticks with no fighters. After ALONE (200) such ticks, about 10
        // seconds at 20 ticks a second, the dragon gives up and heads home.
        alone = fighters.isEmpty() ? alone + 1 : 0;
        if (alone >= ALONE) {
            alone = 0;
            goHome();
        }
    }

    public void wake() {
        // A display dragon, or one for which m_21224_ holds, never wakes.
        if (dragon.display() || dragon.m_21224_()) {
            return;
        }
        var level = (ServerLevel) dragon.m_9236_();
        plan = Plan.NONE;
        returning = false;
        alone = 0;
        // Only a fresh wake from phase 0 starts phase 1 and restarts fight time. Waking again
        // during RETURN keeps the current phase and the time already fought.
        if (dragon.phase() == 0) {
            dragon.setPhase(1, level.m_46467_());
            fightTicks = 0;
        }

        airRounds = 0;
        afterDrink = false;
        roundLeft = 0;
        roundAir = true;
        clearFloor = null;
        drinkSpot = null;
        takeoffTries = 0;
        toTakeoff = false;
        // The drink history is cleared so the first drink of a new wake is not held back by one
        // from an earlier fight.
        lastDrinkEnd = Integer.MIN_VALUE / 2;
        lastDrinkPaid = 10;
        groundStays = 0;
        openerMoved = false;

        // A dragon woken while still airborne, for example mid-RETURN, goes straight into CIRCLE
        // instead of playing the ground WAKE.
        if (state.air()) {
            enter(StormherdEntity.State.CIRCLE);
            say(level, SoundEvents.f_11894_, 6.0F, 0.6F, dragon.m_20182_());
        } else {
            enter(StormherdEntity.State.WAKE);
        }
    }

    private void goHome() {
        var level = (ServerLevel) dragon.m_9236_();
        var a = arena();
        // A forced move would otherwise fire after the decision to leave.
        forced = null;
        returning = true;
        plan = Plan.SLEEP;
        killElmo(level);
        unscale();
        var home = drinkSpot(level, a);

        // There are three ways home. In the air it descends in RETURN state. On the ground within
        // 1 block of the drink spot it sleeps at once. Anywhere else on the ground it takes off
        // first, then flies back.
        if (state.air()) {
            descendTo(home, a.facing, StormherdEntity.State.RETURN);
        } else if (dragon.m_20182_().m_82554_(home) < 1.0) {
            fallAsleep(level);
        } else {
            takeoffFrom(level, a);
        }
    }

    private void fallAsleep(ServerLevel level) {
        var a = arena();
        unscale();
        // Falling asleep restores full charge, phase 0 and the rod memory, so the next wake starts
        // a fresh fight.
        dragon.setCharge(100.0F);
        dragon.setPhase(0, level.m_46467_());
        rods.forget();
        pendingPhase = 0;
        fightTicks = 0;
        lastTempest = Integer.MIN_VALUE / 2;
        returning = false;
        plan = Plan.NONE;
        toTakeoff = false;
        // The dragon is snapped to the drink spot and the arena facing, so it always sleeps in the
        // same pose.
        place(drinkSpot(level, a));
        dragon.setFacing(a.facing);
        enter(StormherdEntity.State.SLEEP);
        bar.m_7706_();
    }

    public void reset() {
        var level = (ServerLevel) dragon.m_9236_();
        killElmo(level);
        dragon.m_21153_(dragon.m_21233_());
        fallAsleep(level);
    }
}
