package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.entity.StormherdEntity.Move;
import dev.evrevik.inkwright.common.entity.StormherdEntity.State;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public final class StormherdBrain {

    private final StormherdEntity dragon;

    /** The boss bar. */
    private final ServerBossEvent bar = new ServerBossEvent(Component.m_237115_("boss.inkwright.stormherd"), BossEvent.BossBarColor.BLUE, BossEvent.BossBarOverlay.NOTCHED_10);

    private State state = State.SLEEP;
    private int stateTicks;

    // While set, strikes are still recorded but deal no damage.
    private boolean harmless;

    /** Players who have damaged the boss. */
    private final List<Player> fighters = new ArrayList<>();
    /** Game time of each player's last blow on the boss. */
    private final Map<UUID, Long> struckBy = new HashMap<>();
    /** Divisor applied to incoming damage. */
    private float soak = 1f;

    /** Phase waiting to be entered; the flinch holds off while it is ahead of the current phase. */
    private int pendingPhase;
    /** A move ordered from outside, waiting to be started. */
    private @Nullable Move forced;
    private @Nullable LivingEntity forcedTarget;

    // ---- the open move ----
    /** The current plan; cleared when a forced move takes over. */
    private Plan plan = Plan.NONE;
    private @Nullable LivingEntity target;
    /** Who the current move has already struck. */
    private final Set<UUID> struck = new HashSet<>();
    /** Fall speed while dying in the air. */
    private double fallSpeed;
    /** Entities linked to the dragon; released on death. */
    private final List<LivingEntity> linked = new ArrayList<>();

    /** Recent blows as (game time, damage), kept for 20 ticks for the flinch check. */
    private final Deque<float[]> recentBlows = new ArrayDeque<>();

    /** Floor cells with room all around them, built lazily. Empty means every cell counts as clear. */
    private @Nullable Set<Long> clearFloor;

    /** Ticks since the death sequence began; -1 before it. */
    private int deathTicks = -1;

    /** How many body points have broken apart so far. */
    private int bodyBroken;

    private enum Plan { NONE, DRINK, OPENER, SLEEP, EARTHING }

    /** Set once a forced move has started. */
    private boolean wasForced;

    /** Whether the death began with a fall from the air. */
    private boolean fellToDeath;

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
        recentBlows.addLast(new float[]{now, lost});

        // Drop blows older than 20 ticks and total the rest.
        while (!recentBlows.isEmpty() && now - (long) recentBlows.peekFirst()[0] > 20) recentBlows.removeFirst();
        float sum = 0;
        for (float[] b : recentBlows) sum += b[1];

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
}
