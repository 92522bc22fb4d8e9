package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.item.arms.HoardName;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Curve;
import dev.evrevik.inkwright.common.spell.Groundwork;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

// A shot of ink built on vanilla arrow flight, carrying its own damage, pierce, homing, drop,
// path and hoard rune.
public class WeftShotEntity extends AbstractArrow {

  // The shape the shot is drawn with: a small shard.
  public static final int FORM_SHARD = 0;
  // A rounded head - fluid, no point.
  public static final int FORM_ORB = 1;
  // A tapered dart, travelling point-first.
  public static final int FORM_SPIKE = 2;

  // Ticks of flight before it expires, not counting dwell.
  public static final int LIFE = 70;

  
  public static final int DEFAULT_TINT = 0xFF9EDBFF;

  // Search reach for marks and standards to home on.
  private static final double HOMING_RANGE = 16.0;

  // Blend weight per tick toward the mark at full Homing.
  public static final double TURN_RATE = 0.35;

  // How far ahead along the curve the shot aims, in ticks of its own travel.
  public static final double CURVE_LEAD = 1.6;
  // Blend weight toward the lead point while following a curve.
  public static final double CURVE_GRIP = 0.75;
  // With homing on, the fraction of the curve followed before homing takes over.
  public static final double CURVE_YIELD = 0.7;

  // How many past positions the client keeps for the trail behind the shard.
  private static final int TRAIL_LENGTH = 14;

  // ARM value for no hoard name.
  public static final int NO_ARM = -1;

  // Blocks travelled before the Splitter divides.
  private static final double SPLIT_AT = 10.0;

  // Pieces the Splitter divides into.
  private static final int SPLIT_INTO = 3;
  // Degrees between the centre piece and each side piece.
  private static final double SPLIT_SPREAD = 7.0;

  
  // Quarrel: range past which a hit deals QUARREL_FAR times the damage.
  private static final double QUARREL_RANGE = 20.0;
  private static final float QUARREL_FAR = 2.0f;

  // Harrow: the pull, how hard it hauls the target toward the shooter, and the upward lift.
  private static final double HARROW_PULL = 0.85;
  private static final double HARROW_LIFT = 0.24;

  // Ticks between the chain shot's hit and its second bite.
  private static final int CHAIN_GAP = 1;

  // The censer: how long it stands (in ticks), how near a body must be to catch, how long each
  // body burns (in seconds), and how often it puffs flame.
  private static final int CENSER_TICKS = 120;
  private static final double CENSER_REACH = 2.0;
  private static final int CENSER_BURN = 4;
  private static final int CENSER_BEAT = 10;

  
  private static final int CENSER_TINT = 0xFFFF8A3C;

  // The Standard: how long it stands (in ticks), and the reach of its pull on passing shots.
  private static final int STANDARD_TICKS = 160;
  private static final double STANDARD_BEND = 16.0;
  // Within this distance a standard no longer pulls a shot, so shots pass it rather than circle it.
  private static final double STANDARD_CLOSE = 2.5;
  private static final int STANDARD_BEAT = 20;

  // The mirror: how long it stands (in ticks).
  private static final int MIRROR_TICKS = 200;
  // How far around the mirror's box a shot is turned back.
  private static final double MIRROR_REACH = 2.0;

  // Cradle: share of the damage healed back to the owner.
  private static final float CRADLE_SHARE = 1.0f / 3.0f;

  // Unwritten: the cooldown, in ticks, put on the robbed player's held items.
  private static final int UNWRITTEN_LOCK = 20;

  // The First: how hard the body is knocked along the flight.
  private static final double FIRST_KNOCK = 1.2;

