package dev.evrevik.inkwright.common.entity;

import dev.evrevik.inkwright.common.registry.ModEntities;
import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

/**
 * Cantrip - Weavewright's bullet. A thrown weft line: it carries a damage spike and bursts
 * on whatever it strikes. Snaps off after {@link #LIFE} ticks if it hits nothing.
 */
public class WeftBulletEntity extends AbstractArrow {

  /** Travel speed in blocks/tick. */
  public static final double SPEED = 2.6;
  /** Ticks before the bullet snaps off (~1.4 s). */
  public static final int LIFE = 28;
  /** Flat damage a spike deals. */
  private static final float DAMAGE = 4f;

  /** Default tint. */
  public static final int COLOUR = 0xFF9EDBFF;

  /** Live tint for renderer + trail particles; synced so every client draws the caster's hue. */
  private static final EntityDataAccessor<Integer> TINT =
      SynchedEntityData.m_135353_(WeftBulletEntity.class, EntityDataSerializers.f_135028_);

  public WeftBulletEntity(EntityType<? extends WeftBulletEntity> type, Level level) {
    super(type, level);
  }

  public WeftBulletEntity(Level level, LivingEntity shooter) {
    super(ModEntities.WEFT_BULLET.get(), shooter, level);
    this.m_20242_(true);
    this.m_20225_(true);
  }

  @Override
  protected void m_8097_() {
    super.m_8097_();
    // Registered with a default so tint() always has a value before setTint or a load.
    this.f_19804_.m_135372_(TINT, COLOUR);
  }

  public int tint() {
    return this.f_19804_.m_135370_(TINT);
  }

  public void setTint(int argb) {
    this.f_19804_.m_135381_(TINT, argb);
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    // Removal is decided on the server only. The check is strict, so the bullet still ticks at
    // LIFE itself. At SPEED 2.6 over 28 ticks it covers about 73 blocks if its speed holds.
    if (!this.m_9236_().f_46443_ && this.f_19797_ > LIFE) {
      this.m_146870_(); // snaps off
    }
  }

  @Override
  protected void m_5790_(EntityHitResult hit) {
    Entity target = hit.m_82443_();
    Entity owner = this.m_19749_();
    // A missing or non-living owner gives a null attacker rather than skipping the spike.
    LivingEntity by = owner instanceof LivingEntity le ? le : null;
    // The spike.
    target.m_6469_(this.m_269291_().m_269299_(this, by), DAMAGE);
    if (this.m_9236_() instanceof ServerLevel sl) {
      // Spray back off the strike - a ruptured strand springing back on itself.
      Vec3 vel = this.m_20184_();
      // Below a squared length of 1.0E-8 the velocity has no usable direction to normalise, so the
      // spray falls back to Sfx.UP.
      Vec3 out = vel.m_82556_() < 1.0E-8 ? Sfx.UP : vel.m_82541_().m_82548_();
      Sfx.burst(sl, this.m_20182_(), out, 0.45, this.tint()); // the cloth springing off with the blow
      Sfx.fracture(sl, this.m_20182_(), 0.8, this.tint()); // the snap - the weft coming undone
    }
    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        SoundEvents.f_144245_,
        SoundSource.PLAYERS, 0.6f, 1.9f);
    this.m_146870_();
  }

  @Override
  protected void m_8060_(BlockHitResult hit) {
    super.m_8060_(hit);
    if (this.m_9236_() instanceof ServerLevel sl) {
      // The struck face's three integer components give the spray direction, so the burst leaves
      // the block along that face.
      Vec3 out = new Vec3(hit.m_82434_().m_122429_(), hit.m_82434_().m_122430_(),
          hit.m_82434_().m_122431_());
      Sfx.burst(sl, hit.m_82450_(), out, 0.38, this.tint());
      Sfx.fracture(sl, hit.m_82450_(), out, 0.7, this.tint());
    }
    this.m_9236_().m_6263_(null, this.m_20185_(), this.m_20186_(), this.m_20189_(),
        SoundEvents.f_144242_,
        SoundSource.PLAYERS, 0.5f, 1.7f);
    this.m_146870_();
  }

  @Override
  protected ItemStack m_7941_() {
    return new ItemStack(Items.f_41852_);
  }

  @Override
  protected boolean m_142470_(Player player) {
    return false; // a spell, not loot
  }

  @Override
  protected SoundEvent m_7239_() {
    return SoundEvents.f_144242_;
  }

  /** Launches along {@code direction} at {@link #SPEED}. */
  public void fire(Vec3 direction) {
    // Normalising first keeps the launch speed at SPEED whatever the length of direction.
    Vec3 v = direction.m_82541_().m_82490_(SPEED);
    this.m_20256_(v);
    // Both angles come from the scaled velocity. (0,0,1) gives 0 and 0 degrees, (1,0,0) gives 90
    // for the first, and (0,1,0) gives 90 for the second because horiz is 0.
    double horiz = Math.sqrt(v.f_82479_ * v.f_82479_ + v.f_82481_ * v.f_82481_);
    this.m_146922_((float) Math.toDegrees(Math.atan2(v.f_82479_, v.f_82481_)));
    this.m_146926_((float) Math.toDegrees(Math.atan2(v.f_82480_, horiz)));
    this.f_19859_ = this.m_146908_();
    this.f_19860_ = this.m_146909_();
  }

  @Override
  public void m_7380_(CompoundTag tag) {
    super.m_7380_(tag);
    tag.m_128405_("Tint", this.tint());
  }

  @Override
  public void m_7378_(CompoundTag tag) {
    super.m_7378_(tag);
    // Tags without Tint keep the COLOUR default set when the synced data was defined.
    if (tag.m_128441_("Tint")) this.setTint(tag.m_128451_("Tint"));
  }
}
