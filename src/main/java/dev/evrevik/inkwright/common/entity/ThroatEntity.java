/*
 * Runs a timed, oriented volume whose tint, lifetime, facing yaw and owner travel as synched
 * entity data, while its age counts locally on each side and is saved with the rest. Each server
 * tick ages it and discards it once age passes the lifetime. Otherwise it gathers entities from a
 * coarse box around the throat and hands each one's position and motion to the pure steer rule,
 * which makes the exact in-volume test and returns the damped motion. The axis comes from the
 * facing yaw through TracedFigureEntity.lookDirection, so without setFacing the throat points
 * along yaw 0. Fade turns age plus partial tick into an alpha.
 */
package dev.evrevik.inkwright.common.entity;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * A timed throat along the entity's facing: a tinted curtain that fades in and out and,
 * on the server, damps the across-axis momentum of non-player entities inside it.
 */
public class ThroatEntity extends Entity {
    /** Default throat dimensions, in blocks. */
    public static final double DEFAULT_LENGTH = 20.0;
    /**
     * Total width is twice this, 3 blocks; the broad box and steer both use these defaults rather
     * than per-entity values.
     */
    public static final double DEFAULT_HALF_WIDTH = 1.5;
    public static final double DEFAULT_HEIGHT = 4.0;

    // Curtain fade timing, in ticks.
    public static final int FADE_IN_TICKS = 6;
    public static final int FADE_OUT_TICKS = 10;

    /** Fraction of across-axis momentum kept inside the throat. */
    public static final double ACROSS_DAMP = 0.05;
    /**
     * Lets entities up to half a block below the base height still count as inside.
     */
    private static final double FLOOR_SLACK = 0.5;

    /**
     * Defaults are registered in m_8097_; the owner is an Optional so that an unbound throat syncs
     * as empty.
     */
    private static final EntityDataAccessor<Integer> DATA_TINT =
            SynchedEntityData.m_135353_(ThroatEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(ThroatEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_FACING =
            SynchedEntityData.m_135353_(ThroatEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(ThroatEntity.class, EntityDataSerializers.f_135041_);

    /**
     * Not synched: server and client each count their own ticks, so fade on a client follows that
     * client's count.
     */
    private int age;

    public ThroatEntity(EntityType<? extends ThroatEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.f_19850_ = false;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_TINT, 0xFFB9C7D8);
        // The default lifetime of 600 ticks holds until setLifetime is called.
        this.f_19804_.m_135372_(DATA_LIFETIME, 600);
        this.f_19804_.m_135372_(DATA_FACING, 0.0f);
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
    }

    /** The curtain's color as 0xAARRGGBB. */
    public void setTint(int argb) {
        this.f_19804_.m_135381_(DATA_TINT, argb);
    }

    public int tint() {
        return this.f_19804_.m_135370_(DATA_TINT);
    }

    public void setLifetime(int ticks) {
        // Zero or negative becomes 1, so the throat is discarded on its second server tick.
        this.f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, ticks));
    }

    public int getLifetime() {
        return this.f_19804_.m_135370_(DATA_LIFETIME);
    }

    /** Sets the throat's facing yaw (degrees, wrapped) and the entity's own yaw. */
    public void setFacing(float yaw) {
        // Both stores get the wrapped value; for example, 270 becomes -90.
        this.f_19804_.m_135381_(DATA_FACING, Mth.m_14177_(yaw));
        this.m_146922_(Mth.m_14177_(yaw));
    }

    /** The throat's facing yaw, in degrees. */
    public float facing() {
        return this.f_19804_.m_135370_(DATA_FACING);
    }

    /** The owning player, or null. */
    public void setOwner(@Nullable UUID owner) {
        this.f_19804_.m_135381_(DATA_OWNER, Optional.ofNullable(owner));
    }

    @Nullable
    public UUID getOwnerId() {
        return this.f_19804_.m_135370_(DATA_OWNER).orElse(null);
    }

    public int age() {
        return this.age;
    }

    /** Throat axis in the XZ plane: the walk direction. */
    public Vec3 axis() {
        // Pitch 0 leaves y at zero and keeps the XZ vector at unit length, which steer relies on;
        // yaw 0 points along +Z and yaw 90 along -X.
        float[] look = TracedFigureEntity.lookDirection(this.facing(), 0.0f);
        return new Vec3(look[0], 0.0, look[2]);
    }

    /** Curtain alpha: fades in over the first ticks and out before the lifetime ends. */
    public float fade(float partialTick) {
        // Example with lifetime 600: t = 3.5 gives 3.5/6 ≈ 0.58, and t = 595 leaves 5 ticks,
        // giving 0.5. When the lifetime is shorter than both ramps, the fade-in branch wins for
        // the first 6 ticks.
        float t = this.age + partialTick;
        if (t < FADE_IN_TICKS) {
            return Mth.m_14036_(t / FADE_IN_TICKS, 0.0f, 1.0f);
        }
        float left = this.getLifetime() - t;
        if (left < FADE_OUT_TICKS) {
            return Mth.m_14036_(left / FADE_OUT_TICKS, 0.0f, 1.0f);
        }
        return 1.0f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        this.age++;
        // With lifetime 600 the throat is discarded on the tick age reaches 601, and the return
        // skips steering on that tick.
        if (!this.m_9236_().f_46443_ && this.age > this.getLifetime()) {
            this.m_146870_();
            return;
        }
        if (!this.m_9236_().f_46443_) {
            this.holdTheWalls();
        }
    }

