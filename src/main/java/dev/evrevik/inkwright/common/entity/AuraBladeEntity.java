package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.aura.SwordFlightMath;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Effek;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The Aura Blade mount: carries one player, steered by their look and
 * movement input.
 *
 * <p>Flight speed follows the synced control value. When the rider's
 * aura no longer holds a blade, or the blade is struck or blocked, it
 * sinks down and removes itself once it lands.</p>
 */
public class AuraBladeEntity extends Entity {

  public static final int DESCENT_TICKS = 60;
  public static final double DESCENT_SPEED = 0.3D;
  public static final double GLIDE_SHARE = 0.55D;
  public static final double BRAKE_SHARE = 0.20D;
  public static final double DRIFT_SHARE = 0.35D;
  public static final double CLIMB_LIMIT = 0.8D;

  public static Vec3 accelerate(Vec3 current, Vec3 desired) {
    return SwordFlightMath.accelerate(current, desired);
  }

  @Override
  public boolean m_6109_() {
    // Only the server moves the blade; clients interpolate its updates.
    return !m_9236_().f_46443_;
  }

  @Override
  public void m_6453_(double x, double y, double z, float yaw, float pitch, int lerpSteps, boolean teleport) {
    // m_20275_ gives a squared distance (line 411 takes its root), so 256 means jumps longer than
    // 16 blocks snap.
    if (m_20275_(x, y, z) > 256D) {
      // Far jumps snap into place instead of interpolating.
      m_6034_(x, y, z);
      m_146922_(yaw);
      m_146926_(pitch);
      this.lerpSteps = 0;
      return;
    }
    lerpX = x;
    lerpY = y;
    lerpZ = z;
    lerpYRot = yaw;
    lerpXRot = pitch;
    // Clamped to 1..3 ticks: a request for 10 settles in 3, and 0 becomes 1, so the divisions in
    // tickClient never divide by zero.
    this.lerpSteps = Math.max(1, Math.min(lerpSteps, 3));
  }

  private int lerpSteps;
  private double lerpX;
  private double lerpY;
  private double lerpZ;
  private float lerpYRot;
  private float lerpXRot;
  private float bank;
  private float oldBank;
  private float visualSpeed;
  private float oldVisualSpeed;
  private float visualAcceleration;
  private float oldVisualAcceleration;

  public float flightSpeed(float partial) {
    return Mth.m_14179_(partial, oldVisualSpeed, visualSpeed);
  }

  public float flightAcceleration(float partial) {
    return Mth.m_14179_(partial, oldVisualAcceleration, visualAcceleration);
  }

  public float bank(float partial) {
    return Mth.m_14179_(partial, oldBank, bank);
  }

