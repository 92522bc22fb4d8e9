package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.aura.AuraGesture;
import dev.evrevik.inkwright.common.aura.AuraHooks;
import dev.evrevik.inkwright.common.aura.AuraSelf;
import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * The Aura Spear: a thrown, gravity-free arrow.
 *
 * <p>Flying, it hurts up to three different targets, then hangs where
 * it stopped. After {@link #FLIGHT_TICKS} airborne ticks it also hangs.
 * {@link #callHome()} sends it back to its thrower, who catches it once
 * it is close enough. It dissipates when its thrower is gone, in another
 * dimension, no longer coated, or tracking a different spear.</p>
 */
public class AuraSpearEntity extends AbstractArrow {

  private static final EntityDataAccessor<Float> STRENGTH =
      SynchedEntityData.m_135353_(AuraSpearEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Boolean> RETURNING =
      SynchedEntityData.m_135353_(AuraSpearEntity.class, EntityDataSerializers.f_135035_);
  private static final EntityDataAccessor<Float> CONTROL =
      SynchedEntityData.m_135353_(AuraSpearEntity.class, EntityDataSerializers.f_135029_);

  /** Server ticks of free flight before the spear hangs in place. */
  public static final int FLIGHT_TICKS = 60;

  /** Base pull toward the thrower while returning. */
  private static final double RETURN_PULL = 0.22D;
  /** Distance at which the returning spear is caught. */
  private static final double CAUGHT = 1.4D;

  private final Set<Integer> passed = new HashSet<>();
  private int struck;
  @Nullable
  private Vec3 hangAt;
  private int flown;

  public AuraSpearEntity(EntityType<? extends AuraSpearEntity> type, Level level) {
    super(type, level);
    settle();
  }

  public AuraSpearEntity(Level level, LivingEntity wright) {
    super(ModEntities.AURA_SPEAR.get(), wright, level);
    settle();
  }

  private void settle() {
    f_36705_ = Pickup.DISALLOWED;
    m_20242_(true);
    m_36767_((byte) 3);
  }

  @Override
  protected ItemStack m_7941_() {
    return ItemStack.f_41583_;
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    f_19804_.m_135372_(STRENGTH, 1F);
    f_19804_.m_135372_(RETURNING, false);
    f_19804_.m_135372_(CONTROL, 0F);
  }

  /** The thrower's current aura strength, kept in sync each server tick. */
  public float strength() {
    return f_19804_.m_135370_(STRENGTH);
  }

  public void setStrength(float strength) {
    f_19804_.m_135381_(STRENGTH, Math.max(0F, Math.min(1F, strength)));
  }

  /** Whether the spear is flying back to its thrower. */
  public boolean returning() {
    return f_19804_.m_135370_(RETURNING);
  }

  public void setReturning(boolean returning) {
    f_19804_.m_135381_(RETURNING, returning);
  }

  public float control() {
    return f_19804_.m_135370_(CONTROL);
  }

  public void setControl(float control) {
    f_19804_.m_135381_(CONTROL, Math.max(0F, Math.min(1F, control)));
  }

  public int struckCount() {
    return struck;
  }

  /** Recalls the spear: it stops colliding and flies back to its thrower. */
  public void callHome() {
    if (returning()) {
      return;
    }
    setReturning(true);
    m_36790_(true);
    f_36703_ = false;
    if (m_9236_() instanceof ServerLevel srv) {
      // Without a thrower, the effect points back along the flight path; a zero vector falls back
      // to straight up.
      Vec3 home = m_19749_() == null
          ? m_20184_().m_82548_()
          : m_19749_().m_146892_().m_82546_(m_20182_());
      Sfx.vfx(srv, "aura_recall", m_20182_(),
          home.m_82556_() < 1.0E-6D ? new Vec3(0D, 1D, 0D) : home.m_82541_(), 1F);
    }
  }

  @Nullable
  private ServerPlayer wright() {
    return m_19749_() instanceof ServerPlayer owner ? owner : null;
  }

  @Override
  public void m_8119_() {
    if (!m_9236_().f_46443_) {
      ServerPlayer owner = wright();
      AuraSelf aura = owner == null ? null : AuraSelf.of(owner);
      // The thrower's aura names one spear by UUID; once it names another, this spear dissipates
      // on its next server tick.
      if (owner == null || !owner.m_6084_() || owner.m_9236_() != m_9236_()
          || aura == null || !aura.isCoated() || !m_20148_().equals(aura.spearId())) {
        // No longer held by a living, coated thrower in this level.
        dissipate(aura);
        return;
      }
      // The value is clamped to 0..1 by setStrength.
      setStrength(aura.selfStrength());
    }
    if (returning()) {
      flyHome();
      return;
    }
    super.m_8119_();
    if (hangAt != null) {
      // Third hit: stop at the point recorded on impact.
      m_146884_(hangAt);
      hangAt = null;
      hang();
    }
    // Flight time runs out only on the server and only while airborne.
    if (!m_9236_().f_46443_ && !f_36703_ && ++flown > FLIGHT_TICKS) {
      hang();
    }
  }

  /**
   * Keeps the heading but slows the spear almost to a stop.
   */
  private void hang() {
    Vec3 along = m_20184_();
    // Zero motion is left as it is, since a zero vector has no direction to normalize.
    m_20256_(along.m_82556_() < 1.0E-12D ? along : along.m_82541_().m_82490_(0.001D));
  }

  private void flyHome() {
    Entity owner = m_19749_();
    if (owner == null) {
      return;
    }
    // Aims 0.4 below the thrower's eyes.
    Vec3 home = owner.m_146892_().m_82520_(0D, -0.4D, 0D).m_82546_(m_20182_());
    // Damp the current motion and pull toward the thrower, harder from farther away.
    m_20256_(m_20184_().m_82490_(0.85D).m_82549_(home.m_82541_().m_82490_(RETURN_PULL + home.m_82553_() * 0.02D)));
    m_146884_(m_20182_().m_82549_(m_20184_()));
    // The catch is decided only on the server; the spear is removed even when the thrower has no
    // aura to receive it.
    if (home.m_82553_() < CAUGHT && !m_9236_().f_46443_ && m_9236_() instanceof ServerLevel srv
        && owner instanceof ServerPlayer wright) {
      AuraSelf aura = AuraSelf.of(wright);
      if (aura != null) {
        AuraGesture.catchSpear(srv, wright, aura);
      }
      m_146870_();
    }
  }

  /**
   * Releases the thrower's claim on this spear, if it holds one, and
   * removes the spear with a breaking sound.
   */
  private void dissipate(@Nullable AuraSelf aura) {
    // The claim is released only while it still names this spear, so a stale spear never clears a
    // newer one.
    if (aura != null && m_20148_().equals(aura.spearId())) {
      aura.loseSpear();
      if (wright() != null) {
        AuraHooks.sync(wright());
      }
    }
    m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_144242_,
        SoundSource.PLAYERS, 0.6F, 1.6F);
    m_146870_();
  }

  @Override
  protected boolean m_5603_(Entity entity) {
    Entity owner = m_19749_();
    if (owner != null && (entity == owner || owner.m_20365_(entity))) {
      return false;
    }
    return super.m_5603_(entity) && !passed.contains(entity.m_19879_()) && struck < 3;
  }

  @Override
  protected void m_5790_(EntityHitResult result) {
    Entity target = result.m_82443_();
    // The id is recorded before damage is tried, so a target that refuses the hit is never tried
    // again and does not count toward the three.
    if (returning() || struck >= 3 || !passed.add(target.m_19879_())) {
      return;
    }
    if (m_9236_().f_46443_) {
      return;
    }
    ServerPlayer owner = wright();
    AuraSelf aura = owner == null ? null : AuraSelf.of(owner);
    if (aura == null) {
      return;
    }
    float damage = AuraSelf.spearDamageOf(aura.control(), aura.selfStrength());
    if (!target.m_6469_(m_269291_().m_269525_(this, owner), damage)) {
      return;
    }
    struck++;
    aura.learnFromBlow(2F, m_9236_().m_46467_());
    AuraHooks.sync(owner);
    if (m_9236_() instanceof ServerLevel srv) {
      Vec3 along = m_20184_();
      Sfx.vfx(srv, "aura_spear_hit", target.m_20191_().m_82399_(),
          along.m_82556_() < 1.0E-6D ? new Vec3(0D, 1D, 0D) : along.m_82541_(), 1F);
    }
    m_9236_().m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12514_, SoundSource.PLAYERS, 1F, 1.2F);
    if (struck >= 3) {
      // Last hit: stop level with the target's center along the flight line.
      Vec3 along = m_20184_();
      Vec3 from = m_20182_();
      Vec3 middle = target.m_20191_().m_82399_();
      // Projects the target's center onto the flight line. From (0,0,0) moving along +X with the
      // center at (3,1,0), it hangs at (3,0,0); a center behind the spear gives a distance of 0,
      // so it stops where it is.
      hangAt = along.m_82556_() < 1.0E-12D
          ? middle
          : from.m_82549_(along.m_82541_()
              .m_82490_(Math.max(0D, middle.m_82546_(from).m_82526_(along.m_82541_()))));
      hang();
    }
  }

  @Override
  protected void m_8060_(BlockHitResult result) {
    // The heading is read before the base class handles the hit, so the effect follows the
    // direction of flight at impact.
    Vec3 along = m_20184_();
    super.m_8060_(result);
    if (m_9236_() instanceof ServerLevel srv) {
      Sfx.vfx(srv, "aura_spear_hit", result.m_82450_(),
          along.m_82556_() < 1.0E-6D ? new Vec3(0D, 1D, 0D) : along.m_82541_(), 1F);
    }
  }

  @Override
  protected void m_6901_() {
    // Never despawns on its own.
  }

  @Override
  protected SoundEvent m_7239_() {
    return SoundEvents.f_12515_;
  }
}