  // Synced so every client draws the right colour.
  private static final EntityDataAccessor<Integer> TINT =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135028_);

  // Synced so every client draws the right shape.
  private static final EntityDataAccessor<Integer> FORM =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135028_);

  // Each shot carries its own damage, set by whoever fired it.
  private static final EntityDataAccessor<Float> DAMAGE =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135029_);

  // The entity carries its own pierce count for the same reason as Damage.
  private static final EntityDataAccessor<Integer> PIERCE =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135028_);

  // The entity carries its own Homing for the same reason
  private static final EntityDataAccessor<Float> HOMING =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135029_);

  // The entity carries its own Marked for the same reason as Homing
  private static final EntityDataAccessor<Integer> MARK =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135028_);

  // The entity carries its own drop for the same reason.
  private static final EntityDataAccessor<Float> DROP =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135029_);

  // The entity carries its own dwell for the same reason.
  private static final EntityDataAccessor<Integer> DWELL =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135028_);

  // Which hoard name rides this shard, as an index - NO_ARM for none.
  private static final EntityDataAccessor<Integer> ARM =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135028_);

  // The curve this shard follows, if any; an empty tag for none.
  private static final EntityDataAccessor<CompoundTag> PATH =
      SynchedEntityData.m_135353_(WeftShotEntity.class, EntityDataSerializers.f_135042_);

  
  private static final String PATH_POINTS = "P";
  private final Set<Integer> struck = new HashSet<>();

  // The flight's recent positions, newest first - kept client-side.
  private final Deque<Vec3> trail = new ArrayDeque<>();

  // Whether a plain block hit leaves a ground mark. Set by whoever fired, not synced.
  private boolean groundwork;

  private String look = "";

  public void setGroundwork(boolean scars) { this.groundwork = scars; }

  // The look applied to this shard's effects; empty for none.
  public void setLook(@Nullable String path) { this.look = path == null ? "" : path; }

  /**
   * An empty look yields a do-nothing scope, so the try blocks around each tick and hit need no
   * null check.
   */
  private Sfx.As looking() {
    return look.isEmpty() ? () -> {} : Sfx.as(look);
  }

  // The look used by every hand-landed hoard round.
  public static final String HOARD_ROUND = "arm_hoardgate_round";

  // Arc settings for the drag and mend lines.
  public static final float LOOK_DRAG = 1.0f;
  public static final float LOOK_MEND = 2.0f;

  
  private @Nullable Vec3 perch;
  private @Nullable Vec3 held;
  private @Nullable Vec3 origin;
  private double flown;
  private @Nullable Curve path;
  private boolean pathStale;
  private boolean shard;
  private boolean planted;
  private int plantUntil;
  private boolean tethered;
  private final java.util.List<int[]> bites = new java.util.ArrayList<>();

  public WeftShotEntity(EntityType<? extends WeftShotEntity> type, Level level) {
    super(type, level);
    // Ink does not fall unless a drop is set.
    this.m_20242_(true);
    this.m_20225_(true);
  }

  // Server-side spawn on behalf of {@code shooter}.
  public WeftShotEntity(EntityType<? extends WeftShotEntity> type, Level level, LivingEntity shooter) {
    super(type, shooter, level);
    this.m_20242_(true);
    this.m_20225_(true);
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    this.f_19804_.m_135372_(TINT, DEFAULT_TINT);
    this.f_19804_.m_135372_(FORM, FORM_SHARD);
    this.f_19804_.m_135372_(DAMAGE, 3.0f);
    this.f_19804_.m_135372_(PIERCE, 0);
    this.f_19804_.m_135372_(HOMING, 0.0f);
    this.f_19804_.m_135372_(MARK, -1);
    this.f_19804_.m_135372_(DROP, 0.0f);
    this.f_19804_.m_135372_(DWELL, 0);
    this.f_19804_.m_135372_(ARM, NO_ARM);
    this.f_19804_.m_135372_(PATH, new CompoundTag());
    // DRAWN_FROM is declared further down, but static fields are initialised when the class loads,
    // before any instance defines its data.
    this.f_19804_.m_135372_(DRAWN_FROM, new org.joml.Vector3f());
  }

  // The release-point relative to this shard's spawn, in metres - synced so every client warps the mesh the same way.
  private static final EntityDataAccessor<org.joml.Vector3f> DRAWN_FROM =
      SynchedEntityData.m_135353_(
          WeftShotEntity.class, net.minecraft.network.syncher.EntityDataSerializers.f_268676_);

  // Record where the shot was drawn from, relative to its current position.
  public void drawFrom(net.minecraft.world.phys.Vec3 from) {
    net.minecraft.world.phys.Vec3 off = from.m_82546_(this.m_20182_());
    this.f_19804_.m_135381_(DRAWN_FROM, new org.joml.Vector3f(
        (float) off.f_82479_, (float) off.f_82480_, (float) off.f_82481_));
  }
  // The draw offset, weighted for {@code time} ticks into the flight.
  public net.minecraft.world.phys.Vec3 drawnOffset(float time) {
    org.joml.Vector3f off = this.f_19804_.m_135370_(DRAWN_FROM);
    // A zero offset returns zero directly, without applying the time weight.
    if (off.lengthSquared() == 0f) return net.minecraft.world.phys.Vec3.f_82478_;
    return new net.minecraft.world.phys.Vec3(off.x(), off.y(), off.z())
        .m_82490_(dev.evrevik.inkwright.common.entity.WeftBoltEntity.drawnWeight(time));
  }

  /**
   * A changed path is re-read lazily on the next {@link #curve()} call.
   */
  @Override
  public void m_7350_(net.minecraft.network.syncher.EntityDataAccessor<?> key) {
    super.m_7350_(key);
    // Runs whenever PATH's value changes, so curve() decodes the tag once per change rather than
    // every tick.
    if (PATH.equals(key)) this.pathStale = true;
  }

  /** Send the shard along {@code direction} at {@code speed} blocks per tick, facing its flight. */
  public void fire(Vec3 direction, double speed) {
    // The direction is normalised first, so speed alone sets how far the shot moves per tick.
    Vec3 heading = direction.m_82541_().m_82490_(speed);
    this.m_20256_(heading);
    double horizontal = Math.sqrt(heading.f_82479_ * heading.f_82479_ + heading.f_82481_ * heading.f_82481_);
    this.m_146922_((float) (Math.atan2(heading.f_82479_, heading.f_82481_) * (180.0 / Math.PI)));
    this.m_146926_((float) (Math.atan2(heading.f_82480_, horizontal) * (180.0 / Math.PI)));
    // The previous rotation matches the new one, so the first rendered frame does not swing in
    // from the spawn rotation.
    this.f_19859_ = this.m_146908_();
    this.f_19860_ = this.m_146909_();
  }

  public void setTint(int argb) {
    this.f_19804_.m_135381_(TINT, argb);
  }

  public int tint() {
    return this.f_19804_.m_135370_(TINT);
  }

  public void setForm(int form) {
    this.f_19804_.m_135381_(FORM, Mth.m_14045_(form, FORM_SHARD, FORM_SPIKE));
  }

  public int form() {
    return this.f_19804_.m_135370_(FORM);
  }

  // The damage each hit deals.
  public void setShotDamage(float damage) {
    this.f_19804_.m_135381_(DAMAGE, Math.max(0.0f, damage));
  }

  public float shotDamage() {
    return this.f_19804_.m_135370_(DAMAGE);
  }

  // Set how many bodies this shard may pass through before it stops.
  public void setPierce(int bodies) {
    int count = Math.max(0, bodies);
    this.f_19804_.m_135381_(PIERCE, count);
    // Mirror the count into vanilla's arrow pierce level.
    this.m_36767_((byte) Math.min(count, 127));
  }

  public int pierce() {
    return this.f_19804_.m_135370_(PIERCE);
  }

  // How strongly this shard curves to a named body.
  public void setHoming(float strength) {
    this.f_19804_.m_135381_(HOMING, Mth.m_14036_(strength, 0.0f, 1.0f));
  }

  public float homing() {
    return this.f_19804_.m_135370_(HOMING);
  }

  // The entity id this shard homes on first; -1 for none.
  public void setMark(int entityId) {
    this.f_19804_.m_135381_(MARK, entityId);
  }

  public int markId() {
    return this.f_19804_.m_135370_(MARK);
  }

  // Pulls {@code perTick} off its vertical speed every tick.
  public void setDrop(float perTick) {
    this.f_19804_.m_135381_(DROP, Math.max(0.0f, perTick));
  }

  public float drop() {
    return this.f_19804_.m_135370_(DROP);
  }

  // Hangs in place for {@code ticks} before flying on.
  public void setDwell(int ticks) {
    this.f_19804_.m_135381_(DWELL, Math.max(0, ticks));
  }

  public int dwell() {
    return this.f_19804_.m_135370_(DWELL);
  }

  public void setCurve(@Nullable Curve curve) {
    this.f_19804_.m_135381_(PATH, curve == null ? new CompoundTag() : writePath(curve));
  }

  public @Nullable Curve curve() {
    // The default path is an empty tag, which decodes to no curve.
    if (this.pathStale) {
      this.pathStale = false;
      this.path = readPath(this.f_19804_.m_135370_(PATH));
    }
    return this.path;
  }

  /**
   * Launch this shard along {@code curve} at {@code speed}, starting on its tangent.
   */
  public void fireAlong(Curve curve, double speed) {
    Vec3 heading = curve.derivativeAt(0.0);
    // A degenerate start has no tangent; fall back to the chord.
    if (heading.m_82556_() < 1.0e-6) {
      heading = curve.end().m_82546_(curve.start());
    }
    // When neither a tangent nor a chord exists, the shot is left unfired and without a curve.
    if (heading.m_82556_() < 1.0e-6) {
      return;
    }
    fire(heading, speed);
    setCurve(curve);
  }

  private CompoundTag writePath(Curve curve) {
    Vec3 a = curve.start();
    Vec3 b = curve.end();
    Vec3 c1 = curve.firstControl();
    Vec3 c2 = curve.lastControl();
    CompoundTag tag = new CompoundTag();
    tag.m_128365_(PATH_POINTS, m_20063_(new double[] {
        a.f_82479_, a.f_82480_, a.f_82481_, c1.f_82479_, c1.f_82480_, c1.f_82481_,
        c2.f_82479_, c2.f_82480_, c2.f_82481_, b.f_82479_, b.f_82480_, b.f_82481_
    }));
    return tag;
  }

  private static @Nullable Curve readPath(CompoundTag tag) {
    // Reads a list of double tags. Anything other than 12 numbers (four points of three
    // coordinates) means no curve.
    net.minecraft.nbt.ListTag points = tag.m_128437_(PATH_POINTS, 6);
    if (points.size() != 12) {
      return null;
    }
    return new Curve(
        new Vec3(points.m_128772_(0), points.m_128772_(1), points.m_128772_(2)),
        new Vec3(points.m_128772_(3), points.m_128772_(4), points.m_128772_(5)),
        new Vec3(points.m_128772_(6), points.m_128772_(7), points.m_128772_(8)),
        new Vec3(points.m_128772_(9), points.m_128772_(10), points.m_128772_(11)));
  }

  // Tag this shard with the hoard name it delivers
  public void setArm(@Nullable HoardName name) {
    this.f_19804_.m_135381_(ARM, name == null ? NO_ARM : name.id());
  }

  public @Nullable HoardName arm() {
    int id = this.f_19804_.m_135370_(ARM);
    return id < 0 ? null : HoardName.byId(id);
  }

  // Whether this shot is a piece of a split one - no further division.
  public boolean shard() {
    return shard;
  }

  @Override
  public void m_8119_() {
    try (Sfx.As shown = looking()) {
      flightTick();
    }
  }

  /**
   * One flight tick, in a fixed order: a tethered shot only lands its queued bites, a planted one
   * only stands, a dwelling one only hangs. Only after those does vanilla arrow flight run,
   * followed by the rune, steering, drop, split and expiry steps.
   */
  private void flightTick() {
    HoardName name = arm();
    // Records the launch point on the first tick, for range(). It is not written to the saved tag,
    // so a reloaded shot measures range from where it was reloaded.
    if (origin == null) {
      origin = this.m_20182_();
    }

    // A tethered shot no longer moves. It is removed once every queued bite has landed. Bites are
    // only queued on the server, so the client's copy has an empty queue and is removed on its
    // first tethered tick.
    if (tethered) {
      landBites();
      if (bites.isEmpty()) {
        this.m_146870_();
      }
      return;
    }

    // A planted shot skips vanilla flight altogether, so it never moves again. The client only
    // drops its trail; the server runs the rune's standing effect.
    if (planted) {
      if (this.m_9236_().f_46443_) {
        trail.clear();
        return;
      }
      standing(name);
      // The standing effect may already have removed the shot (the mirror fades after one
      // reflection), so fade is not called a second time.
      if (!this.m_213877_() && this.f_19797_ > plantUntil) {
        fade(Sfx.Voice.HUSHED);
      }
      return;
    }

    // Hang first, then fly on.
    int dwell = dwell();
    if (dwell > 0) {
      // The tick counter is compared directly with dwell. The level advances that counter every
      // tick, also while the shot hangs and vanilla flight is skipped.
      if (this.f_19797_ < dwell) {
        hang();
        return;
      }
      // held is set only by hang(), so release runs once, on the first tick after the dwell ends.
      if (held != null) {
        release();
      }
    }

    if (name == HoardName.KEY && !this.m_9236_().f_46443_ && !this.m_36797_()) {
      this.m_36790_(true);
    }

    Vec3 before = this.m_20182_();

    // Vanilla arrow flight moves the shot and reports block and entity hits. Those hits can remove
    // or tether it before the steps below run.
    super.m_8119_();
    if (this.m_213877_() || tethered) {
      return;
    }

    // Lets a piercing chain shot deliver its queued bite while it keeps flying; a shot that
    // stopped would be tethered instead.
    if (!bites.isEmpty()) {
      landBites();
    }

    if (name == HoardName.KEY) {
      aimAlongTravel();
      if (!this.m_9236_().f_46443_) {
        // Sweeps the segment just flown and hits every body on it, not just the first. This runs
        // on the server only.
        through(before, this.m_20182_());
        if (this.m_213877_()) {
          return;
        }
      }
    }

    // flown is the path length travelled, not the straight-line distance. Curves, splitting and
    // the range() fallback all read it.
    flown += before.m_82554_(this.m_20182_());

    if (!this.m_213877_()) {
      // A curve takes precedence. Homing steers only when there is no curve, or once follow()
      // reports the curve is done with.
      Curve riding = curve();
      if (riding == null || !follow(riding)) {
        if (homing() > 0.0f) {
          steer();
        }
      }

    }

    // Drop takes a fixed amount off vertical speed each tick and re-aims the shot, so the model
    // tips down as the shot falls.
    float drop = drop();
    if (drop > 0.0f && !this.m_213877_()) {
      this.m_20256_(this.m_20184_().m_82492_(0.0, drop, 0.0));
      aimAlongTravel();
    }

    // The Splitter divides once, after SPLIT_AT blocks of flight.
    if (name == HoardName.SPLITTER && !shard
        && !this.m_9236_().f_46443_ && !this.m_213877_()
        && flown >= SPLIT_AT) {
      // A split shot is discarded inside split(), so nothing after this runs for it.
      split();
      return;
    }

    if (this.m_9236_().f_46443_) {
      trail.addFirst(this.m_20182_());
      while (trail.size() > TRAIL_LENGTH) {
        trail.removeLast();
      }
    } else if (this.f_19797_ > LIFE + dwell()) {
      this.m_146870_();
    }
  }

  private void hang() {
    if (perch == null) {
      perch = this.m_20182_();
      held = this.m_20184_();
      this.f_19794_ = true;
    }

    this.m_20256_(Vec3.f_82478_);

    // Pins the shot to the point where it first hung, with zero velocity, until release() restores
    // the stored velocity.
    this.m_6034_(perch.f_82479_, perch.f_82480_, perch.f_82481_);

    this.f_19854_ = this.m_20185_();
    this.f_19855_ = this.m_20186_();
    this.f_19856_ = this.m_20189_();
    this.f_19790_ = this.m_20185_();
    this.f_19791_ = this.m_20186_();
    this.f_19792_ = this.m_20189_();

    if (this.m_9236_().f_46443_) {
      trail.clear();
    }
  }

  private void release() {
    this.f_19794_ = false;
    this.m_20256_(held);
    this.perch = null;
    this.held = null;
    this.aimAlongTravel();

    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        SoundEvents.f_12518_, net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.15f);
  }

  private void steer() {
    // A shot at (near) zero speed has no heading to bend.
    if (this.m_20184_().m_82553_() < 1.0e-4) {
      return;
    }

    // Target priority: the named mark first, then the nearest planted Standard, then the nearest
    // visible huntable body. Standards are aimed at half a block above their position, bodies at
    // half their height.
    Vec3 goal = null;

    LivingEntity mark = named();
    if (mark == null) {
      WeftShotEntity pole = bending();
      if (pole != null) {
        goal = pole.m_20182_().m_82520_(0.0, 0.5, 0.0);
      } else {
        mark = nearestMark();
      }
    }

    if (goal == null) {
      if (mark == null) return;
      goal = mark.m_20182_().m_82520_(0.0, mark.m_20206_() * 0.5, 0.0);
    }

    // The turn weight scales with homing strength. Homing 1.0 blends 0.35 toward the goal each
    // tick; homing 0.5 blends 0.175.
    turnToward(goal, homing() * TURN_RATE);
  }

  // Blend the flight toward {@code goal} by {@code weight}, keeping its speed.
  private void turnToward(Vec3 goal, double weight) {
    Vec3 velocity = this.m_20184_();
    double speed = velocity.m_82553_();
    if (speed < 1.0e-4) {
      return;
    }

    Vec3 toward = goal.m_82546_(this.m_20182_());
    if (toward.m_82556_() < 1.0e-6) {
      return;
    }

    // Both directions are unit length before blending, so the weight is a true share of the new
    // heading regardless of speed.
    Vec3 aimed = velocity.m_82541_().m_82490_(1.0 - weight)
        .m_82549_(toward.m_82541_().m_82490_(weight));
    if (aimed.m_82556_() < 1.0e-8) {
      // The new aim cancels the old EXACTLY
      return;
    }

    // The new heading is rescaled to the old speed, so steering bends the shot without slowing it
    // or speeding it up.
    this.m_20256_(aimed.m_82541_().m_82490_(speed));
    aimAlongTravel();
  }

  // Hand the flight to {@code riding}: bend its velocity toward a point a little ahead on the
  // curve. Returns false once the curve is done with.
  private boolean follow(Curve riding) {
    double speed = this.m_20184_().m_82553_();
    if (speed < 1.0e-4) {
      return false;
    }

    // The aim point runs ahead by 1.6 ticks of travel. At 1.5 blocks per tick it sits 2.4 blocks
    // further along the curve.
    double lead = speed * CURVE_LEAD;
    double length = riding.length();
    // Following stops one lead short of the curve's end, so the aim point stays on the curve. With
    // homing it also stops at 70% of the length. Example: a 20-block curve at lead 2.4 gives up at
    // 14 blocks with homing, or 17.6 without.
    double until = Math.min(homing() > 0.0f ? length * CURVE_YIELD : length, length - lead);
    if (flown >= until) {
      return false;
    }

    turnToward(riding.pointAtDistance(flown + lead), CURVE_GRIP);
    return true;
  }

  private @Nullable LivingEntity named() {
    int id = markId();
    if (id < 0) {
      return null;
    }
    Entity found = this.m_9236_().m_6815_(id);
    // A mark that has died or has already been struck is dropped. Steering then falls through to
    // Standards or the nearest body.
    return found instanceof LivingEntity living && living.m_6084_()
        && !struck.contains(id) ? living : null;
  }

  // The nearest huntable body within reach and in clear sight.
  private LivingEntity nearestMark() {
    Entity owner = this.m_19749_();
    AABB box = this.m_20191_().m_82400_(HOMING_RANGE);
    List<LivingEntity> nearby = this.m_9236_().m_6443_(LivingEntity.class, box,
        candidate -> huntable(candidate, owner) && !struck.contains(candidate.m_19879_()));
    LivingEntity best = null;
    // The search starts at the range squared, so bodies in the box corners but beyond the range
    // are never chosen. The sight test runs only for bodies nearer than the best so far.
    double bestSqr = HOMING_RANGE * HOMING_RANGE;
    for (LivingEntity candidate : nearby) {
      double sqr = candidate.m_20280_(this);
      if (sqr >= bestSqr || !inSight(candidate)) {
        continue;
      }
      bestSqr = sqr;
      best = candidate;
    }
    return best;
  }

  // True when nothing solid stands between this and {@code mark}'s breast.
  private boolean inSight(LivingEntity mark) {
    Vec3 to = mark.m_20182_().m_82520_(0.0, mark.m_20206_() * 0.5, 0.0);
    return this.m_9236_().m_45547_(new net.minecraft.world.level.ClipContext(
        this.m_20182_(), to,
        net.minecraft.world.level.ClipContext.Block.COLLIDER,
        net.minecraft.world.level.ClipContext.Fluid.NONE, this)).m_6662_()
        == net.minecraft.world.phys.HitResult.Type.MISS;
  }

  // Whether {@code candidate} is a body worth homing on: alive, attackable, and not the owner,
  // an armor stand, a spectator or creative player, or the owner's own pet.
  public static boolean huntable(LivingEntity candidate, Entity owner) {
    // owner may be null. The checks below then skip the owner and pet tests.
    if (candidate == owner || !candidate.m_6084_() || !candidate.m_6097_()) {
      return false;
    }
    if (candidate instanceof net.minecraft.world.entity.decoration.ArmorStand) {
      return false;
    }
    if (candidate instanceof net.minecraft.world.entity.player.Player other
        && (other.m_5833_() || other.m_7500_())) {
      return false;
    }
    // Spare the owner's own tame animals.
    if (owner != null
        && candidate instanceof net.minecraft.world.entity.TamableAnimal pet
        && owner.m_20148_().equals(pet.m_21805_())) {
      return false;
    }
    return true;
  }

