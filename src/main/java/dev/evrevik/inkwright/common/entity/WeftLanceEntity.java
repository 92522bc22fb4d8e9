package dev.evrevik.inkwright.common.entity;

import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.entity.IEntityAdditionalSpawnData;
import net.minecraftforge.network.NetworkHooks;

/**
 * The Weavewright's Weft Lance - not a projectile but a standing weft: a loom-bright line
 * from the holder to wherever aim carries it (first solid block, else range). Every
 * {@code DAMAGE_INTERVAL} ticks it bites every crossing mob for a small toll.
 *
 * <p>It tracks the holder's eye and aim and re-traces its end every tick. The end is synced
 * to the client via three {@link EntityDataAccessor}s plus the struck face.
 * {@link #m_6783_} is overridden to account for the beam length.
 */
public class WeftLanceEntity extends Entity implements IEntityAdditionalSpawnData {

  private static final int DAMAGE_INTERVAL = 4;

  private static final int DEFAULT_LIFETIME = 34;
  private static final double DEFAULT_RANGE = 24.0;
  private static final float DEFAULT_HALF_WIDTH = 0.22f;
  private static final float DEFAULT_DAMAGE = 1.5f;
  /** AABB slop so a thin beam line still connects. */
  private static final double HIT_MARGIN = 0.4;

  /** Default tint: loom-bright. Overridden via {@link #setTint}. */
  public static final int COLOUR = 0xFF9EDBFF;