    /** Steers living entities, projectiles and items inside the throat along its axis. */
    private void holdTheWalls() {
        Vec3 base = this.m_20182_();
        Vec3 axis = this.axis();
        // Broad phase only: the box spans base to far end, then grows by halfWidth+1 sideways and
        // height+1 vertically in every direction, so it holds everything steer may accept plus
        // extras that steer rejects.
        AABB around = new AABB(
                base, base.m_82549_(axis.m_82490_(DEFAULT_LENGTH))).m_82377_(DEFAULT_HALF_WIDTH + 1.0, DEFAULT_HEIGHT + 1.0, DEFAULT_HALF_WIDTH + 1.0);
        for (Entity inside : this.m_9236_().m_6249_(this, around,
                found -> found instanceof LivingEntity
                        || found instanceof Projectile
                        || found instanceof ItemEntity)) {
            if (inside instanceof Player) {
                continue; // players are not steered
            }
            Vec3 delta = inside.m_20184_();
            double[] steered = steer(axis.f_82479_, axis.f_82481_, base.f_82479_, base.f_82480_, base.f_82481_,
                    DEFAULT_HALF_WIDTH, DEFAULT_LENGTH, DEFAULT_HEIGHT,
                    inside.m_20185_(), inside.m_20186_(), inside.m_20189_(),
                    delta.f_82479_, delta.f_82480_, delta.f_82481_);
            // Null means steer placed the entity outside the exact volume, so its motion is left
            // untouched.
            if (steered == null) {
                continue;
            }
            inside.m_20334_(steered[0], steered[1], steered[2]);
        }
    }

    // Pure steering rule: returns the new motion, or null when the point lies outside
    // this throat.
    @org.jetbrains.annotations.Nullable
    public static double[] steer(double ax, double az, double bx, double baseY, double bz,
                                 double halfWidth, double length, double height,
                                 double px, double py, double pz,
                                 double dx, double dy, double dz) {
        // Distance of the point along the axis from the base. This needs a unit axis, so that 0 is
        // the base and length is the far end.
        double along = ax * (px - bx) + az * (pz - bz);
        if (along < 0.0 || along > length) {
            return null;
        }
        // Example: axis (0,1) in XZ gives the sideways direction (-1,0).
        double cx = -az, cz = ax; // axis rotated +90 degrees
        double across = cx * (px - bx) + cz * (pz - bz);
        if (Math.abs(across) > halfWidth) {
            return null;
        }
        // Vertical bounds are baseY-0.5 to baseY+height, both inclusive.
        if (py < baseY - FLOOR_SLACK || py > baseY + height) {
            return null; // below the floor or above the top
        }
        // Motion is split into across and along parts: along is kept whole, across is cut to 5%,
        // and vertical passes through. Example: axis (0,1) with motion (0.4, 0.2) gives dAcross
        // -0.4, dAlong 0.2 and held -0.02, so the result is (0.02, dy, 0.2).
        double dAcross = cx * dx + cz * dz;
        double dAlong = ax * dx + az * dz;
        double held = dAcross * ACROSS_DAMP;
        return new double[]{ax * dAlong + cx * held, dy, az * dAlong + cz * held};
    }

    @Override
    public AABB m_6921_() {
        // The axis can point anywhere in XZ, so the render box grows by the full length plus one
        // on both horizontal sides rather than only toward the far end.
        double reach = DEFAULT_LENGTH + 1.0;
        return this.m_20191_().m_82377_(reach, DEFAULT_HEIGHT + 1.0, reach);
    }

    @Override
    public boolean m_6783_(double distance) {
        // Compares squared distances against 168 blocks times the m_20150_ factor, which avoids a
        // square root.
        double reach = 168.0 * this.m_20150_();
        return distance < reach * reach;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        // Missing keys read as 0 or absent. A lifetime of 0 is clamped to 1, a facing of 0 passes
        // through setFacing (which also sets the entity yaw), and no Owner leaves the throat
        // unbound.
        this.age = tag.m_128451_("Age");
        this.setTint(tag.m_128451_("Tint"));
        this.setLifetime(tag.m_128451_("Lifetime"));
        this.setFacing(tag.m_128457_("Facing"));
        this.setOwner(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        // Owner is written only when present, matching the presence check on read.
        tag.m_128405_("Age", this.age);
        tag.m_128405_("Tint", this.tint());
        tag.m_128405_("Lifetime", this.getLifetime());
        tag.m_128350_("Facing", this.facing());
        UUID owner = this.getOwnerId();
        if (owner != null) {
            tag.m_128362_("Owner", owner);
        }
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        // Tint, lifetime, facing and owner reach the client as synched data; age is not among
        // them.
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