// Points the shard along its velocity.
private void aimAlongTravel() {
    Vec3 velocity = this.m_20184_();
    double horizontal = Math.sqrt(velocity.f_82479_ * velocity.f_82479_ + velocity.f_82481_ * velocity.f_82481_);
    float yaw = (float) (Math.atan2(velocity.f_82479_, velocity.f_82481_) * (180.0 / Math.PI));
    float pitch = (float) (Math.atan2(velocity.f_82480_, horizontal) * (180.0 / Math.PI));
    // Shifting the previous rotation by whole turns keeps the interpolation between ticks from
    // spinning the long way round when the angle wraps.
    this.f_19859_ = sameTurn(this.f_19859_, yaw);
    this.f_19860_ = sameTurn(this.f_19860_, pitch);
    this.m_146922_(yaw);
    this.m_146926_(pitch);
  }

  // Shifts {@code previous} by whole turns so it lies within 180 degrees of {@code now}.
  private static float sameTurn(float previous, float now) {
    float shifted = previous;
    // Example: previous 170 and now -170. The difference of -340 shifts previous to -190, leaving
    // a 20-degree turn.
    while (now - shifted < -180.0f) {
      shifted -= 360.0f;
    }
    while (now - shifted >= 180.0f) {
      shifted += 360.0f;
    }
    return shifted;
  }

  @Override
  protected boolean m_5603_(Entity target) {
    // Bodies already struck are not hit again, so piercing and sweeping shots pass through them.
    return super.m_5603_(target) && !struck.contains(target.m_19879_());
  }

  @Override
  protected void m_5790_(EntityHitResult result) {
    try (Sfx.As shown = looking()) {
      hitEntity(result);
    }
  }

  private void hitEntity(EntityHitResult result) {
    Entity body = result.m_82443_();

    // A repeat report for the same body is ignored entirely. It deals no damage, makes no sound
    // and does not use up a pierce.
    if (!struck.add(body.m_19879_())) {
      return;
    }

    LivingEntity living = body instanceof LivingEntity alive ? alive : null;
    HoardName name = arm();

    // The Unwritten disarms the body instead of striking it.
    if (name == HoardName.UNWRITTEN) {
      if (living != null && !this.m_9236_().f_46443_) {
        unwrite(living);
      }
    } else {
      if (living != null) {
        living.f_19802_ = 0;
      }

      Entity shooter = this.m_19749_();
      // The Quarrel's range bonus is decided here, before the blow is dealt; landing() only adds
      // the effects.
      float blow = blow(name, result.m_82450_());
      body.m_6469_(
          this.m_9236_().m_269111_().m_269104_(this, shooter instanceof LivingEntity behind ? behind : null),
          blow);

      // The rune's extra effect on the body struck.
      if (name != null && living != null) {
        landing(name, living, blow, result);
      }
    }

    // The chain shot queues a second bite on this body, CHAIN_GAP ticks later.
    if (name == HoardName.CHAIN_SHOT && living != null && !this.m_9236_().f_46443_) {
      // Each queued bite is {entity id, tick it lands}. It lands CHAIN_GAP ticks after the hit,
      // for the shot's damage at that tick.
      bites.add(new int[] { body.m_19879_(), this.f_19797_ + CHAIN_GAP });
    }

    if (this.m_9236_() instanceof ServerLevel server) {
      Sfx.burst(server, result.m_82450_(), back(), burstSize() * 0.85, tint());
      Sfx.fracture(server, result.m_82450_(), 0.7, tint());
    }
    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        SoundEvents.f_144245_, net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 2.0f);

    // A piercing hit uses up one pierce and flies on. Only the last hit either tethers the shot
    // for pending bites or removes it.
    if (pierce() > 0) {
      setPierce(pierce() - 1);
      return;
    }
    // Stay put until the queued bites have landed.
    if (!bites.isEmpty()) {
      tether();
      return;
    }
    this.m_146870_();
  }

  @Override
  protected void m_8060_(BlockHitResult result) {
    try (Sfx.As shown = looking()) {
      hitBlock(result);
    }
  }

  private void hitBlock(BlockHitResult result) {
    // Vanilla block-hit handling runs first; the effects, planting, tethering or removal follow
    // it.
    super.m_8060_(result);
    HoardName name = arm();
    if (this.m_9236_() instanceof ServerLevel server) {
      Vec3 face = new Vec3(result.m_82434_().m_122429_(),
          result.m_82434_().m_122430_(),
          result.m_82434_().m_122431_());
      Vec3 on = result.m_82450_();
      Sfx.burst(server, on, face, burstSize(), tint());
      Sfx.fracture(server, on, face, 0.6, tint());
      // The plain groundwork scar appears only when the rune left no ground mark of its own, so a
      // block never gets two marks.
      boolean marked = name != null && ground(server, name, result);
      if (groundwork && !marked) {
        Groundwork.strike(server, on, 1.2, tint(), Groundwork.Mark.BLOW);
        server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
            SoundEvents.f_11668_, net.minecraft.sounds.SoundSource.PLAYERS, 0.45f, 1.4f);
      }
    }
    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        SoundEvents.f_144242_, net.minecraft.sounds.SoundSource.PLAYERS, 0.4f, 1.8f);
    // Planted runes stay where they struck instead of being removed. Their standing effects then
    // run from flightTick.
    if (plants(name)) {
      plant(name);
      return;
    }
    if (!bites.isEmpty()) {
      tether();
      return;
    }
    this.m_146870_();
  }

  // Size of the impact burst for this form.
  private double burstSize() {
    double base = switch (form()) {
      case FORM_ORB -> 0.75;
      case FORM_SPIKE -> 0.95;
      default -> 0.55;
    };
    // Groundwork enlarges the burst by 45%. A spike goes from 0.95 to about 1.38.
    return this.groundwork ? base * 1.45 : base;
  }

  // The direction back along the flight, or up when it has none.
  private Vec3 back() {
    Vec3 flight = this.m_20184_();
    return flight.m_82556_() < 1.0e-8 ? Sfx.UP : flight.m_82541_().m_82548_();
  }

  // Damage for a hit at {@code at}; the Quarrel multiplies it past QUARREL_RANGE.
  private float blow(@Nullable HoardName name, Vec3 at) {
    float base = shotDamage();
    // Range is the straight line from the launch point, not the path flown. Example: 3 damage
    // landing 25 blocks away deals 6.
    if (name == HoardName.QUARREL && range(at) >= QUARREL_RANGE) {
      return base * QUARREL_FAR;
    }
    return base;
  }

  // Straight-line distance from the launch point to {@code at}.
  private double range(Vec3 at) {
    // Before the first tick has recorded the origin, the path length flown stands in for range.
    return origin == null ? flown : origin.m_82554_(at);
  }

  // The rune's effect on the body it struck - this shard is its delivery
  private void landing(HoardName name, LivingEntity body, float blow, EntityHitResult result) {
    if (!(this.m_9236_() instanceof ServerLevel server)) {
      return;
    }
    switch (name) {
      case HARROW -> drag(server, body);
      case QUARREL -> {
        if (range(result.m_82450_()) >= QUARREL_RANGE) {
          Sfx.burst(server, result.m_82450_(), back(), 1.1, tint());
          server.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
              SoundEvents.f_11668_, net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.1f);
        }
      }
      case CRADLE -> mend(server, blow);
      case FIRST -> hardest(server, body, result);
      default -> { /* the plain hit is the whole rune */ }
    }
  }

  // DRAG: pull the thing struck toward the owner.
  private void drag(ServerLevel server, LivingEntity body) {
    drag(server, this.m_19749_(), body, tint());
  }

  // DRAG's effect by hand: haul {@code body} toward {@code owner} and paint the chain.
  private static void drag(ServerLevel server, @Nullable Entity owner,
      LivingEntity body, int tint) {
    if (owner == null) {
      return;
    }
    Vec3 toward = owner.m_20182_().m_82546_(body.m_20182_());
    if (toward.m_82556_() < 1.0e-4) {
      return;
    }

    Vec3 pull = toward.m_82541_().m_82490_(HARROW_PULL);
    // Horizontal motion points at the owner at HARROW_PULL. Vertical motion is replaced with a
    // fixed lift, whether the owner stands above or below.
    body.m_20334_(pull.f_82479_, HARROW_LIFT, pull.f_82481_);
    body.f_19864_ = true;

    // Players move client-side, so send them the new motion directly.
    if (body instanceof net.minecraft.server.level.ServerPlayer dragged) {
      dragged.f_8906_.m_9829_(
          new net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket(dragged));
    }

    Sfx.arc(server, body.m_146892_(), owner.m_146892_(), tint, 1.0f);
    server.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
        SoundEvents.f_11939_, net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 0.75f);
  }

  // MEND: a third of the damage comes home to the wright, healing the one who fired.
  private void mend(ServerLevel server, float blow) {
    mend(server, this.m_19749_(), blow, this.m_20182_(), tint());
  }

  // MEND's effect by hand: return a third of {@code blow} to {@code owner}, painting the chain.
  private static void mend(ServerLevel server, @Nullable Entity owner,
      float blow, Vec3 from, int tint) {
    if (!(owner instanceof LivingEntity wright) || !wright.m_6084_()) {
      return;
    }
    // Example: a 6-damage blow heals 2. From a flying shard this is the computed blow; for a
    // hand-landed round it is the damage actually dealt.
    float back = blow * CRADLE_SHARE;
    if (back <= 0.0f) {
      return;
    }
    wright.m_5634_(back);

    Sfx.arc(server, from, wright.m_146892_(), tint, LOOK_MEND);
    server.m_6263_(null, wright.m_20185_(), wright.m_20186_(), wright.m_20189_(),
        SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 0.6f);
  }

  // THE FIRST: a heavy knock along the flight.
  private void hardest(ServerLevel server, LivingEntity body, EntityHitResult result) {
    hardest(server, body, result.m_82450_(), this.m_20184_(), tint());
  }

  // THE FIRST's effect by hand: knock {@code body} along {@code flight}.
  private static void hardest(ServerLevel server, LivingEntity body, Vec3 at,
      Vec3 flight, int tint) {
    Vec3 back = Sfx.UP;
    if (flight.m_82556_() > 1.0e-6) {
      Vec3 along = flight.m_82541_();
      body.m_147240_(FIRST_KNOCK, -along.f_82479_, -along.f_82481_);
      back = along.m_82548_();
    }
    Sfx.burst(server, at, back, 2.2, tint);
    Sfx.shake(server, at, 3.4f, 22.0, 8);
    Groundwork.strike(server, at, 2.0, tint, Groundwork.Mark.BLOW);
    server.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_,
        net.minecraft.sounds.SoundSource.PLAYERS, 1.1f, 0.5f);
  }

  // UNWRITTEN: strip the thing struck of what it meant to do.
  private void unwrite(LivingEntity body) {
    unwrite(body, this.m_9236_() instanceof ServerLevel server ? server : null,
        back(), tint());
  }

  // UNWRITTEN's effect by hand: cancel {@code body}'s item use and swing, then lock a player's
  // held items or stop a mob's path and aggression.
  private static void unwrite(LivingEntity body, @Nullable ServerLevel server,
      Vec3 back, int tint) {
    body.m_5810_();
    body.f_20911_ = false;
    body.f_20913_ = 0;
    body.f_20921_ = 0.0f;
    body.f_20920_ = 0.0f;

    if (body instanceof Player robbed) {
      robbed.m_36334_();
      lock(robbed, robbed.m_21205_());
      lock(robbed, robbed.m_21206_());
    } else if (body instanceof Mob mob) {
      mob.m_21573_().m_26573_();
      mob.m_21561_(false);
    }

    if (server != null) {
      Vec3 eye = body.m_146892_();
      Sfx.shockwave(server, eye, back, 1.0, tint);
      Sfx.haze(server, eye, 1.2, tint, 22);
      server.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
          SoundEvents.f_11738_, net.minecraft.sounds.SoundSource.PLAYERS, 0.7f, 1.6f);
    }
  }

  // Put {@code held} on a short cooldown so the robbed cannot use it straight away.
  private static void lock(Player robbed, ItemStack held) {
    if (!held.m_41619_()) {
      robbed.m_36335_().m_41524_(held.m_41720_(), UNWRITTEN_LOCK);
    }
  }

  // The rune's mark on the ground it hits; true when it left one.
  private boolean ground(ServerLevel server, HoardName name, BlockHitResult result) {
    Vec3 on = result.m_82450_();
    switch (name) {
      case FIRST -> {
        Sfx.shake(server, on, 3.0f, 20.0, 8);
        Groundwork.strike(server, on, 2.0, tint(), Groundwork.Mark.BLOW);
        server.m_6263_(null, on.f_82479_, on.f_82480_, on.f_82481_, SoundEvents.f_11668_,
            net.minecraft.sounds.SoundSource.PLAYERS, 1.1f, 0.5f);
        return true;
      }
      case CENSER -> {
        Groundwork.strike(server, on, 1.6, CENSER_TINT, Groundwork.Mark.BURN);
        server.m_6263_(null, on.f_82479_, on.f_82480_, on.f_82481_, SoundEvents.f_11874_,
            net.minecraft.sounds.SoundSource.PLAYERS, 0.9f, 1.0f);
        return true;
      }
      default -> { return false; }
    }
  }

  // THE PLANTED RUNES.
  private static boolean plants(@Nullable HoardName name) {
    // Only these three runes plant. Any other rune, or none, ends at the block.
    return name == HoardName.CENSER || name == HoardName.STANDARD || name == HoardName.MIRROR;
  }

  // How long each planted rune stands, in ticks.
  private static int plantTicks(@Nullable HoardName name) {
    if (name == HoardName.STANDARD) return STANDARD_TICKS;
    if (name == HoardName.MIRROR) return MIRROR_TICKS;
    return CENSER_TICKS;
  }

  // Put the shard down where it struck; from this tick it stands still.
  private void plant(@Nullable HoardName name) {
    this.planted = true;
    // The rune stands for a fixed number of ticks from now. A censer planted at tick 40 fades
    // after tick 160.
    this.plantUntil = this.f_19797_ + plantTicks(name);
    this.m_20256_(Vec3.f_82478_);
    if (this.m_9236_().f_46443_) {
      trail.clear();
    }
  }

  // WHAT A PLANT DOES, tick by tick, for as long as it stands.
  private void standing(@Nullable HoardName name) {
    if (!(this.m_9236_() instanceof ServerLevel server)) {
      return;
    }
    if (name == HoardName.CENSER) {
      burn(server);
    } else if (name == HoardName.MIRROR) {
      turnBack(server);
    } else if (name == HoardName.STANDARD) {
      beacon(server);
    }
  }

  // THE CENSER: set nearby bodies other than the owner alight.
  private void burn(ServerLevel server) {
    Entity owner = this.m_19749_();
    // Fire is re-applied to every live body in reach each tick, so a body keeps burning for as
    // long as it stays close. The owner is always spared.
    for (Entity body : server.m_45933_(this, this.m_20191_().m_82400_(CENSER_REACH))) {
      if (body != owner && body instanceof LivingEntity caught && caught.m_6084_()) {
        caught.m_20254_(CENSER_BURN);
      }
    }
    // Smoke and flame appear only on ticks that are multiples of CENSER_BEAT; the burning itself
    // happens every tick.
    if (this.f_19797_ % CENSER_BEAT == 0) {
      Sfx.flame(server, this.m_20182_(), 1.1, CENSER_TINT, 18);
    }
  }

  // THE MIRROR: turn back the first foreign projectile that comes near, then fade.
  private void turnBack(ServerLevel server) {
    Entity owner = this.m_19749_();
    for (Entity body : server.m_45933_(this, this.m_20191_().m_82400_(MIRROR_REACH))) {
      // A projectile with the same owner as the mirror is ignored. With no owner, unowned
      // projectiles are ignored as well.
      if (!(body instanceof Projectile crossing) || crossing.m_19749_() == owner) {
        continue;
      }
      Vec3 flight = crossing.m_20184_();
      if (flight.m_82556_() < 1.0e-6) {
        continue;
      }
      // Send it back the way it came, now owned by the mirror's owner.
      crossing.m_20256_(flight.m_82548_());
      crossing.f_19812_ = true;
      crossing.m_5602_(owner);

      Vec3 face = flight.m_82541_().m_82548_();
      Sfx.shockwave(server, crossing.m_20182_(), face, 1.4, tint());
      Sfx.slash(server, crossing.m_20182_(), face, 90.0f, 1.6, tint());
      server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
          SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.PLAYERS, 1.0f, 0.5f);

      // The mirror turns back a single projectile, then spends itself; others in reach that tick
      // are left alone.
      fade(Sfx.Voice.SILENT);
      return;
    }
  }

  // Pulse every STANDARD_BEAT ticks while the standard stands.
  private void beacon(ServerLevel server) {
    if (this.f_19797_ % STANDARD_BEAT != 0 || this.f_19797_ > plantUntil) {
      return;
    }
    Sfx.shockwave(server, this.m_20182_(), 1.4, tint());
    server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        SoundEvents.f_144243_, net.minecraft.sounds.SoundSource.PLAYERS, 0.35f, 1.5f);
  }

  // WHEN A RUNE SPENDS ITSELF.
  private void fade(Sfx.Voice voice) {
    if (this.m_9236_() instanceof ServerLevel server) {
      Sfx.smoke(server, this.m_20182_(), 0.8, tint(), 20, voice);
    }
    this.m_146870_();
  }

  // The nearest planted Standard this shot should bend toward, if any.
  @Nullable
  private WeftShotEntity bending() {
    if (arm() == null || planted) {
      return null;
    }

    AABB box = this.m_20191_().m_82400_(HOMING_RANGE);
    WeftShotEntity best = null;
    double bestSqr = HOMING_RANGE * HOMING_RANGE;
    for (WeftShotEntity pole : this.m_9236_().m_6443_(WeftShotEntity.class, box,
        candidate -> candidate != this && candidate.planted && candidate.arm() == HoardName.STANDARD)) {
      // The search starts at HOMING_RANGE squared, so only Standards within that reach count.
      double sqr = pole.m_20280_(this);
      // Skip standards already within STANDARD_CLOSE.
      if (sqr < STANDARD_CLOSE * STANDARD_CLOSE || sqr >= bestSqr) {
        continue;
      }
      bestSqr = sqr;
      best = pole;
    }
    return best;
  }

  // Land {@code name}'s round on {@code body} directly, without a flying shard.
  public static float land(ServerLevel level, LivingEntity wright, LivingEntity body,
      HoardName name, Vec3 along, int tint) {
    try (Sfx.As shown = Sfx.as(HOARD_ROUND)) {
      return landByHand(level, wright, body, name, along, tint);
    }
  }

  private static float landByHand(ServerLevel level, LivingEntity wright, LivingEntity body,
      HoardName name, Vec3 along, int tint) {
    // The Unwritten deals no damage, so it returns 0 and no other round effect applies.
    if (name == HoardName.UNWRITTEN) {
      unwrite(body, level, along.m_82556_() < 1.0e-8
          ? Sfx.UP : along.m_82541_().m_82548_(), tint);
      return 0.0f;
    }
    // A hand-landed round deals the rune's own damage, not a shot's.
    float blow = name.damage();
    float dealt = strike(level, wright, body, blow);

    // Without a flying shard, the chain's second bite and the Splitter's extra pieces land at once
    // on the same body. A Splitter round of 4 damage can deal up to 12.
    if (name == HoardName.CHAIN_SHOT) {
      dealt += strike(level, wright, body, blow);
    } else if (name == HoardName.SPLITTER) {
      for (int piece = 1; piece < SPLIT_INTO; piece++) {
        dealt += strike(level, wright, body, blow);
      }
    }

    switch (name) {
      case HARROW -> drag(level, wright, body, tint);
      // Healing is based on the total actually dealt, so blows the body refused return nothing.
      case CRADLE -> mend(level, wright, dealt, body.m_20182_(), tint);
      case FIRST -> hardest(level, body, middle(body), along, tint);
      case CENSER -> {
        body.m_20254_(CENSER_BURN);
        Sfx.flame(level, body.m_20182_(), 1.1, CENSER_TINT, 18);
      }
      default -> { /* the plain hit is the whole round */ }
    }
    return dealt;
  }

  // One direct blow from {@code wright}; returns the damage dealt.

  private static float strike(ServerLevel level, LivingEntity wright, LivingEntity body, float blow) {
    body.f_19802_ = 0;
    // A refused hurt counts as 0, which keeps the returned total to damage that landed.
    return body.m_6469_(level.m_269111_().m_269104_(wright, wright), blow) ? blow : 0.0f;
  }

  // The middle of {@code body}'s height.

  private static Vec3 middle(LivingEntity body) {
    return body.m_20182_().m_82520_(0.0, body.m_20206_() * 0.5, 0.0);
  }

  // THE SPLIT: divide into SPLIT_INTO pieces fanned across the flight.
  private void split() {
    if (!(this.m_9236_() instanceof ServerLevel server)) {
      return;
    }

    Vec3 flight = this.m_20184_();
    double speed = flight.m_82553_();
    if (speed < 1.0e-4) {
      this.m_146870_();
      return;
    }

    // Dividing by the speed already computed gives the unit heading without a second length
    // calculation.
    Vec3 along = flight.m_82490_(1.0 / speed);
    // The sideways axis the pieces fan along.
    Vec3 across = along.m_82537_(Sfx.UP);
    // A straight-up or straight-down flight is parallel to UP, leaving no sideways axis, so the x
    // axis is used instead.
    if (across.m_82556_() < 1.0e-6) {
      across = along.m_82537_(new Vec3(1.0, 0.0, 0.0));
    }
    across = across.m_82541_();

    // tan(7°) is about 0.123. Adding that much sideways to a unit heading turns it 7 degrees.
    double lean = Math.tan(Math.toRadians(SPLIT_SPREAD));
    Entity owner = this.m_19749_();

    for (int piece = 0; piece < SPLIT_INTO; piece++) {
      // Pieces 0, 1 and 2 take offsets of -lean, 0 and +lean: one on each side and one straight
      // on.
      Vec3 away = along.m_82549_(across.m_82490_((piece - 1) * lean));
      if (away.m_82556_() < 1.0e-8) {
        // Skip a heading with no direction.
        continue;
      }

      WeftShotEntity shorn = new WeftShotEntity(ModEntities.WEFT_SHOT.get(), server);
      shorn.m_6034_(this.m_20185_(), this.m_20186_(), this.m_20189_());
      shorn.m_5602_(owner);
      shorn.setTint(tint());
      shorn.setForm(form());
      shorn.setShotDamage(shotDamage());
      shorn.setPierce(pierce());
      shorn.setHoming(homing());
      shorn.setDrop(drop());
      shorn.setGroundwork(groundwork);
      shorn.setMark(markId());
      shorn.setArm(HoardName.SPLITTER); 
      // Pieces are marked as shards so they never split again. They start with no dwell and no
      // curve.
      shorn.shard = true;

      // Pieces inherit the parent's struck bodies, so none of them hits those bodies again.
      shorn.struck.addAll(struck);
      shorn.fire(away.m_82541_(), speed);

      server.m_7967_(shorn);
    }

    Sfx.shockwave(server, this.m_20182_(), along, 0.7, tint());
    Sfx.slash(server, this.m_20182_(), along, 90.0f, 1.2, tint());
    server.m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        SoundEvents.f_144242_, net.minecraft.sounds.SoundSource.PLAYERS, 0.6f, 1.5f);
    // The parent is removed even when no piece was spawned.
    this.m_146870_();
  }

  // Hold still at the strike until the queued bites land.
  private void tether() {
    this.tethered = true;
    this.m_20256_(Vec3.f_82478_);
    this.f_19794_ = true;
  }

  // Deal each queued bite whose tick has come.
  private void landBites() {
    if (this.m_9236_().f_46443_ || bites.isEmpty()) {
      return;
    }
    Entity shooter = this.m_19749_();
    java.util.Iterator<int[]> due = bites.iterator();
    while (due.hasNext()) {
      int[] pending = due.next();
      // A bite that is not yet due stays queued; checking continues with the rest.
      if (this.f_19797_ < pending[1]) {
        continue;
      }
      due.remove();

      Entity body = this.m_9236_().m_6815_(pending[0]);
      // A bite on a body that has vanished or died is dropped without effect.
      if (body == null || !body.m_6084_()) {
        continue;
      }
      if (body instanceof LivingEntity alive) {
        alive.f_19802_ = 0;
      }
      body.m_6469_(this.m_9236_().m_269111_()
              .m_269104_(this, shooter instanceof LivingEntity behind ? behind : null),
          shotDamage());
      if (this.m_9236_() instanceof ServerLevel server) {
        Vec3 on = body.m_20182_().m_82520_(0.0, body.m_20206_() * 0.5, 0.0);
        Sfx.burst(server, on, Sfx.UP, 0.5, tint());
        server.m_6263_(null, body.m_20185_(), body.m_20186_(), body.m_20189_(),
            SoundEvents.f_11744_, net.minecraft.sounds.SoundSource.PLAYERS, 0.8f, 1.2f);
      }
    }
  }

  // Hits every body along the segment just flown.
  private void through(Vec3 from, Vec3 to) {
    // Each hit adds its body to struck, and struck bodies are excluded from the search. Every pass
    // therefore finds a new body, or nothing, or ends because the shot was removed.
    while (!this.m_213877_()) {
      EntityHitResult hit = this.m_6351_(from, to);
      if (hit == null || struck.contains(hit.m_82443_().m_19879_())) {
        return;
      }
      this.m_5790_(hit);
    }
  }

  public Deque<Vec3> trail() {
    return trail;
  }

