package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.entity.StormherdEntity.Move;
import dev.evrevik.inkwright.common.entity.StormherdEntity.State;
import dev.evrevik.inkwright.common.item.SlagScrape;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.function.IntFunction;
import java.util.function.Predicate;

import javax.annotation.Nullable;
import net.minecraft.core.BlockPos;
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
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Stormherd's decision making, kept apart from the entity. The entity owns the
 * body; this owns the state, the move choices, the rounds and the party scaling.
 */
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
    private final Deque<double[]> recentBlows = new ArrayDeque<>();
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
        dragon.m_21153_(held * dragon.m_21233_());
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
        dragon.m_21153_(held * dragon.m_21233_());
    }

    private void unscale() {
        soak = 1F;
        party = 1;
        AttributeInstance maxHp = dragon.m_21051_(Attributes.f_22276_);
        // Soak and party are reset even when no modifier is present to remove.
        if (maxHp == null || maxHp.m_22111_(PARTY) == null) return;
        float held = dragon.m_21223_() / dragon.m_21233_();
        maxHp.m_22120_(PARTY);
        dragon.m_21153_(held * dragon.m_21233_());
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

    // ════════════════════════════════════════════════════════════════════════════════════
    // The moves on the ground
    // ════════════════════════════════════════════════════════════════════════════════════

    /** The lunge: a snap of the jaws. */
    private void tickLunge(ServerLevel level, StormArena arena) {
        int t = clip();
        LivingEntity target = liveTarget();
        if (t == 1) say(level, SoundEvents.f_12285_, 4.0f, 0.5f, dragon.m_20182_());
        if (target != null && t < StormherdTimes.tick(0.6)) {
            float next = turn(dragon.facing(), StormherdMoves.yawToward(dragon.m_20182_(), target.m_20182_()), 3f);
            // Swing to face it, but not further into a wall. A dragon in a corner keeps
            // its old heading.
            if (wasForced || (fits(level, "Lunge", t, StormFit.last("Lunge"), dragon.m_20182_(), next)
                    && fits(level, "Takeoff", dragon.m_20182_(), next))) {
                dragon.setFacing(next);
            }
        }
        // Two frames of bite, for breadth.
        int bite = StormherdTimes.tick(1.0);
        if (t == bite || t == bite + 1) {
            double s = scale();
            Vec3 at = dragon.m_20182_();
            Vec3 toward = StormherdMoves.forward(dragon.facing());
            for (LivingEntity hit : inBox(level, at, 13.8 * s, 17.2 * s, -1.6 * s, 1.6 * s, 0, 5.5 * s)) {
                hitToward(level, hit, level.m_269111_().m_269333_(dragon), 14f, toward, 0.8);
            }
            // Sounds on the first bite frame, the impact effect on the second.
            if (t == bite) {
                say(level, SoundEvents.f_12357_, 4.0f, 0.6f, at);
                say(level, SoundEvents.f_12474_, 3.0f, 0.6f, at);
                say(level, SoundEvents.f_11913_, 2.0f, 1.6f, at);
            } else {
                Vec3 mouth = pose().get(StormherdPose.Point.MOUTH);
                Sfx.vfx(level, "storm_bite_impact",
                        new Vec3(mouth.f_82479_, arena.floor, mouth.f_82481_), toward, (float) s);
            }
        }
        if (t >= 48) afterGroundMove(level, arena);
    }

    /** The claw sweep: one swipe, a short gap, a second swipe. */
    private void tickRake(ServerLevel level, StormArena arena) {
        int t = clip();
        if (t == 1) say(level, SoundEvents.f_11998_, 3.0f, 0.5f, dragon.m_20182_());
        double s = scale();
        Vec3 across = StormherdMoves.left(dragon.facing());
        // The first swing, right claw.
        if (t >= 15 && t <= 18)
            claw(level, StormherdPose.Point.CLAW_R, t, 10.0f, across);
        // This runs on the same tick the second swing begins, before that swing's first hit.
        if (t == 25) struck.clear(); // the second swing is a fresh sweep
        if (t >= 25 && t <= 28)
            claw(level, StormherdPose.Point.CLAW_L, t, 12.0f, across.m_82548_());
        // Each swing announces itself on its own keyframe.
        if (t == 16 || t == 27) {
            StormherdPose.Point claw = (t == 16) ? StormherdPose.Point.CLAW_R : StormherdPose.Point.CLAW_L;
            Vec3 p = pose().get(claw);
            Vec3 toward = (t == 16) ? across : across.m_82548_();
            Sfx.vfx(level, "storm_rake", new Vec3(p.f_82479_, arena.floor, p.f_82481_), toward, (float) s);
            say(level, SoundEvents.f_12317_, 4.0f, 0.5f, p);
            say(level, SoundEvents.f_12474_, 3.0f, 0.7f, p);
        }
        if (t >= 52) afterGroundMove(level, arena);
    }

    /** A swipe of one claw from last tick to this tick. */
    private void claw(ServerLevel level, StormherdPose.Point claw, int t, float damage, Vec3 knock) {
        double reach = 1.6 * scale(); // hit radius around the claw
        Vec3 now = pose().get(claw);
        // The pose one tick back is 20 ticks to the second. Sweeping from that spot to the current
        // one catches anything the claw passed between ticks, not only where it ends.
        Vec3 was = StormherdPose.of(dragon, (t - 1) / 20.0).get(claw);
        for (LivingEntity hit : swept(level, new Vec3[]{was}, new Vec3[]{now}, reach)) {
            hitToward(level, hit, level.m_269111_().m_269333_(dragon), damage, knock, 1.2);
        }
    }

    /** The tail lash: a sweep felt along the tail. */
    private void tickLash(ServerLevel level, StormArena arena) {
        int t = clip();
        if (t == 1) say(level, SoundEvents.f_11957_, 3.0f, 0.4f, dragon.m_20182_());
        // Each tail segment sweeps from its last spot to its current one.
        if (t >= 17 && t <= 24) {
            StormherdPose.Points now = pose();
            StormherdPose.Points was = StormherdPose.of(dragon, (t - 1) / 20.0);
            Vec3 hips = now.get(StormherdPose.Point.HIPS);
            double s = scale();
            List<LivingEntity> hit = new ArrayList<>();
            hit.addAll(swept(level,
                    along(was, StormherdPose.Point.TAIL_ROOT, StormherdPose.Point.TAIL_MID),
                    along(now, StormherdPose.Point.TAIL_ROOT, StormherdPose.Point.TAIL_MID), 1.4 * s));
            hit.addAll(swept(level,
                    along(was, StormherdPose.Point.TAIL_MID, StormherdPose.Point.TAIL_TIP),
                    along(now, StormherdPose.Point.TAIL_MID, StormherdPose.Point.TAIL_TIP), 0.9 * s));
            // Knockback pushes away from the hips.
            for (LivingEntity h : hit) {
                hit(level, h, level.m_269111_().m_269333_(dragon), 12f, false, hips, 1.5);
            }
        }
        if (t == 21) {
            StormherdPose.Points now = pose();
            Vec3 mid = now.get(StormherdPose.Point.TAIL_MID);
            Vec3 was = StormherdPose.of(dragon, (t - 1) / 20.0).get(StormherdPose.Point.TAIL_MID);
            Vec3 horiz = new Vec3(mid.f_82479_ - was.f_82479_, 0.0, mid.f_82481_ - was.f_82481_);
            // When the tail barely moved sideways, the direction falls back to the dragon's left,
            // so the effect is never given a near-zero heading.
            Sfx.vfx(level, "storm_lash", new Vec3(mid.f_82479_, arena.floor, mid.f_82481_),
                    horiz.m_82556_() > 1.0e-6 ? horiz.m_82541_() : StormherdMoves.left(dragon.facing()),
                    (float) scale());
            say(level, SoundEvents.f_12232_, 4.0f, 0.5f, mid);
            say(level, SoundEvents.f_12317_, 3.0f, 0.4f, mid);
        }
        if (t >= 52) afterGroundMove(level, arena);
    }

    /** Points along the straight line from one tail spot to another, standing in for the curve. */
    private Vec3[] along(StormherdPose.Points pose, StormherdPose.Point from, StormherdPose.Point to) {
        Vec3 a = pose.get(from);
        Vec3 b = pose.get(to);
        Vec3[] out = new Vec3[5];
        // Dividing by length minus one gives 0, 0.25, 0.5, 0.75 and 1, so both end points are
        // included.
        for (int i = 0; i < out.length; i++) out[i] = a.m_165921_(b, i / (double) (out.length - 1));
        return out;
    }

    /** The downdraft: a beat of both wings, pushing out anyone under the body. */
    private void tickBuffet(ServerLevel level, StormArena arena) {
        int t = clip();
        if (t == 1) say(level, SoundEvents.f_12558_, 2.5f, 0.4f, dragon.m_20182_());
        if (t == StormherdTimes.tick(0.95)) {
            double s = scale();
            Vec3 under = dragon.m_20182_(); // the body, which is where the wings beat from
            float facing = dragon.facing();
            // Under each wing, on either side of the body.
            List<LivingEntity> punish = new ArrayList<>();
            punish.addAll(inBox(level, under, -6.0 * s, 6.5 * s, 4.0 * s, 13.0 * s, 0, 4.5 * s));
            punish.addAll(inBox(level, under, -6.0 * s, 6.5 * s, -13.0 * s, -4.0 * s, 0, 4.5 * s));
            for (LivingEntity hit : punish) hit(level, hit, level.m_269111_().m_269333_(dragon), 12f, false, null, 0);
            // Anyone under the body is thrown out toward the nearer side.
            Vec3 leftWing = StormherdMoves.left(facing);
            for (LivingEntity hit : inBox(level, under, -6.0 * s, 10.0 * s, -4.0 * s, 4.0 * s, 0, 4.0 * s)) {
                // Harmless mode stops only the push. The wing boxes above still deal their damage.
                if (harmless || !StormRules.strikeable(hit)) continue;
                double side = StormherdMoves.local(under, facing, hit.m_20182_())[1];
                // A foe exactly on the centre line is thrown to the left.
                Vec3 out = leftWing.m_82490_(side >= 0 ? 1.0 : -1.0);
                hit.m_20334_(out.f_82479_ * 0.9, 0.25, out.f_82481_ * 0.9);
                hit.f_19864_ = true;
                hit.f_19812_ = true;
            }
            // A slam at each wrist, pointing away from the body.
            StormherdPose.Points pose = pose();
            for (StormherdPose.Point wing : new StormherdPose.Point[]{
                    StormherdPose.Point.WING_L_WRIST, StormherdPose.Point.WING_R_WRIST}) {
                Vec3 w = pose.get(wing);
                Vec3 out = new Vec3(w.f_82479_ - under.f_82479_, 0.0, w.f_82481_ - under.f_82481_);
                Sfx.vfx(level, "storm_wing_slam", new Vec3(w.f_82479_, arena.floor, w.f_82481_),
                        out.m_82556_() > 1.0e-6 ? out.m_82541_() : leftWing, (float) s);
            }
            Sfx.vfx(level, "storm_downdraft", new Vec3(under.f_82479_, arena.floor, under.f_82481_), Sfx.UP, (float) s);
            say(level, SoundEvents.f_11893_, 6.0f, 0.3f, under);
            say(level, SoundEvents.f_11913_, 2.0f, 1.4f, under);
            say(level, SoundEvents.f_144200_, 4.0f, 0.6f, under);
        }
        if (t >= 48) afterGroundMove(level, arena);
    }

    /** The breath beam: aimed once, then held. */
    private void tickBeam(ServerLevel level, StormArena arena) {
        int t = clip();
        int convene = StormherdTimes.tick(0.9); // where the beam holds (0.9s), out to the hold's end (2.9s)
        int held = StormherdTimes.tick(2.9);
        if (t == 1) say(level, SoundEvents.f_12001_, 4.0f, 0.5f, dragon.m_20182_());
        // Where it converges: a ray from the mouth to the foe's chest. Aimed in pitch too.
        if (t == convene) {
            StormherdPose.Points pose = pose();
            Vec3 brow = pose.get(StormherdPose.Point.MOUTH);
            LivingEntity target = liveTarget();
            Vec3 chest = (target != null)
                    ? target.m_20182_().m_82520_(0, 1, 0)
                    : StormherdMoves.frame(dragon.m_20182_(), dragon.facing(), 20.0 * scale(), 0, 1);
            dragon.setBeamPitch(StormherdMoves.beamPitch(brow, chest));
            dragon.setAim(chest);
            say(level, SoundEvents.f_11736_, 4.0f, 0.5f, brow);
        }
        if (t >= convene && t <= held) {
            // Recompute the ray each tick and hit whoever is close to it.
            StormherdMoves.Ray ray = StormherdMoves.beamRay(level, dragon, pose(), dragon.beamPitch(), dragon.renderScale());
            beamRay = ray;
            // The box is only a broad first pass. It is grown by 1.5 so the tighter distance test
            // below, 0.75, is never cut short by it.
            AABB sweep = new AABB(ray.origin(), ray.end()).m_82400_(1.5);
            for (LivingEntity foe : level.m_6443_(LivingEntity.class, sweep, StormRules::strikeable)) {
                if (struck.contains(foe.m_20148_())) continue;
                if (boxDistance(foe.m_20191_(), ray.origin(), ray.end()) <= 0.75) {
                    Vec3 at = foe.m_20182_().m_82520_(0, foe.m_20206_() * 0.5, 0);
                    hit(level, foe, StormherdDamage.bolt(level, dragon, ray.origin()), 10f, true, null, 0);
                    Sfx.vfx(level, "storm_melee_hit", at, ray.direction().m_82548_(), 1.0f);
                }
            }
            // This skips the convene tick itself, which already has its own sound, and then sounds
            // every 20 ticks of the hold.
            if ((t - convene) % 20 == 0 && t > convene)
                say(level, SoundEvents.f_11737_, 3.0f, 0.6f, ray.origin());
        }
        if (t == held) say(level, SoundEvents.f_11738_, 4.0f, 0.6f, dragon.m_20182_());
        if (t >= 80) afterGroundMove(level, arena);
    }

    /** The call: mark the fighters under open sky, then bring a bolt down on each. */
    private void tickCall(ServerLevel level, StormArena arena) {
        int t = clip();
        int raise = StormherdTimes.tick(0.8); // the marks are set (0.8s), and the bolt falls (1.8s)
        int bolt = StormherdTimes.tick(1.8);
        if (t == raise) {
            say(level, SoundEvents.f_12090_, 10.0f, 0.7f, dragon.m_20182_());
            // Clearing here and after the bolt keeps marks from an earlier call from being struck
            // again.
            marked.clear();
            // Mark every fighter standing under open sky.
            for (Player p : fighters) {
                Vec3 at = new Vec3(p.m_20185_(), p.m_20191_().f_82292_, p.m_20189_());
                if (StormRules.openSky(level, at)) {
                    marked.add(p);
                    elmo(level, p);
                    elmoRods(level, arena, p.m_20182_());
                }
            }
        }
        // A crackle over each marked player every few ticks while the bolt gathers.
        if (t > raise && t < bolt && (t - raise) % 3 == 0) {
            for (LivingEntity mark : marked) say(level, SoundEvents.f_144212_, 0.8f, 2.0f, mark.m_20182_());
        }
        if (t == bolt) {
            killElmo(level);
            for (LivingEntity mark : marked) {
                // A mark who died between the mark and the bolt draws no bolt.
                if (mark.m_6084_()) skyBolt(level, arena, mark.m_20182_(), 10f, true);
            }
            marked.clear();
        }
        if (t >= 72) afterGroundMove(level, arena);
    }

    /** Call a bolt down on a point. A rod takes it, or the body under a clear sky, or the ground. */
    private void skyBolt(ServerLevel level, StormArena arena, Vec3 at, float damage, boolean rodsTake) {
        StormRules.Receiver to = StormRules.conductor(level, arena, rods, at, rodsTake);
        // Without a conductor, the bolt falls on the ground under the point.
        Vec3 ground = (to == null) ? groundUnder(level, at, arena) : to.top();
        // A bolt stopped by a roof returns before any rod is spent or any body is hit.
        if (!StormRules.openSky(level, ground)) {
            // Under a roof, the bolt stops at the overhang.
            Vec3 ceiling = StormRules.overhang(level, ground);
            Sfx.vfxSegmentY(level, "storm_sky_bolt", ceiling.m_82520_(0, 30, 0), ceiling);
            Sfx.vfx(level, "storm_bolt_blocked", ceiling, Sfx.UP.m_82548_(), 1.0f);
            say(level, SoundEvents.f_12089_, 2.0f, 1.4f, ceiling);
            return;
        }
        Vec3 start = ground.m_82520_(0, 30, 0);
        Sfx.vfxSegmentY(level, "storm_sky_bolt", start, ground);
        Sfx.vfx(level, "storm_bolt_hit", ground, Sfx.UP, 1.0f);
        say(level, SoundEvents.f_12089_, 3.0f, 0.9f, ground);
        if (to != null && to.isRod()) {
            spendRod(level, arena, to.rod());
        } else if (to != null && to.body() != null) {
            hit(level, to.body(), StormherdDamage.bolt(level, dragon, start), damage, true, null, 0);
            // The time is recorded only when a body takes the bolt, never when a rod or the ground
            // does.
            lastStruckAt.put(to.body().m_20148_(), level.m_46467_());
        }
    }

    /** The earthing: a slam between the claws, then the charge released through the ground. */
    private void startEarthing(ServerLevel level, StormArena arena) {
        // This 30 matches the 30 spread back into the ground at the discharge.
        pay(30.0F);
        // Centre the strike between where the claws land in the earthing pose.
        float facing = dragon.facing();
        // The pose is sampled at 0.8s, the same moment as the slam tick in tickEarthing, so the
        // centre is where the claws are when the slam lands.
        StormherdPose.Points grounded = StormherdPose.world("Earthing", 0.8, false,
                dragon.m_20182_(), facing, dragon.renderScale());
        Vec3 cl = grounded.get(StormherdPose.Point.CLAW_L);
        Vec3 cr = grounded.get(StormherdPose.Point.CLAW_R);
        Vec3 centre = new Vec3((cl.f_82479_ + cr.f_82479_) * 0.5, arena.floor, (cl.f_82481_ + cr.f_82481_) * 0.5);
        dragon.setAim(centre);
        enter(StormherdEntity.State.EARTHING);
        // The pattern is fixed once, here. The discharge is skipped if it is still null then.
        earthing = StormEarthing.pattern(dragon, arena.footings);
    }

    /** The grounded stand: slam, then discharge through the pattern. */
    private void tickEarthing(ServerLevel level, StormArena arena) {
        int t = clip();
        Vec3 centre = dragon.aim();
        if (t == 1) say(level, SoundEvents.f_12363_, 5.0f, 0.7f, dragon.m_20182_());
        int read = StormherdTimes.tick(0.8);
        int discharge = StormherdTimes.tick(2.0);
        if (t == read) {
            Sfx.vfx(level, "storm_slam", centre, Sfx.UP, (float) scale());
            say(level, SoundEvents.f_11668_, 4.0f, 0.4f, centre);
            say(level, SoundEvents.f_11913_, 4.0f, 0.8f, centre);
            say(level, SoundEvents.f_11739_, 3.0f, 0.5f, centre);
            // The nearest feel the slam itself.
            for (LivingEntity hit : inCircle(level, centre, 6.0 * scale(), 0, 3.0 * scale() + 1)) {
                hit(level, hit, level.m_269111_().m_269333_(dragon), 10f, false, null, 0);
            }
        }
        if (t == discharge && earthing != null) {
            // Those hit by the slam, or earlier in the move, can still be hit by the discharge.
            struck.clear();
            StormEarthing.Pattern pat = earthing;
            // The box is a coarse first pass. Its height is narrowed to the floor band just below,
            // and the pattern decides the rest.
            AABB box = new AABB(centre, centre).m_82377_(pat.radius + 2, 4, pat.radius + 2);
            for (LivingEntity hit : level.m_6443_(LivingEntity.class, box, StormRules::strikeable)) {
                // Only those near the floor.
                if (hit.m_20186_() < arena.floor - 1 || hit.m_20186_() > arena.floor + 2) continue;
                // Half the width is passed, so a body whose edge overlaps a burning cell is
                // caught, not only its centre.
                if (pat.burnsAt(hit.m_20185_(), hit.m_20189_(), hit.m_20205_() * 0.5)) {
                    hit(level, hit, StormherdDamage.bolt(level, dragon, hit.m_20182_()), 16f, false, null, 0);
                }
            }
            say(level, SoundEvents.f_12089_, 6.0f, 0.8f, centre);
            say(level, SoundEvents.f_12521_, 4.0f, 0.9f, centre);
            returnToGround(level, pat, 30f);
        }
        if (t >= 68) afterGroundMove(level, arena);
    }

    /**
     * Spread the given amount back over the loaded chunks under the pattern, never past a
     * chunk's ceiling. Each chunk under the pattern is a discharged site for the slag scrape.
     */
    private void returnToGround(ServerLevel level, StormEarthing.Pattern pat, float amount) {
        // A set, so a chunk holding many cells is counted once and does not take a larger share.
        // Insertion order keeps the spread in the order the cells were listed.
        Set<Long> chunks = new LinkedHashSet<>();
        for (StormEarthing.Cell cell : pat.cells) {
            // The shift by 4 divides by 16, rounding toward negative infinity, so block -1 falls
            // in chunk -1, not chunk 0.
            chunks.add(ChunkPos.m_45589_(Mth.m_14107_(cell.x()) >> 4, Mth.m_14107_(cell.z()) >> 4));
        }
        if (chunks.isEmpty()) return;
        // The empty check above keeps this from dividing by zero. The amount is split evenly by
        // chunk, not by cell; for example, 30 over four chunks gives 7.5 each.
        float each = amount / chunks.size();
        for (long key : chunks) {
            ChunkPos cp = new ChunkPos(key);
            BlockPos at = new BlockPos(cp.m_151390_(), Mth.m_14107_(pat.y), cp.m_151393_());
            SlagScrape.discharged(level, at);
            // A skipped chunk's share is dropped, not passed on to the other chunks, so less than
            // the full amount may come back.
            if (!level.m_46805_(at)) continue;
            ChunkWeft weft = ChunkWeftCapability.at(level, at);
            if (weft != null) {
                // The room is held at zero or more, so a chunk already past its ceiling gets
                // nothing rather than a negative restore.
                float room = Math.max(0, weft.ceiling() - weft.density(level.m_46467_()));
                ChunkWeftCapability.restore(level, at, Math.min(each, room));
            }
        }
    }

    // ════════════════════════════════════════════════════════════════════════════════════
    // The ground, and the pause
    // ════════════════════════════════════════════════════════════════════════════════════

    /** After a grounded move: start a forced move, flinch, or stand and pause. */
    private void afterGroundMove(ServerLevel level, StormArena arena) {
        killElmo(level);
        // A forced move goes next.
        if (forced != null) {
            // The state is set back to ground before the forced move starts, so it begins from a
            // standing dragon.
            enter(StormherdEntity.State.GROUND);
            startForced(level, arena);
            return;
        }
        // In the last phase with no charge left, it flinches.
        if (dragon.phase() >= 3 && dragon.charge() <= 0f) {
            enter(StormherdEntity.State.FLINCH, random.nextBoolean() ? "Hurt_R" : "Hurt_L");
            // This is decided once, at the start of the flinch, from where the dragon stands then,
            // not where it ends up.
            thenGrounded = sinkFits(level); // decide now, where it stands
            return;
        }
        enter(StormherdEntity.State.GROUND);
        pause = groundPause();
    }

    /** Whether both the {@code Grounded} and {@code Rise} clips fit where the dragon stands. */
    private boolean sinkFits(ServerLevel level) {
        Vec3 at = dragon.m_20182_();
        float facing = dragon.facing();
        // Rise is checked only when Grounded fits.
        return fits(level, "Grounded", at, facing) && fits(level, "Rise", at, facing);
    }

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
        Set<BlockPos> near = new LinkedHashSet<>();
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

    /** Starts the forced move if the dragon is in the right element for it; otherwise takes off or lands first
     *  and waits. */
    private void startForced(ServerLevel level, StormArena a) {
        Move m = forced;
        if (m == null) return;
        // An ordered target is used only while it is alive; otherwise one is chosen, which may be
        // null.
        LivingEntity on = forcedTarget != null && forcedTarget.m_6084_() ? forcedTarget : chooseTarget(a);

        // An air move from the ground has to take off first.
        if (m.air && !state.air()) {
            // Called again while already taking off, this does not restart the takeoff; it keeps
            // waiting.
            if (state != State.TAKEOFF) {
                plan = Plan.NONE;
                enter(State.TAKEOFF);
            }
            return;
        }
        // A ground move cannot begin in the air: land first, somewhere the body fits.
        if (!m.air && state.air() && m != Move.DRINK) {
            if (state == State.DESCEND) return;
            plan = Plan.NONE;
            descendTo(landing(level, a, dragon.m_20182_(), dragon.facing()), dragon.facing(), State.DESCEND);
            return;
        }

        // The order is cleared only once the move actually starts, so it survives the takeoff or
        // landing and is retried on later calls.
        forced = null;
        forcedTarget = null;
        wasForced = true;
        // Face the target for ground moves that aim at it.
        if (on != null && !m.air && m != Move.CALL && m != Move.TEMPEST && m != Move.EARTHING && m != Move.DRINK)
            dragon.setFacing(StormherdMoves.yawToward(dragon.m_20182_(), on.m_20182_()));

        // Earthing starts through its own path rather than begin().
        if (m == Move.EARTHING) {
            target = on;
            struck.clear();
            dragon.setTargetId(-1);
            dragon.setMoveSeed(nextSeed(level));
            remember(m);
            startEarthing(level, a);
            return;
        }
        begin(level, a, m, on);
    }

    /**
     * Strikes a victim once per move: deals the damage, optionally charges it, knocks it away from
     * {@code from} and plays the hit effect.
     */
    boolean hit(ServerLevel level, LivingEntity v, DamageSource source, float damage, boolean charged, @Nullable Vec3 from, double knock) {
        // The id is recorded before the harmless check, so a victim passed over while harmless
        // stays used up for the rest of the move even if harmless is cleared mid-move.
        if (!StormRules.strikeable(v) || struck.contains(v.m_20148_())) return false;
        struck.add(v.m_20148_());

        // No knock, charge or effect is applied while harmless.
        if (harmless) return false;

        // Clear the invulnerability frames so the blow always registers, and keep the victim's own motion.
        Vec3 before = v.m_20184_();
        v.f_19802_ = 0;
        boolean hurt = v.m_6469_(source, damage);
        v.m_20256_(before);
        if (hurt && charged) ChargedEffect.give(level, v);
        // Knock the victim away from the blow's origin.
        if (hurt && from != null && knock > 0) {
            double dx = from.f_82479_ - v.m_20185_(), dz = from.f_82481_ - v.m_20189_();
            // A victim standing on the origin would give no direction to push along; the small x
            // offset supplies one.
            if (dx * dx + dz * dz < 1.0E-6) dx = 0.01;
            v.m_147240_(knock, dx, dz);
            v.f_19864_ = true;
        }
        // Melee hits get a burst at the contact point, facing back toward the blow.
        if (hurt) {
            Vec3 at = v.m_20182_().m_82520_(0, v.m_20206_() * 0.5, 0);
            // With no origin, the burst points straight up.
            Vec3 back = from != null ? new Vec3(from.f_82479_ - v.m_20185_(), 0, from.f_82481_ - v.m_20189_()) : Sfx.UP;
            if (source.m_276093_(DamageTypes.f_268566_))
                Sfx.vfx(level, "storm_melee_hit", at, back.m_82556_() > 1.0E-6 ? back.m_82541_() : Sfx.UP, 1f);
        }
        return hurt;
    }

    /** Knocks the victim along {@code push} rather than away from a point. */
    private boolean hitToward(ServerLevel level, LivingEntity v, DamageSource source, float damage, Vec3 push, double knock) {
        // Puts the origin four blocks behind the victim against push, so knocking away from it
        // drives the victim along push. A zero push puts the origin on the victim and falls to the
        // tiny-offset case in hit.
        Vec3 from = v.m_20182_().m_82546_(push.m_82490_(4));
        return hit(level, v, source, damage, false, from, knock);
    }

    /** Strikeable entities inside a box laid out along the dragon's facing from {@code root}. */
    private List<LivingEntity> inBox(ServerLevel level, Vec3 root, double f0, double f1, double l0, double l1, double u0, double u1) {
        List<LivingEntity> out = new ArrayList<>();
        // The prefilter box reaches the largest forward or lateral extent plus 2 for entity width.
        // Example: f 2..6 and l -3..3 give ±8.
        double reach = Math.max(Math.max(Math.abs(f0), Math.abs(f1)), Math.max(Math.abs(l0), Math.abs(l1))) + 2;
        AABB box = new AABB(root, root).m_82377_(reach, Math.max(Math.abs(u0), Math.abs(u1)) + 3, reach);
        float f = dragon.facing();
        for (LivingEntity v : level.m_6443_(LivingEntity.class, box, StormRules::strikeable)) {
            double hw = v.m_20205_() * 0.5;
            double[] l = StormherdMoves.local(root, f, v.m_20182_());
            double y0 = v.m_20186_() - root.f_82480_, y1 = y0 + v.m_20206_();
            // Forward and lateral bounds widen by half the entity's width. Vertically, the
            // entity's span only has to overlap u0..u1, measured from root's height.
            if (l[0] >= f0 - hw && l[0] <= f1 + hw && l[1] >= l0 - hw && l[1] <= l1 + hw && y1 >= u0 && y0 <= u1) out.add(v);
        }
        return out;
    }

    /** Strikeable entities whose edge is within {@code r} of {@code centre} horizontally and that overlap
     *  the height band from {@code up0} to {@code up1}. */
    private List<LivingEntity> inCircle(ServerLevel level, Vec3 centre, double r, double up0, double up1) {
        List<LivingEntity> out = new ArrayList<>();
        AABB box = new AABB(centre, centre).m_82377_(r + 2, up1 + 3, r + 2);
        for (LivingEntity v : level.m_6443_(LivingEntity.class, box, StormRules::strikeable)) {
            // Distance to the entity's edge. Example: width 0.6 at 3.2 blocks gives 2.9, inside r
            // = 3.
            double d = Math.hypot(v.m_20185_() - centre.f_82479_, v.m_20189_() - centre.f_82481_) - v.m_20205_() * 0.5;
            double y0 = v.m_20186_() - centre.f_82480_, y1 = y0 + v.m_20206_();
            if (d <= r && y1 >= up0 && y0 <= up1) out.add(v);
        }
        return out;
    }

    /**
     * Strikeable entities within {@code r} of the path swept by a set of points: each point's segment from
     * its old to its new position, and the segment between neighbouring new positions.
     */
    private List<LivingEntity> swept(ServerLevel level, Vec3[] was, Vec3[] now, double r) {
        List<LivingEntity> out = new ArrayList<>();
        AABB box = null;
        for (int i = 0; i < was.length; i++) {
            AABB seg = new AABB(was[i], now[i]);
            box = box == null ? seg : box.m_82367_(seg);
        }
        // Empty point arrays give an empty result.
        if (box == null) return out;
        box = box.m_82400_(r + 1.0);
        for (LivingEntity v : level.m_6443_(LivingEntity.class, box, StormRules::strikeable)) {
            for (int i = 0; i < was.length; i++) {
                double d = boxDistance(v.m_20191_(), was[i], now[i]);
                // The last point has no neighbour, so it contributes only its own old-to-new
                // segment.
                if (i + 1 < was.length) d = Math.min(d, boxDistance(v.m_20191_(), now[i], now[i + 1]));
                if (d <= r) {
                    out.add(v);
                    // Each entity is listed at most once.
                    break;
                }
            }
        }
        return out;
    }

    /** Least distance from the segment a–b to a box, sampled about every quarter block. */
    private double boxDistance(AABB box, Vec3 a, Vec3 b) {
        double best = Double.MAX_VALUE;
        // At least two steps, so even a zero-length segment is sampled. Example: a 1-block segment
        // gives n = 4, sampled at 0, 0.25, …, 1.
        int n = Math.max(2, (int) Math.ceil(a.m_82554_(b) / 0.25));
        for (int i = 0; i <= n; i++) {
            Vec3 p = a.m_165921_(b, i / (double) n);
            best = Math.min(best, Math.sqrt(box.m_272282_(p)));
        }
        return best;
    }

    /** Finds the in-bounds floor cells that have no blocked cell near them; a cell is blocked when any of the
     *  four blocks from the floor up has a collision shape. */
    private Set<Long> findClearFloor(ServerLevel level, StormArena a) {
        Set<Long> blocked = new HashSet<>();
        Set<Long> in = new HashSet<>();
        int y0 = Mth.m_14107_(a.floor);
        a.u();
        double reach = Math.max(Math.abs(a.boundsU0), Math.abs(a.boundsU1)) + a.boundsV + 2;
        int x0 = Mth.m_14107_(a.socket.f_82479_ - reach), x1 = Mth.m_14107_(a.socket.f_82479_ + reach);
        int z0 = Mth.m_14107_(a.socket.f_82481_ - reach), z1 = Mth.m_14107_(a.socket.f_82481_ + reach);
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++)
            for (int z = z0; z <= z1; z++) {
                Vec3 c = new Vec3(x + 0.5, a.floor, z + 0.5);
                if (!a.inBounds(c)) continue;
                // Keys pack only x and z with y = 0, so each cell is a column.
                long key = BlockPos.m_121882_(x, 0, z);
                in.add(key);
                for (int y = y0; y <= y0 + 3; y++) {
                    p.m_122178_(x, y, z);
                    // Unloaded blocks are skipped and so never mark a cell blocked.
                    if (!level.m_46805_(p)) continue;
                    if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) {
                        blocked.add(key);
                        break;
                    }
                }
            }
        // A cell is clear only if no blocked cell lies within the disc (squared radius 20) around it.
        Set<Long> clear = new HashSet<>();
        int r = 4;
        for (long key : in) {
            int x = BlockPos.m_121983_(key), z = BlockPos.m_122015_(key);
            boolean ok = true;
            for (int dx = -r; dx <= r && ok; dx++)
                for (int dz = -r; dz <= r && ok; dz++)
                    if (dx * dx + dz * dz <= 20 && blocked.contains(BlockPos.m_121882_(x + dx, 0, z + dz))) ok = false;
            if (ok) clear.add(key);
        }
        return clear;
    }

    /** Whether the cell under this point is clear floor; always true when no cell is clear. */
    private boolean isClear(ServerLevel level, StormArena a, Vec3 p) {
        // Built on first use and reused as is afterwards; later block changes are not picked up by
        // this call.
        if (clearFloor == null) clearFloor = findClearFloor(level, a);
        // An empty set, meaning no in-bounds cell or none with room, lets every point pass.
        if (clearFloor.isEmpty()) return true;
        return clearFloor.contains(BlockPos.m_121882_(Mth.m_14107_(p.f_82479_), 0, Mth.m_14107_(p.f_82481_)));
    }

    /** Whether the idle pose fits at these feet. */
    boolean bodyClear(ServerLevel level, StormArena a, Vec3 feet, float facing) {
        return fits(level, "Idle", feet, facing);
    }

    /** The nearest spot near {@code p} where the dragon can land, falling back to nearer the middle and then
     *  to the nearest clear floor. */
    private Vec3 landing(ServerLevel level, StormArena a, Vec3 p, float facing) {
        Vec3 q = nearestThat(level, a, p, 16, at -> landsAt(level, a, at, facing));
        if (q == null) {
            // Nothing fits near p; try halfway to the middle, then around the middle itself.
            Vec3 middle = new Vec3(a.middle.f_82479_, a.floor, a.middle.f_82481_);
            q = nearestThat(level, a, p.m_165921_(middle, 0.5), 16, at -> landsAt(level, a, at, facing));
            if (q == null) q = nearestThat(level, a, middle, 16, at -> landsAt(level, a, at, facing));
        }
        // The last fallback ignores facing and whether the body fits.
        return q != null ? q : nearestClear(level, a, p);
    }

    private Vec3 nearestClear(ServerLevel level, StormArena a, Vec3 p) {
        if (clearFloor == null) clearFloor = findClearFloor(level, a);
        Vec3 flat = new Vec3(p.f_82479_, a.floor, p.f_82481_);
        if (clearFloor.isEmpty() || isClear(level, a, flat)) return flat;
        // The set is non-empty here, so the loop always replaces this value.
        long best = 0;
        double near = Double.MAX_VALUE;
        for (long key : clearFloor) {
            double d = Math.hypot(BlockPos.m_121983_(key) + 0.5 - p.f_82479_, BlockPos.m_122015_(key) + 0.5 - p.f_82481_);
            if (d < near) {
                near = d;
                best = key;
            }
        }
        return new Vec3(BlockPos.m_121983_(best) + 0.5, a.floor, BlockPos.m_122015_(best) + 0.5);
    }

    /**
     * Scales a blow on a body part by the part's weight, half again as much while drinking or grounded.
     */
    public float scalePartBlow(StormherdPart part, DamageSource source, float amount) {
        float w = part.weight();
        // Example: a part weight of 0.8 becomes 1.2 while drinking or grounded.
        if (state == State.DRINK || state == State.GROUNDED) w *= 1.5f;
        return amount * w;
    }

    /**
     * Records a player attacker, wakes the dragon if it is asleep or returning, and divides the damage by
     * {@link #soak}.
     */
    public float beforeHurt(DamageSource source, float amount) {
        // Creative and spectator players are not recorded and do not wake the dragon, but their
        // damage is still divided by soak.
        if (source.m_7639_() instanceof Player p && !p.m_7500_() && !p.m_5833_()) {
            struckBy.put(p.m_20148_(), dragon.m_9236_().m_46467_());
            if (!fighters.contains(p)) fighters.add(p);
            if (state == State.SLEEP || state == State.RETURN) wake();
        }
        // soak must stay nonzero; dividing by 0 turns the blow into infinity.
        return amount / soak;
    }

    /**
     * Handles a blow that landed: feeds a drink in progress, checks the phase, and makes the dragon flinch
     * when enough damage came in quickly.
     *
     * @param lost the health lost to the blow
     */
    public void afterHurt(DamageSource source, float lost) {
        long now = dragon.m_9236_().m_46467_();

        if (state == State.DRINK) drinkStruck(lost);
        recentBlows.addLast(new double[]{now, lost});

        // Drop blows older than 20 ticks and total the rest.
        while (!recentBlows.isEmpty() && now - (long) recentBlows.peekFirst()[0] > 20) recentBlows.removeFirst();
        float sum = 0;
        for (double[] b : recentBlows) sum += b[1];

        // checkPhase runs before the flinch test, so the test sees pendingPhase as it stands after
        // this blow.
        checkPhase();
        // 25 damage within 20 ticks on the ground makes him flinch away from the attacker's side, unless a
        // phase change is still pending.
        if (state == State.GROUND && sum >= 25f && pendingPhase <= dragon.phase()) {
            // Cleared so the next flinch needs a fresh 25 damage.
            recentBlows.clear();
            Entity by = source.m_7639_();
            // With no attacker, the flinch defaults to Hurt_R.
            boolean right = by == null || StormherdMoves.local(dragon.m_20182_(), dragon.facing(), by.m_20182_())[1] < 0;
            say((ServerLevel) dragon.m_9236_(), SoundEvents.f_12360_, 4f, 0.6f, dragon.m_20182_());
            enter(State.FLINCH, right ? "Hurt_R" : "Hurt_L");
        }
    }

    // ---- death ----------------------------------------------------------------

    /**
     * Called when the dragon dies: releases whatever is linked to it, empties the bar, and starts the death
     * on the floor, or a fall first when it is airborne.
     */
    public void died(ServerLevel level, DamageSource source) {
        killElmo(level);
        // Walks a copy, so unlink can change linked during the loop.
        for (LivingEntity l : List.copyOf(linked)) unlink(level, l);
        bar.m_142711_(0);
        say(level, SoundEvents.f_11891_, 6f, 0.8f, dragon.m_20182_());

        // A ground death needs both a non-air state and feet no more than one block above the
        // arena floor.
        if (!state.air() && !(dragon.m_20186_() > arena().floor + 1.0)) {
            beginDeath(level);
            return;
        }

        // In the air: fall first.
        fallSpeed = 0;
        // The state is set directly rather than through enter(), and beginDeath reads DYING later
        // to pick the crash clip.
        state = State.DYING;
        stateTicks = 0;
        dragon.animateFresh(State.DYING.clip(), true);
        dragon.setFightState(State.DYING);
    }

    /** Starts the death on the floor, playing the crash clip if he fell there. */
    private void beginDeath(ServerLevel level) {
        deathTicks = 0;
        bodyBroken = 0;
        // Read before state is overwritten below; afterwards it could no longer tell a fall from a
        // ground death.
        boolean fell = state == State.DYING;
        state = State.DEATH;
        stateTicks = 0;
        var a = arena();

        // Put him on the arena floor.
        dragon.m_6034_(dragon.m_20185_(), a.floor, dragon.m_20189_());

        fellToDeath = fell;
        dragon.animateFresh(fell ? State.CRASH.clip() : State.DEATH.clip(), false);
        dragon.setFightState(State.DEATH);
    }

    /** Ticks the death: the fall, then the storm breaking, then the body breaking apart and its removal. */
    public void dying(ServerLevel level) {
        var a = arena();

        // ---- DYING: falling out of the air --------------------
        if (state == State.DYING) {
            tickFall(level, a);
            return;
        }

        // Any state other than DYING or DEATH starts the floor death here.
        if (state != State.DEATH) beginDeath(level);
        // Incremented before use, so the first ticked value is 1. Timeline: grounded clip at 36,
        // the break at 64, one body point every 3 ticks over 100–139, removal from 140.
        deathTicks++;
        int t = deathTicks;

        // After a crash, lie grounded.
        if (fellToDeath && t == 36) dragon.animateFresh(State.GROUNDED.clip(), true);

        // The storm breaks.
        if (t == 64) theBreak(level, a);

        // The body breaks apart one point every 3 ticks, tail first.
        if (t >= 100 && t < 140 && (t - 100) % 3 == 0) {
            StormherdPose.Point[] order = {
                    StormherdPose.Point.TAIL_TIP, StormherdPose.Point.TAIL_MID, StormherdPose.Point.TAIL_ROOT,
                    StormherdPose.Point.HIPS, StormherdPose.Point.BELLY, StormherdPose.Point.CHEST,
                    StormherdPose.Point.WING_L_TIP, StormherdPose.Point.WING_R_TIP,
                    StormherdPose.Point.WING_L_WRIST, StormherdPose.Point.WING_R_WRIST,
                    StormherdPose.Point.NECK_ROOT, StormherdPose.Point.SKULL, StormherdPose.Point.MOUTH};
            // The window yields 14 break ticks (100 to 139), but there are only 13 points, so the
            // last tick breaks nothing.
            if (bodyBroken < order.length) {
                Vec3 at = pose().get(order[bodyBroken++]);
                Sfx.vfx(level, "storm_break_body", at, Sfx.UP, (float) scale());
            }
            // Sounds play on every other break tick: 100, 106, …, 136.
            if ((t - 100) % 6 == 0) {
                say(level, SoundEvents.f_11983_, 4f, 0.5f, dragon.m_20182_());
                say(level, SoundEvents.f_144050_, 3f, 0.5f, dragon.m_20182_());
            }
        }

        // The body is removed once the sequence is over.
        if (t >= 140) dragon.m_142687_(Entity.RemovalReason.KILLED);
    }

    /**
     * Hides the -1 "not started" value from callers.
     */
    public int deathTicks() { return Math.max(0, deathTicks); }

    /** The storm breaks: a bolt onto every rod, rain and a shake over the arena, and the socket's ground
     *  restored. */
    private void theBreak(ServerLevel level, StormArena a) {
        Sfx.vfx(level, "storm_break", a.socket, Sfx.UP, (float) scale());
        for (BlockPos rod : a.rods) {
            if (!StormRules.isRod(level, rod)) continue;
            Vec3 tip = StormRules.tip(rod);
            Sfx.vfxSegmentY(level, "storm_sky_bolt", tip.m_82520_(0, 30, 0), tip);
        }
        // Also every rod standing on a footing, up to five blocks above the floor.
        for (BlockPos f : a.footings) {
            // A rod listed in rods and also standing on a footing gets two bolts.
            for (int y = f.m_123342_() + 1; y <= a.floor + 5; y++) {
                BlockPos rod = new BlockPos(f.m_123341_(), y, f.m_123343_());
                if (!StormRules.isRod(level, rod)) continue;
                Vec3 tip = StormRules.tip(rod);
                Sfx.vfxSegmentY(level, "storm_sky_bolt", tip.m_82520_(0, 30, 0), tip);
            }
        }
        Sfx.vfx(level, "storm_break_rain", a.middle.m_82520_(0, 30, 0), Sfx.UP, (float) scale());
        Sfx.shake(level, a.socket, 5f, 128, 30);

        say(level, SoundEvents.f_12090_, 12f, 0.6f, a.socket);

        restoreSocketGround(level, a.socket);
    }

    /**
     * Refills the charge of the loaded 3×3 chunks around the socket up to their ceiling.
     */
    public static void restoreSocketGround(ServerLevel level, Vec3 socket) {
        int cx = Mth.m_14107_(socket.f_82479_) >> 4;
        int cz = Mth.m_14107_(socket.f_82481_) >> 4;
        for (int dx = -1; dx <= 1; dx++) for (int dz = -1; dz <= 1; dz++) {
            // + binds tighter than <<, so this is the neighbour chunk's origin plus 8: its middle
            // column. Example: x = -5 gives chunk -1 (the shift floors), whose middle is -8.
            BlockPos at = new BlockPos((cx + dx << 4) + 8, Mth.m_14107_(socket.f_82480_), (cz + dz << 4) + 8);
            if (!level.m_46805_(at)) continue;
            ChunkWeft w = ChunkWeftCapability.at(level, at);
            if (w != null) {
                // Restore only what is missing below the ceiling.
                float room = w.ceiling() - w.density(level.m_46467_());
                if (room > 0) ChunkWeftCapability.restore(level, at, room);
            }
        }
    }

    /** Where the loot drops: out from the socket along the arena's u axis, a block above the floor. */
    public Vec3 lootPlace() {
        var a = arena();
        // The distance is half the apron radius, capped at 10. Example: radius 12 gives 6, radius
        // 30 gives 10.
        Vec3 p = a.socket.m_82549_(a.u().m_82490_(Math.min(10, a.apronRadius * 0.5)));
        return new Vec3(p.f_82479_, a.floor + 1.0, p.f_82481_);
    }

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
