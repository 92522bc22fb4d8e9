/*
 * Holds the arena rules for the storm: which blocks act as usable rods, which entity a bolt lands
 * on, how the gale pushes bodies and where cover stops it. Rods keeps per-rod and per-footing
 * state, and cool reads it alongside the arena's own rod and footing lists. coolRods gathers
 * candidate rods around an aim point, and conductor weighs them against strikeable bodies by
 * height. galePush and drift turn the wind into a velocity change, while blocked, openSky and
 * overhang answer line-of-sight and cover questions.
 */
package dev.evrevik.inkwright.common.entity.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class StormRules {

  private StormRules() {
  }

  // ==================================================================
  // The lightning rods
  // ==================================================================

  public static final double CONDUCTOR_REACH = 3.0;

  /**
   * True only when the block state at pos matches the single block type checked here; cool and
   * coolRods both test this before any bookkeeping.
   */
  public static boolean isRod(Level level, BlockPos pos) {
    return level.m_8055_(pos).m_60713_(Blocks.f_152587_);
  }

  /**
   * Top centre of the rod block, offset half a block in x and z and one block up, so a rod at (4,
   * 64, -2) gives (4.5, 65.0, -1.5).
   */
  public static Vec3 tip(BlockPos rod) {
    return new Vec3(rod.m_123341_() + 0.5, rod.m_123342_() + 1.0, rod.m_123343_() + 0.5);
  }

  /**
   * Returns the first footing in the rod's column that lies below the rod, with the rod's top no
   * higher than floor + FOOTING_TIP; with floor 64, a rod at y 68 (top 69 ≤ 69.01) qualifies and
   * one at y 69 does not.
   */
  public static @Nullable BlockPos footingOf(StormArena arena, BlockPos rod) {
    for (BlockPos f : arena.footings) {
      if (f.m_123341_() == rod.m_123341_() && f.m_123343_() == rod.m_123343_()
          && rod.m_123342_() > f.m_123342_()
          && rod.m_123342_() + 1.0 <= arena.floor + FOOTING_TIP + 0.01) {
        return f;
      }
    }
    return null;
  }

  /**
   * Checks run in order: a block that is not a rod, or one still cooling down, is refused even if
   * it is an arena rod. Arena rods and unmarked footing rods are always cool otherwise, and any
   * other rod is cool until it is marked dead.
   */
  public static boolean cool(ServerLevel level, StormArena arena, Rods rods, BlockPos rod) {
    if (!isRod(level, rod)) {
      return false;
    }
    long now = level.m_46467_();
    if (rods.spent(rod, now)) {
      return false;
    }
    if (arena.rods.contains(rod)) {
      return true;
    }
    if (footingOf(arena, rod) != null && !rods.second(rod)) {
      return true;
    }
    return !rods.dead(rod);
  }

  /**
   * True exactly when cool would fall through to its dead check, which makes it the case that
   * should pass true as offFooting to Rods.spend.
   */
  public static boolean offFooting(StormArena arena, Rods rods, BlockPos rod) {
    return !arena.rods.contains(rod) && (footingOf(arena, rod) == null || rods.second(rod));
  }

  /**
   * Scans a vertical band of block columns whose centres lie within reach of at, horizontally; a
   * rod is kept only if cool accepts it.
   */
  public static List<BlockPos> coolRods(ServerLevel level, StormArena arena, Rods rods, Vec3 at, double reach) {
    List<BlockPos> out = new ArrayList<>();
    int r = Mth.m_14165_(reach);
    // The band spans 8 below the lower of at.y and the floor up to 14 above the higher, so at.y 70
    // with floor 64 scans y 56 to 84.
    int y0 = Mth.m_14107_(Math.min(at.f_82480_, arena.floor) - 8.0);
    int y1 = Mth.m_14107_(Math.max(at.f_82480_, arena.floor) + 14.0);
    BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
    for (int dx = -r; dx <= r; dx++) {
      for (int dz = -r; dz <= r; dz++) {
        // Distance is taken from the column centre, so corner columns of the square loop whose
        // centres fall outside the circle are skipped.
        double cx = Mth.m_14107_(at.f_82479_) + dx + 0.5;
        double cz = Mth.m_14107_(at.f_82481_) + dz + 0.5;
        if (Math.hypot(cx - at.f_82479_, cz - at.f_82481_) > reach) {
          continue;
        }
        for (int y = y0; y <= y1; y++) {
          p.m_122178_(Mth.m_14107_(at.f_82479_) + dx, y, Mth.m_14107_(at.f_82481_) + dz);
          if (isRod(level, p) && cool(level, arena, rods, p)) {
            out.add(p.m_7949_());
          }
        }
      }
    }
    return out;
  }

  /**
   * Mutable rod and footing state shared across strikes; forget resets everything at once.
   */
  public static final class Rods {

    /**
     * Maps a rod to the time it stays spent until; expired entries remain, and spent compares
     * against now.
     */
    private final Map<BlockPos, Long> spent = new HashMap<>();
    private final Set<BlockPos> dead = new HashSet<>();
    private final Map<BlockPos, UUID> owners = new HashMap<>();
    /**
     * Every UUID that has already claimed a footing, which limits each UUID to one footing.
     */
    private final Set<UUID> setters = new HashSet<>();

    public boolean spent(BlockPos rod, long now) {
      Long until = spent.get(rod);
      return until != null && until > now;
    }

    public boolean dead(BlockPos rod) {
      return dead.contains(rod);
    }

    public void spend(BlockPos rod, long now, boolean offFooting) {
      // A spent rod stays refused while until > now, so it becomes usable again at now + 300. Dead
      // marks stay until forget.
      spent.put(rod.m_7949_(), now + 6 * 50L);
      if (offFooting) {
        dead.add(rod.m_7949_());
      }
    }

    /**
     * An owned footing accepts only its owner. Otherwise the claim succeeds only for a UUID with
     * no earlier claim: after A claims F1, A on F2 fails and B on F1 fails.
     */
    public boolean placed(BlockPos footing, UUID who) {
      if (owners.containsKey(footing)) {
        return owners.get(footing).equals(who);
      }
      if (!setters.add(who)) {
        return false;
      }
      owners.put(footing.m_7949_(), who);
      return true;
    }

    /**
     * A footing rod marked here loses its footing exemption in cool and counts as off footing.
     */
    private final Set<BlockPos> seconds = new HashSet<>();

    public void markSecond(BlockPos rod) {
      seconds.add(rod.m_7949_());
    }

    public boolean second(BlockPos rod) {
      return seconds.contains(rod);
    }

    public void forget() {
      spent.clear();
      dead.clear();
      owners.clear();
      setters.clear();
      seconds.clear();
    }
  }

  // ==================================================================
  // What lightning may strike
  // ==================================================================

  public static boolean strikeable(Entity e) {
    // Only players and mobs pass, and StormherdEntity mobs are excluded.
    if (e instanceof Player p) {
      return p.m_6084_() && !p.m_7500_() && !p.m_5833_();
    }
    return e instanceof Mob m && m.m_6084_() && !(m instanceof StormherdEntity);
  }

  /**
   * top is the point a bolt aims at; conductor fills exactly one of rod or body.
   */
  public record Receiver(@Nullable BlockPos rod, @Nullable LivingEntity body, Vec3 top) {

    public boolean isRod() {
      return rod != null;
    }
  }

  /**
   * Serves both as the gale's range and as the vertical half-height of conductor's search box.
   */
  public static final double GALE_REACH = 40.0;
  public static final double GALE_SPREAD = 70.0;

  /**
   * Picks the highest receiver whose position lies within CONDUCTOR_REACH of aim, horizontally.
   * Rods compete only when rodsTake is set.
   */
  public static @Nullable Receiver conductor(ServerLevel level, StormArena arena, Rods rods, Vec3 aim, boolean rodsTake) {
    Receiver best = null;
    if (rodsTake) {
      for (BlockPos rod : coolRods(level, arena, rods, aim, CONDUCTOR_REACH)) {
        Vec3 top = tip(rod);
        if (best == null || top.f_82480_ > best.top.f_82480_) {
          best = new Receiver(rod, null, top);
        }
      }
    }
    // The box is square and tall, and the hypot check below trims it to a circle.
    AABB box = new AABB(aim, aim).m_82377_(CONDUCTOR_REACH, GALE_REACH, CONDUCTOR_REACH);
    for (LivingEntity e : level.m_6443_(LivingEntity.class, box, StormRules::strikeable)) {
      if (Math.hypot(e.m_20185_() - aim.f_82479_, e.m_20189_() - aim.f_82481_) > CONDUCTOR_REACH) {
        continue;
      }
      Vec3 top = new Vec3(e.m_20185_(), e.m_20191_().f_82292_, e.m_20189_());
      // A body must be higher by more than 1e-6 to win, so a rod tip at 69.0 beats a body top at
      // 69.0.
      if (best == null || top.f_82480_ > best.top.f_82480_ + 1e-6) {
        best = new Receiver(null, e, top);
      }
    }
    return best;
  }

  public static final double GALE_PUSH = 0.12;
  public static final double GALE_PUSH_SNEAKING = 0.06;
  public static final double GALE_LEE = 3.0;

  /**
   * Returns a horizontal push away from origin, or zero when the body is out of range, outside the
   * facing cone or sheltered.
   */
  public static Vec3 galePush(Level level, Entity body, Vec3 origin, float facing, boolean sneaking) {
    Vec3 away = new Vec3(body.m_20185_() - origin.f_82479_, 0.0, body.m_20189_() - origin.f_82481_);
    double d = away.m_82553_();
    // The lower bound avoids dividing by zero for a body at the origin.
    if (d > GALE_REACH || d < 1e-6) {
      return Vec3.f_82478_;
    }
    Vec3 dir = away.m_82490_(1.0 / d);
    Vec3 f = StormherdMoves.forward(facing);
    // cos 70° ≈ 0.342, so only bodies within 70° either side of facing are pushed.
    if (dir.m_82526_(f) < Math.cos(Math.toRadians(70.0))) {
      return Vec3.f_82478_;
    }
    // Casts from low on the body and again at a second height from the body, each GALE_LEE back
    // toward the origin. A block hit on either cast means shelter.
    for (double h : new double[] { 0.1, body.m_20192_() }) {
      Vec3 at = body.m_20182_().m_82520_(0.0, h, 0.0);
      Vec3 up = at.m_82546_(dir.m_82490_(GALE_LEE));
      var hit = level.m_45547_(new ClipContext(at, up, ClipContext.Block.COLLIDER,
          ClipContext.Fluid.NONE, body));
      if (hit.m_6662_() == HitResult.Type.BLOCK) {
        return Vec3.f_82478_;
      }
    }
    return dir.m_82490_(sneaking ? GALE_PUSH_SNEAKING : GALE_PUSH);
  }

  /**
   * Raises the velocity's component along push up to push's length and never lowers it: push
   * (0.12,0,0) on velocity (0.05,0.1,0) gives (0.12,0.1,0).
   */
  public static Vec3 drift(Vec3 velocity, Vec3 push) {
    double m = push.m_82553_();
    if (m < 1e-9) {
      return velocity;
    }
    Vec3 dir = push.m_82490_(1.0 / m);
    double along = velocity.m_82526_(dir);
    if (along >= m) {
      return velocity;
    }
    return velocity.m_82549_(dir.m_82490_(m - along));
  }

  /**
   * The gale blows from 0.95 up to, but not including, 3.95 seconds of wind time.
   */
  public static boolean galeBlowing(StormherdEntity dragon, float partial) {
    double t = dragon.windSeconds(partial);
    return dragon.m_6084_() && !dragon.display() && t >= 0.95
        && t < 3.95;
  }

  /**
   * Returns where the ray from from to to first meets a block collider, or null when nothing is
   * hit.
   */
  public static @Nullable Vec3 blocked(Level level, @Nullable Entity by, Vec3 from, Vec3 to) {
    BlockHitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER,
        ClipContext.Fluid.NONE, by));
    if (hit.m_6662_() != HitResult.Type.BLOCK) {
      return null;
    }
    // A hit this close to to counts as reaching the target, so a block at the target does not
    // count as blocking.
    if (hit.m_82450_().m_82557_(to) < 0.36) {
      return null;
    }
    return hit.m_82450_();
  }

  // ==================================================================
  // Standing in the open
  // ==================================================================

  public static final double FOOTING_TIP = 5.0;

  /**
   * The 0.001 tolerance counts a top at 69.9995 as open under a column height of 70.
   */
  public static boolean openSky(Level level, Vec3 top) {
    int top0 = level.m_6924_(Heightmap.Types.MOTION_BLOCKING, Mth.m_14107_(top.f_82479_), Mth.m_14107_(top.f_82481_));
    return top.f_82480_ + 0.001 >= top0;
  }

  /**
   * Steps upward from the block containing top, for at most 64 blocks. It returns the y of the
   * first block with a non-empty collision shape, or top + 30 when none is found.
   */
  public static Vec3 overhang(Level level, Vec3 top) {
    BlockPos.MutableBlockPos p = BlockPos.m_274561_(top.f_82479_, top.f_82480_ + 0.01, top.f_82481_).m_122032_();
    for (int i = 0; i < 64; i++) {
      if (!level.m_8055_(p).m_60812_(level, p).m_83281_()) {
        return new Vec3(top.f_82479_, p.m_123342_(), top.f_82481_);
      }
      p.m_122184_(0, 1, 0);
    }
    return top.m_82520_(0.0, 30.0, 0.0);
  }
}