  private static final EntityDataAccessor<Float> DATA_CONTROL =
      SynchedEntityData.m_135353_(AuraBladeEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Integer> DATA_DESCENT =
      SynchedEntityData.m_135353_(AuraBladeEntity.class, EntityDataSerializers.f_135028_);

  public AuraBladeEntity(EntityType<? extends AuraBladeEntity> type, Level level) {
    super(type, level);
    f_19794_ = true;
    m_20242_(true);
  }

  public AuraBladeEntity(Level level) {
    this(ModEntities.AURA_BLADE.get(), level);
  }

  @Override
  protected void m_8097_() {
    f_19804_.m_135372_(DATA_CONTROL, 0.9F);
    f_19804_.m_135372_(DATA_DESCENT, 0);
  }

  /**
   * Culling box grown past the blade itself so it is not culled while
   * partly in view.
   */
  @Override
  public AABB m_6921_() {
    return m_20191_().m_82400_(2.1D);
  }

  public float control() {
    return f_19804_.m_135370_(DATA_CONTROL);
  }

  public void setControl(float control) {
    f_19804_.m_135381_(DATA_CONTROL, control);
  }

  public int descentLeft() {
    return f_19804_.m_135370_(DATA_DESCENT);
  }

  @Override
  public boolean m_20164_() {
    return descentLeft() > 0;
  }

  /** Begin sinking down where the blade hangs. */
  public void descend() {
    if (!m_20164_()) {
      f_19804_.m_135381_(DATA_DESCENT, DESCENT_TICKS);
    }
  }

  /**
   * Desired flight motion from the rider's look and input, with a
   * default previous heading along +Z.
   */
  public static Vec3 fly(Vec3 look, float forward, float strafe, double speed) {
    return fly(look, forward, strafe, speed, new Vec3(0.0D, 0.0D, 1.0D));
  }

  public static Vec3 fly(Vec3 look, float forward, float strafe, double speed, Vec3 previousHeading) {
    return SwordFlightMath.fly(
        look, forward, strafe, speed, previousHeading);
  }

  /**
   * Clients interpolate and update the visual state; the server flies
   * the blade for its rider, or removes it when there is no rider.
   */
  @Override
  public void m_8119_() {
    super.m_8119_();

    if (m_9236_().f_46443_) {
      tickClient();
      return;
    }

    LivingEntity rider = m_6688_();
    if (!(rider instanceof ServerPlayer wright)) {
      m_146870_();
      return;
    }

    AuraSelf aura = AuraSelf.of(wright);
    // descend() only sets the counter when not already sinking, so calling it every tick does not
    // restart the countdown.
    if (aura == null || !aura.hasBlade()) {
      // Without a blade in the rider's aura the ride ends with a descent.
      descend();
    }

    int descent = descentLeft();
    // Riding the blade never builds up fall damage.
    wright.m_183634_();
    wright.f_19789_ = 0F;
    if (descent > 0) {
      // The counter bottoms out at 1 and never reaches 0 on its own, so once started a descent
      // lasts until the blade lands or drops below the world; DESCENT_TICKS only sets the starting
      // value.
      f_19804_.m_135381_(DATA_DESCENT, Math.max(1, descent - 1));
      Vec3 down = new Vec3(0D,
          Math.min(-0.03D, Mth.m_14139_(0.18D, m_20184_().f_82480_, -DESCENT_SPEED)), 0D);
      // Pitch eases 15% per tick back toward level.
      m_146926_(Mth.m_14179_(0.15F, m_146909_(), 0F));
      if (!travelSafely(down, wright) || m_20186_() < m_9236_().m_141937_() - 8) {
        // Landed, or fell below the world: drop the rider and vanish.
        m_20256_(Vec3.f_82478_);
        m_20153_();
        m_146870_();
      }
      return;
    }

    Vec3 desired = fly(wright.m_20154_(), wright.f_20902_, wright.f_20900_,
        AuraSelf.flightSpeedOf(control()), m_20156_());
    Vec3 motion = accelerate(m_20184_(), desired);
    // A blocked step in normal flight stops the blade and starts a descent rather than removing
    // it.
    if (!travelSafely(motion, wright)) {
      m_20256_(Vec3.f_82478_);
      descend();
      return;
    }
    // Periodic wake effect while moving.
    if (f_19797_ % 12 == 1 && motion.m_82556_() > 1.0E-3D
        && m_9236_() instanceof ServerLevel srv) {
      Effek.follow(
          srv, this, "aura_soar_wake", motion.m_82541_(), 1F);
    }
    // Purely vertical motion has no horizontal direction, so yaw and pitch are kept as they were.
    if (motion.m_165925_() > 1.0E-6D) {
      // Face along the motion.
      m_146922_((float) (Math.atan2(-motion.f_82479_, motion.f_82481_) * 180D / Math.PI));
      m_146926_((float) (-Math.atan2(motion.f_82480_, motion.m_165924_()) * 180D / Math.PI));
    }
  }

  private void tickClient() {
    oldBank = bank;
    oldVisualSpeed = visualSpeed;
    oldVisualAcceleration = visualAcceleration;
    double previousX = m_20185_();
    double previousY = m_20186_();
    double previousZ = m_20189_();

    if (lerpSteps > 0) {
      float deltaYaw = Mth.m_14177_(lerpYRot - m_146908_());
      // Banks against the pending yaw change at twice its size, capped at 22 degrees and eased 18%
      // per tick; a 5 degree turn aims for a bank of -10.
      bank = Mth.m_14179_(0.18F, bank, Mth.m_14036_(-deltaYaw * 2.0F, -22.0F, 22.0F));
      m_6034_(m_20185_() + (lerpX - m_20185_()) / lerpSteps,
          m_20186_() + (lerpY - m_20186_()) / lerpSteps,
          m_20189_() + (lerpZ - m_20189_()) / lerpSteps);
      m_146922_(m_146908_() + deltaYaw / lerpSteps);
      m_146926_(m_146909_() + (lerpXRot - m_146909_()) / lerpSteps);
      lerpSteps--;
    } else {
      // No update pending: level the bank out.
      bank *= 0.9F;
    }

    // Blocks moved this tick, measured from the position before interpolation.
    float measured = (float) Math.sqrt(m_20275_(previousX, previousY, previousZ));
    visualSpeed = Mth.m_14179_(0.22F, visualSpeed, measured);
    // The change in speed times 20 gives a per-second rate, clamped to -1..1 before easing.
    visualAcceleration = Mth.m_14179_(0.18F, visualAcceleration,
        Mth.m_14036_((visualSpeed - oldVisualSpeed) * 20F, -1F, 1F));
  }

  /**
   * Moves in steps of at most 0.15 blocks, stopping before any step whose
   * box (grown upward to cover the rider) would collide.
   */
  private boolean travelSafely(Vec3 motion, LivingEntity rider) {
    // Motion of length 0.4 gives ceil(2.67) = 3 steps of about 0.133; zero motion still takes one
    // empty step.
    int steps = Math.max(1, (int) Math.ceil(motion.m_82553_() / 0.15D));
    Vec3 step = motion.m_82490_(1D / steps);
    for (int i = 0; i < steps; i++) {
      // The box is grown upward by the rider's height plus 0.15, so the rider's head cannot be
      // driven into blocks.
      AABB box = m_20191_()
          .m_82363_(0D, rider.m_20206_() + 0.15D, 0D).m_82383_(step);
      if (!m_9236_().m_45756_(this, box)) {
        return false;
      }
      m_6034_(m_20185_() + step.f_82479_, m_20186_() + step.f_82480_, m_20189_() + step.f_82481_);
    }
    // Motion is stored only after every step is clear; on a collision the blade keeps the position
    // of its last clear step.
    m_20256_(motion);
    return true;
  }

  @Override
  public LivingEntity m_6688_() {
    return m_146895_() instanceof LivingEntity rider ? rider : null;
  }

  @Override
  public boolean shouldRiderSit() {
    return false;
  }

  @Override
  public double m_6048_() {
    Entity rider = m_146895_();
    // Subtracting the rider's own offset puts the rider's feet at the top of the blade.
    return m_20206_() - (rider == null ? 0D : rider.m_6049_());
  }

  @Override
  protected boolean m_7310_(Entity passenger) {
    // At most one passenger, and only a player.
    return m_20197_().isEmpty() && passenger instanceof Player;
  }

  @Override
  public Vec3 m_7688_(LivingEntity rider) {
    return m_20182_().m_82520_(0D, m_20206_(), 0D);
  }

  @Override
  public boolean m_6469_(DamageSource source, float amount) {
    if (m_9236_().f_46443_ || m_213877_()) {
      return false;
    }
    if (source.m_7639_() instanceof Player rider && rider == m_6688_()) {
      // The rider's own hits do not affect the blade.
      return false;
    }
    if (!m_20164_()) {
      // Any other hit sends the blade into its descent.
      descend();
      if (m_6688_() instanceof ServerPlayer wright) {
        wright.m_5661_(
            Component.m_237115_("message.inkwright.aura.blade.struck").m_130940_(ChatFormatting.DARK_AQUA),
            true);
      }
    }
    // Hits from others report as taken even while already descending, but they neither restart the
    // descent nor repeat the message.
    return true;
  }

  @Override
  public boolean m_6087_() {
    return !m_213877_();
  }

  @Override
  public boolean m_5829_() {
    return false;
  }

  @Override
  public boolean m_6094_() {
    return false;
  }

  /**
   * Nothing is saved: a reloaded blade starts with control 0.9 and no descent, and without a
   * player rider it removes itself on its first server tick.
   */
  @Override
  protected void m_7378_(CompoundTag tag) {
  }

  @Override
  protected void m_7380_(CompoundTag tag) {
  }

  @Override
  public Packet<ClientGamePacketListener> m_5654_() {
    return NetworkHooks.getEntitySpawningPacket(this);
  }
}
