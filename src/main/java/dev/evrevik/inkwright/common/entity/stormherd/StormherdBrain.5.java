package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.spell.Sfx;
import dev.evrevik.inkwright.common.weft.ChunkWeft;
import dev.evrevik.inkwright.common.weft.ChunkWeftCapability;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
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
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The Stormherd's mind. Runs on the server, reads the fight every tick, and drives
 * what the dragon does next.
 */
public final class StormherdBrain {
    private final StormherdEntity dragon;
    private final Random random = new Random();

    /** The arena's lightning rods. */
    private final StormRules.Rods rods = new StormRules.Rods();

    /** Peaceful mode: the downdraft pushes nobody. */
    private boolean harmless;

    /** The fight: the players inside the arena. */
    private final List<Player> fighters = new ArrayList<>();

    /** Ticks to wait on the ground before the next move. */
    private int pause;
    /** A move to start after the current grounded move, if any. */
    @Nullable
    private StormherdEntity.Move forced;
    /** Entities already struck by the current move. */
    private final Set<UUID> struck = new HashSet<>();
    /** The burn pattern of the current earthing. */
    @Nullable
    private StormEarthing.Pattern earthing;
    /** The beam's current ray. */
    @Nullable
    private StormherdMoves.Ray beamRay;
    /** The marked, warned at channel, paid at the bolt. */
    private final List<LivingEntity> marked = new ArrayList<>();
    /** The game time each entity was last struck by a sky bolt. */
    private final Map<UUID, Long> lastStruckAt = new HashMap<>();
    /** Whether the current move was forced. */
    private boolean wasForced;
    /** Whether the flinch leads the dragon down onto the ground. */
    private boolean thenGrounded;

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
     * chunk's ceiling.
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

}