// Render box wide enough to hold the trail behind the shard.
  @Override
  public net.minecraft.world.phys.AABB m_6921_() {
    double perTick = this.m_20184_().m_82553_();
    // The box grows with speed to fit the trail. At 1.5 blocks per tick it reaches 23 blocks out;
    // the 0.3 floor keeps slow shots at about 6.2.
    return this.m_20191_().m_82400_(TRAIL_LENGTH * Math.max(0.3, perTick) + 2.0);
  }

  @Override
  protected ItemStack m_7941_() {
    return new ItemStack(Items.f_41852_);
  }

  @Override
  protected boolean m_142470_(Player player) {
    return false;
  }

  @Override
  protected SoundEvent m_7239_() {
    return SoundEvents.f_144242_;
  }

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128405_("Tint", tint());
    tag.m_128405_("Form", form());
    tag.m_128350_("ShotDamage", shotDamage());
    tag.m_128405_("Pierce", pierce());
    tag.m_128350_("Homing", homing());
    tag.m_128350_("Drop", drop());
    tag.m_128379_("Groundwork", groundwork);
    // The raw synced index is saved, NO_ARM included.
    tag.m_128405_("Arm", this.f_19804_.m_135370_(ARM));
    tag.m_128379_("Shard", shard);
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // Only the fields written above come back on load. Mark, dwell, curve, planted or tethered
    // state, queued bites and struck bodies start fresh.
    shard = tag.m_128471_("Shard");
    if (tag.m_128441_("Tint"))       setTint(tag.m_128451_("Tint"));
    if (tag.m_128441_("Form"))       setForm(tag.m_128451_("Form"));
    if (tag.m_128441_("ShotDamage")) setShotDamage(tag.m_128457_("ShotDamage"));
    if (tag.m_128441_("Pierce"))     setPierce(tag.m_128451_("Pierce"));
    if (tag.m_128441_("Homing"))     setHoming(tag.m_128457_("Homing"));
    if (tag.m_128441_("Drop"))       setDrop(tag.m_128457_("Drop"));
    if (tag.m_128441_("Groundwork")) setGroundwork(tag.m_128471_("Groundwork"));
    // Any negative saved index reads back as NO_ARM.
    if (tag.m_128441_("Arm"))        this.f_19804_.m_135381_(ARM, Math.max(-1, tag.m_128451_("Arm")));
  }
}