  private static final EntityDataAccessor<Integer> DATA_TINT =
      SynchedEntityData.m_135353_(WeftLanceEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Integer> DATA_LIFETIME =
      SynchedEntityData.m_135353_(WeftLanceEntity.class, EntityDataSerializers.f_135028_);
  private static final EntityDataAccessor<Float> DATA_HALF_WIDTH =
      SynchedEntityData.m_135353_(WeftLanceEntity.class, EntityDataSerializers.f_135029_);

  /** Beam end point: fed to the renderer + read by m_6783_. */
  private static final EntityDataAccessor<Float> DATA_END_X =
      SynchedEntityData.m_135353_(WeftLanceEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Float> DATA_END_Y =
      SynchedEntityData.m_135353_(WeftLanceEntity.class, EntityDataSerializers.f_135029_);
  private static final EntityDataAccessor<Float> DATA_END_Z =
      SynchedEntityData.m_135353_(WeftLanceEntity.class, EntityDataSerializers.f_135029_);
  /** The block face the beam flashed: {@code Direction#getIndex() + 1}, or 0 when it struck nothing. */
  private static final EntityDataAccessor<Integer> DATA_FACE =
      SynchedEntityData.m_135353_(WeftLanceEntity.class, EntityDataSerializers.f_135028_);

  // Cached holder; the client resolves `owner` by ownerId (synced via spawn data).
  private LivingEntity owner;
  private int ownerId = -1;
  private float beamDamage = DEFAULT_DAMAGE;
  private double range = DEFAULT_RANGE;
  /**
   * Placeholder aim until a holder is set or the first tick reads the holder's own.
   */
  private Vec3 aim = new Vec3(0, 0, 1);
  /** Server-side: where the beam last touched a living target or a block. */
  private Vec3 lastTouch;

  /**
   * Whether this shows through the holder's hand (true) or as a world projectile (false).
   * Client-only rendering concern; synced via spawn packet.
   */
  private boolean fromHand;

  public WeftLanceEntity(EntityType<? extends WeftLanceEntity> type, Level level) {
    super(type, level);
    this.f_19794_ = true;
    this.m_20242_(true);
  }

  @Override
  protected void m_8097_() {
    this.f_19804_.m_135372_(DATA_TINT, COLOUR);
    this.f_19804_.m_135372_(DATA_LIFETIME, DEFAULT_LIFETIME);
    this.f_19804_.m_135372_(DATA_HALF_WIDTH, DEFAULT_HALF_WIDTH);
    this.f_19804_.m_135372_(DATA_END_X, 0f);
    this.f_19804_.m_135372_(DATA_END_Y, 0f);
    this.f_19804_.m_135372_(DATA_END_Z, 0f);
    this.f_19804_.m_135372_(DATA_FACE, 0);
  }

  public void setOwner(LivingEntity holder) {
    this.owner = holder;
    this.ownerId = holder == null ? -1 : holder.m_19879_();
    if (holder != null) {
      // Anchor at the eye + seed the aim and end from the holder; the server's ticks re-trace.
      Vec3 eye = holder.m_146892_();
      this.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
      this.aim = holder.m_20154_();
      // Seeding the end here gives the synced end a value before the first server tick re-traces
      // it.
      this.setEnd(eye.m_82549_(this.aim.m_82490_(this.range)), null);
    }
  }

  public void setTint(int argb) {
    this.f_19804_.m_135381_(DATA_TINT, argb);
  }

  public void setBeamDamage(float perBite) {
    this.beamDamage = perBite;
  }

  public void setRange(double blocks) {
    this.range = blocks;
  }

  public void setLifetime(int ticks) {
    this.f_19804_.m_135381_(DATA_LIFETIME, ticks);
  }

  public void setHalfWidth(float blocks) {
    this.f_19804_.m_135381_(DATA_HALF_WIDTH, blocks);
  }

  public int tint() {
    return this.f_19804_.m_135370_(DATA_TINT);
  }

  public int lifetime() {
    return this.f_19804_.m_135370_(DATA_LIFETIME);
  }

  public float halfWidth() {
    return this.f_19804_.m_135370_(DATA_HALF_WIDTH);
  }

  public Vec3 endPoint() {
    return new Vec3(this.f_19804_.m_135370_(DATA_END_X),
        this.f_19804_.m_135370_(DATA_END_Y),
        this.f_19804_.m_135370_(DATA_END_Z));
  }

  /** How long the beam is - the trace end (block strike or max range). */
  public double beamLength() {
    return this.endPoint().m_82554_(this.m_20182_());
  }

  /** The block face the beam flashed, or null when it struck nothing. */
  public Direction struckFace() {
    int v = this.f_19804_.m_135370_(DATA_FACE);
    return v == 0 ? null : Direction.m_122376_(v - 1);
  }

  /**
   * Server-side: where the beam last touched a living target or a block (null until it has).
   */
  public Vec3 lastTouch() {
    return this.lastTouch;
  }

  public LivingEntity owner() {
    if (this.owner != null && !this.owner.m_213877_()) return this.owner;
    this.owner = null;
    // -1 means no holder. On the client only the id arrives through spawn data, so the holder is
    // looked up lazily, and again whenever the cached one fails the check above.
    if (this.ownerId != -1
        && this.m_9236_().m_6815_(this.ownerId) instanceof LivingEntity le) {
      this.owner = le;
    }
    return this.owner;
  }

  @Override
  public void m_8119_() {
    super.m_8119_();
    LivingEntity holder = this.owner();
    if (holder == null || !holder.m_6084_()) {
      // Only the server removes the beam; a client without a holder just waits for that.
      if (!this.m_9236_().f_46443_) this.m_146870_();
      return;
    }
    // Track the eye + aim every tick (client too) so the anchor rides the holder.
    Vec3 eye = holder.m_146892_();
    this.aim = holder.m_20154_();
    this.m_6034_(eye.f_82479_, eye.f_82480_, eye.f_82481_);
    // Position tracking above runs on both sides; everything below is server-only.
    if (this.m_9236_().f_46443_) return; // burn + timeout are server-authoritative

    // Re-trace the end every tick so the beam follows aim. The beam stops at
    // the first solid block, else runs to range.
    Vec3 far = eye.m_82549_(this.aim.m_82490_(this.range));
    BlockHitResult blocked = this.m_9236_().m_45547_(new ClipContext(
        eye, far, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
    // A miss leaves lastTouch at its previous value.
    if (blocked.m_6662_() == HitResult.Type.MISS) {
      this.setEnd(far, null);
    } else {
      Vec3 on = blocked.m_82450_();
      this.setEnd(on, blocked.m_82434_()); // where the flash lands, and the face under it
      this.lastTouch = on; // the default touch: the stone, when aim finds no one
    }

    // Bites land on ticks 1, 5, 9 and so on. With the default lifetime of 34 that is 9 bites, or
    // 13.5 damage at the default 1.5 per bite. Burning before the lifetime check lets the bite on
    // tick 33 land.
    if (((this.f_19797_ - 1) % DAMAGE_INTERVAL) == 0) {
      this.burn(holder, eye, this.endPoint());
    }
    if (this.f_19797_ >= this.lifetime()) this.m_146870_();
  }

  /** Burns every living crossing along the beam (full length, half-width corridor). */
  private void burn(LivingEntity holder, Vec3 from, Vec3 to) {
    // With the defaults each box grows by 0.22 + 0.4 = 0.62 blocks.
    double grow = this.halfWidth() + HIT_MARGIN;
    AABB sweep = new AABB(from, to).m_82400_(grow);
    for (LivingEntity victim : this.m_9236_().m_6443_(LivingEntity.class, sweep,
        le -> le != holder && le.m_6084_() && !le.m_5833_())) {
      AABB box = victim.m_20191_().m_82400_(grow);
      // The sweep box around a diagonal beam spans far more than the beam itself, so each
      // candidate gets an exact test. It is crossed if the eye sits inside its inflated box or the
      // eye-to-end segment passes through it.
      boolean crossing = box.m_82390_(from) || box.m_82371_(from, to).isPresent();
      if (crossing) {
        victim.f_19802_ = 0; // no iframes - the beam hits every bite
        victim.m_6469_(this.m_269291_().m_269104_(this, holder), this.beamDamage);
        // This runs after the block touch in the same tick, so a struck victim overrides the
        // stone. With several victims, the last one in list order is kept.
        this.lastTouch = victim.m_146892_(); // the victim's eye
      }
    }
  }

  private void setEnd(Vec3 at, Direction face) {
    // End coordinates are synced as floats, so they lose precision far from the world origin.
    this.f_19804_.m_135381_(DATA_END_X, (float) at.f_82479_);
    this.f_19804_.m_135381_(DATA_END_Y, (float) at.f_82480_);
    this.f_19804_.m_135381_(DATA_END_Z, (float) at.f_82481_);
    // The face is stored as its index plus one so that 0 stays free for "struck nothing";
    // struckFace undoes this.
    this.f_19804_.m_135381_(DATA_FACE, face == null ? 0 : face.m_122411_() + 1);
  }

  /** Frustum-cull the full beam so it doesn't vanish at the holder's feet. */
  @Override
  public AABB m_6921_() {
    // The box spans anchor to end, padded by 1 block on every side.
    return new AABB(this.m_20182_(), this.endPoint()).m_82400_(1.0);
  }

  /** Extends the render distance by the beam length. */
  @Override
  public boolean m_6783_(double distanceSqr) {
    // The padded length is squared because the argument is a squared distance. A 24-block beam
    // gives 56, visible below 3136.
    double len = this.m_20182_().m_82554_(this.endPoint()) + 32;
    return distanceSqr < len * len;
  }

  @Override
  public boolean m_6087_() {
    return false;
  }

  @Override
  public boolean m_6094_() {
    return false;
  }

  @Override
  public Packet<ClientGamePacketListener> m_5654_() {
    return NetworkHooks.getEntitySpawningPacket(this);
  }

  @Override
  public void writeSpawnData(FriendlyByteBuf buffer) {
    // readSpawnData must read these in the same order: the int, then the boolean.
    buffer.writeInt(this.ownerId);
    buffer.writeBoolean(this.fromHand);
  }

  @Override
  public void readSpawnData(FriendlyByteBuf buffer) {
    this.ownerId = buffer.readInt();
    this.fromHand = buffer.readBoolean();
  }

  /** Marks this as a held vs world beam - renderer-facing. */
  public void setFromHand(boolean fromHand) {
    this.fromHand = fromHand;
  }

  public boolean fromHand() {
    return this.fromHand;
  }

  @Override
  public void m_7380_(CompoundTag tag) {}

  @Override
  public void m_7378_(CompoundTag tag) {}
}
