package dev.evrevik.inkwright.common.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * The Reredos — a temporary warding wall. Projectiles that cross its plane from the
 * front are removed and their hits recorded; the owner's projectiles pass through.
 * It fades in, holds for its lifetime and fades out.
 */
public class ReredosEntity extends Entity {

    /** Default half width of the wall, blocks. */
    public static final float DEFAULT_HALF_WIDTH = 4.5F;
    /** Default full height of the wall, blocks. */
    public static final float DEFAULT_HEIGHT = 5.0F;

    /** Ticks from raise to full body. */
    public static final int FADE_IN_TICKS = 6;
    /** Ticks the body dissolves over at the end of its lifetime. */
    public static final int FADE_OUT_TICKS = 10;
    /** Ticks a recorded hit is kept. */
    public static final int IMPACT_LIFE = 12;

    /** Hits kept per wall; the oldest is dropped first. */
    private static final int MAX_IMPACTS = 24;
    /** Ticks a handled projectile id stays remembered. */
    private static final int LEDGER_LIFE = 40;
    private static final double EPS = 1e-7;

    private static final EntityDataAccessor<Integer> DATA_TINT =
            SynchedEntityData.m_135353_(ReredosEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(ReredosEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_HALF_WIDTH =
            SynchedEntityData.m_135353_(ReredosEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_HEIGHT =
            SynchedEntityData.m_135353_(ReredosEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> DATA_FACING =
            SynchedEntityData.m_135353_(ReredosEntity.class, EntityDataSerializers.f_135029_);
    /** Owner whose projectiles pass through. */
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(ReredosEntity.class, EntityDataSerializers.f_135041_);

    private int age;
    private final List<Impact> impacts = new ArrayList<>();
    /** Projectile ids already handled at this wall (entity id → ticks since handled). */
    private final Map<Integer, Integer> handled = new HashMap<>();

    /** A recorded hit: coords along / up the plane, and its age in ticks. */
    public record Impact(float u, float v, int age) {
        Impact aged() { return new Impact(u, v, age + 1); }
    }

    public ReredosEntity(EntityType<? extends ReredosEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
        this.f_19850_ = false;
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_TINT, 0xFFB9C7D8);
        this.f_19804_.m_135372_(DATA_LIFETIME, 600);
        this.f_19804_.m_135372_(DATA_HALF_WIDTH, DEFAULT_HALF_WIDTH);
        this.f_19804_.m_135372_(DATA_HEIGHT, DEFAULT_HEIGHT);
        this.f_19804_.m_135372_(DATA_FACING, 0F);
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
    }

    public void setTint(int argb) { this.f_19804_.m_135381_(DATA_TINT, argb); }

    public int tint() { return this.f_19804_.m_135370_(DATA_TINT); }

    /**
     * The lifetime is never below 1, and loading goes through this clamp too.
     */
    public void setLifetime(int ticks) { this.f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, ticks)); }

    public int getLifetime() { return this.f_19804_.m_135370_(DATA_LIFETIME); }

    public void setHalfWidth(float halfWidth) {
        // Never below 0.5 blocks, including values read from a tag.
        this.f_19804_.m_135381_(DATA_HALF_WIDTH, Math.max(0.5F, halfWidth));
    }

    public float halfWidth() { return this.f_19804_.m_135370_(DATA_HALF_WIDTH); }

    /** Full plane height, blocks. */
    public void setWallHeight(float height) {
        this.f_19804_.m_135381_(DATA_HEIGHT, Math.max(0.5F, height));
    }

    public float wallHeight() { return this.f_19804_.m_135370_(DATA_HEIGHT); }

    /** Facing yaw in degrees; also turns the entity to it. */
    public void setFacing(float yawDegrees) {
        this.f_19804_.m_135381_(DATA_FACING, Mth.m_14177_(yawDegrees));
        this.m_146922_(Mth.m_14177_(yawDegrees));
    }

    public float facing() { return this.f_19804_.m_135370_(DATA_FACING); }

    /** Null for a wall without an owner. */
    public void setOwner(UUID owner) {
        this.f_19804_.m_135381_(DATA_OWNER, Optional.ofNullable(owner));
    }

    public UUID getOwnerId() { return this.f_19804_.m_135370_(DATA_OWNER).orElse(null); }

    public int age() { return age; }

    public List<Impact> impacts() { return impacts; }

    /** The wall's horizontal normal, along its facing. */
    public Vec3 normal() {
        // Only the x and z of the look direction are kept, so the wall always stands vertical.
        float[] look = TracedFigureEntity.lookDirection(facing(), 0);
        return new Vec3(look[0], 0, look[2]);
    }

    /** Body opacity at a partial tick: rise to full, hold, dissolve at the end. */
    public float fade(float partialTick) {
        float elapsed = age + partialTick;
        // With a lifetime under 16 ticks the two fades overlap and fade-in wins. For example,
        // lifetime 8 at elapsed 5 gives 5/6, not 3/10.
        if (elapsed < FADE_IN_TICKS) return Mth.m_14036_(elapsed / FADE_IN_TICKS, 0, 1);
        float left = getLifetime() - elapsed;
        // Example with lifetime 600: elapsed 3 gives 0.5, and elapsed 595 also gives 0.5.
        if (left < FADE_OUT_TICKS) return Mth.m_14036_(left / FADE_OUT_TICKS, 0, 1);
        return 1;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // age rises before the check, so removal comes at age lifetime + 1. The removing tick
        // skips both ageing and interception.
        age++;
        if (!this.m_9236_().f_46443_ && age > getLifetime()) {
            this.m_146870_();
            return;
        }
        ageRecords();
        turnProjectiles();
    }

    private void ageRecords() {
        // Walks backwards so that remove(i) does not skip the next element.
        for (int i = impacts.size() - 1; i >= 0; i--) {
            Impact grown = impacts.get(i).aged();
            // An impact is kept for ages 0 to 11.
            if (grown.age() >= IMPACT_LIFE) impacts.remove(i);
            else impacts.set(i, grown);
        }
        for (Iterator<Map.Entry<Integer, Integer>> it = handled.entrySet().iterator(); it.hasNext();) {
            Map.Entry<Integer, Integer> e = it.next();
            // A ledger entry starts at 0 and is dropped on the pass that would make it 40.
            if (e.getValue() + 1 >= LEDGER_LIFE) it.remove();
            else e.setValue(e.getValue() + 1);
        }
    }

    /**
     * Every projectile that crossed the plane from the front since its last tick is
     * recorded as a hit and, on the server, removed. The owner's projectiles pass.
     */
    private void turnProjectiles() {
        Vec3 pos = this.m_20182_();
        Vec3 n = normal();
        double hw = halfWidth(), h = wallHeight();
        double bx = pos.f_82479_, by = pos.f_82480_, bz = pos.f_82481_;
        UUID owner = getOwnerId();
        double span = hw + 4; // search box wider than the wall itself
        // The box is axis-aligned and extends hw + 4 on each side, so it covers the wall at any
        // facing. It reaches 2 below the anchor and 2 above the top.
        AABB box = new AABB(bx - span, by - 2, bz - span, bx + span, by + h + 2, bz + span);
        for (Projectile p : this.m_9236_().m_45976_(Projectile.class, box)) {
            // The ledger keeps a projectile that stays inside the box from producing a second
            // impact.
            if (p.m_213877_() || handled.containsKey(p.m_19879_())) continue;
            Entity shooter = p.m_19749_();
            // A projectile passes only when both shooter and owner are known and they match; one
            // with no shooter is always intercepted.
            if (shooter != null && owner != null && shooter.m_20148_().equals(owner)) continue;
            double[] hit = intercept(n.f_82479_, n.f_82481_, bx, by, bz, hw, h,
                    p.f_19790_, p.f_19791_, p.f_19792_, p.m_20185_(), p.m_20186_(), p.m_20189_());
            if (hit == null) continue;
            handled.put(p.m_19879_(), 0);
            recordImpact((float) hit[0], (float) hit[1]);
            // The impact is recorded on both sides; the projectile is removed only where f_46443_
            // is false.
            if (!this.m_9236_().f_46443_) p.m_146870_();
        }
    }

    private void recordImpact(float u, float v) {
        // Index 0 holds the oldest hit, so at 24 impacts the earliest one gives way.
        if (impacts.size() >= MAX_IMPACTS) impacts.remove(0);
        impacts.add(new Impact(u, v, 0));
    }

    /**
     * Where the segment from {@code f} to {@code t} crosses the plane from the front
     * side, returned as {@code {u, v}} — along the wall and up from the anchor's y.
     * Null when the segment does not cross from front to back or misses the wall's
     * bounds. Public so the rule is testable apart from {@link Projectile}.
     */
    public static double[] intercept(double nx, double nz, double bx, double by, double bz,
                                     double halfWidth, double height,
                                     double fx, double fy, double fz,
                                     double tx, double ty, double tz) {
        double da = nx * (fx - bx) + nz * (fz - bz); // signed distance from the plane along the normal
        double db = nx * (tx - bx) + nz * (tz - bz);
        if (da <= EPS || db > EPS) return null; // must start in front and end on or behind the plane
        // da > EPS and db ≤ EPS make da − db positive, so s is always defined and lies in (0, 1],
        // give or take an EPS overshoot. Example: da = 2, db = −1 gives s = 2/3.
        double s = da / (da - db);
        double cx = fx + (tx - fx) * s, cy = fy + (ty - fy) * s, cz = fz + (tz - fz) * s;
        // A normal of (0, 1) gives a tangent of (−1, 0). u and the signed distances assume (nx,
        // nz) has unit length; otherwise they scale with its length.
        double tux = -nz, tuz = nx; // unit along the wall (perpendicular to the normal)
        double u = tux * (cx - bx) + tuz * (cz - bz);
        double v = cy - by;
        // The bounds are inclusive: u = ±halfWidth, v = 0 and v = height still count as hits.
        if (Math.abs(u) > halfWidth || v < 0 || v > height) return null;
        return new double[] { u, v };
    }

    @Override
    public AABB m_6921_() {
        // Grown by halfWidth + 1 on each horizontal side and by wallHeight + 1 vertically; the
        // defaults give 5.5 and 6.
        double r = halfWidth() + 1;
        return m_20191_().m_82377_(r, wallHeight() + 1, r);
    }

    @Override
    public boolean m_6783_(double distanceSqr) {
        // Compares squared distances. With the defaults the limit is (4.5 + 1) × 16 = 88 blocks
        // times m_20150_().
        double max = (halfWidth() + 1) * 16 * m_20150_();
        return distanceSqr < max * max;
    }

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        setTint(tag.m_128451_("Tint"));
        setLifetime(tag.m_128451_("Lifetime"));
        setHalfWidth(tag.m_128457_("HalfWidth"));
        setWallHeight(tag.m_128457_("Height"));
        setFacing(tag.m_128457_("Facing"));
        setOwner(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("Tint", tint());
        tag.m_128405_("Lifetime", getLifetime());
        tag.m_128350_("HalfWidth", halfWidth());
        tag.m_128350_("Height", wallHeight());
        tag.m_128350_("Facing", facing());
        UUID owner = getOwnerId();
        // A wall with no owner writes no Owner tag, and loading reads a missing Owner as null.
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override
    public Packet<ClientGamePacketListener> m_5654_() {
        return NetworkHooks.getEntitySpawningPacket(this);
    }
}
