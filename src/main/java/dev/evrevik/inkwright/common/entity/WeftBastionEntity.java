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
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

import org.jetbrains.annotations.Nullable;

/**
 * A Weft Bastion — a dome centred on this entity. It stands for its lifetime,
 * {@linkplain #fade(float) fades in and out}, and while it lives it <b>shoves monsters</b> inside
 * it outward and <b>destroys projectiles</b> crossing into it (except those shot by its owner).
 * Every intercept is kept as an {@link #impacts() impact} point on the dome surface for rendering.
 * <p>
 * It can follow its owner, or stay where it was placed.
 *
 * <p>Synced {@link SynchedEntityData}: tint, radius, lifetime, follow state and owner. The impact
 * list and the handled-projectile memo are not synced.
 */
public class WeftBastionEntity extends Entity {
    /** Default lifetime, in ticks. */
    public static final int DEFAULT_LIFETIME = 220;
    /** Default dome radius, in blocks. */
    public static final float DEFAULT_RADIUS = 5.5F;
    /** Ticks the dome takes to fade in at birth. */
    public static final int FADE_IN_TICKS = 6;
    /** Ticks the dome takes to fade out at the end. */
    public static final int FADE_OUT_TICKS = 10;
    /** How long an impact ring stays on the dome, in ticks. */
    public static final int IMPACT_LIFE = 12;

    /**
     * recordImpact drops index 0 before adding at this cap. The list never exceeds 24 and stays
     * oldest first.
     */
    private static final int MAX_IMPACTS = 24;
    /** How long a handled projectile is remembered, in ticks. */
    private static final int LEDGER_LIFE = 40;
    /** Outward speed added to a monster inside the dome (blocks/tick). */
    private static final double SHOVE = 0.42;
    /** Upward speed added with each shove. */
    private static final double LIFT = 0.1;
    /** A monster already outbound this fast needs no further shove. */
    private static final double SHOVE_CAP = 0.95;

    private static final EntityDataAccessor<Integer> DATA_TINT =
            SynchedEntityData.m_135353_(WeftBastionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Float> DATA_RADIUS =
            SynchedEntityData.m_135353_(WeftBastionEntity.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Integer> DATA_LIFETIME =
            SynchedEntityData.m_135353_(WeftBastionEntity.class, EntityDataSerializers.f_135028_);
    private static final EntityDataAccessor<Boolean> DATA_FOLLOW =
            SynchedEntityData.m_135353_(WeftBastionEntity.class, EntityDataSerializers.f_135035_);
    private static final EntityDataAccessor<Optional<UUID>> DATA_OWNER =
            SynchedEntityData.m_135353_(WeftBastionEntity.class, EntityDataSerializers.f_135041_);

    /** A projectile intercept: where on the dome surface (dome-local), and how old the flare is. */
    public record Impact(Vec3 point, int age) {
        /**
         * Impact is immutable; ageing builds a new record, and ageRecords writes it back in place.
         */
        Impact aged() { return new Impact(point, age + 1); }
    }

    /**
     * Counted on each side separately. It is not synced, only saved under Age.
     */
    private int age;
    /**
     * Each side keeps its own list, since it is not synced.
     */
    private final List<Impact> impacts = new ArrayList<>();
    /**
     * Projectiles already dealt with (entity id → ticks since), so each is handled only once.
     * Pruned after {@link #LEDGER_LIFE} ticks.
     */
    private final Map<Integer, Integer> handled = new HashMap<>();

    public WeftBastionEntity(EntityType<? extends WeftBastionEntity> type, Level level) {
        super(type, level);
        this.f_19794_ = true;   // no block collision
        this.m_20242_(true);    // no gravity
        this.f_19850_ = false;  // doesn't block block placement
    }

    @Override
    protected void m_8097_() {
        this.f_19804_.m_135372_(DATA_TINT, 0xFF9EDBFF);
        this.f_19804_.m_135372_(DATA_RADIUS, DEFAULT_RADIUS);
        this.f_19804_.m_135372_(DATA_LIFETIME, DEFAULT_LIFETIME);
        this.f_19804_.m_135372_(DATA_FOLLOW, false);
        this.f_19804_.m_135372_(DATA_OWNER, Optional.empty());
    }

    public void setTint(int tint) { this.f_19804_.m_135381_(DATA_TINT, tint); }
    public int tint() { return this.f_19804_.m_135370_(DATA_TINT); }
    public void setDomeRadius(float r) { this.f_19804_.m_135381_(DATA_RADIUS, Math.max(0.5F, r)); }
    public float getDomeRadius() { return this.f_19804_.m_135370_(DATA_RADIUS); }
    public void setLifetime(int t) { this.f_19804_.m_135381_(DATA_LIFETIME, Math.max(1, t)); }
    public int getLifetime() { return this.f_19804_.m_135370_(DATA_LIFETIME); }
    public void setOwner(@Nullable UUID owner) { this.f_19804_.m_135381_(DATA_OWNER, Optional.ofNullable(owner)); }
    @Nullable public UUID getOwnerId() { return this.f_19804_.m_135370_(DATA_OWNER).orElse(null); }
    public void setFollowOwner(boolean follow) { this.f_19804_.m_135381_(DATA_FOLLOW, follow); }
    public boolean isFollowingOwner() { return this.f_19804_.m_135370_(DATA_FOLLOW); }
    public int age() { return age; }
    /** Current impact flares, oldest first. */
    public List<Impact> impacts() { return impacts; }

    /**
     * The dome's opacity this frame: ramps up over the first {@link #FADE_IN_TICKS} ticks and down
     * over the last {@link #FADE_OUT_TICKS} ticks of its lifetime.
     */
    public float fade(float partial) {
        // Worked with lifetime 220: t = 3 gives 0.5, t = 215 gives 5 / 10 = 0.5, and past the
        // lifetime the value clamps to 0. If the lifetime is under 16, the fade-in branch wins
        // during the first 6 ticks.
        float t = age + partial;
        if (t < FADE_IN_TICKS) {
            return Mth.m_14036_(t / FADE_IN_TICKS, 0f, 1f);
        }
        float left = getLifetime() - t;
        if (left < FADE_OUT_TICKS) {
            return Mth.m_14036_(left / FADE_OUT_TICKS, 0f, 1f);
        }
        return 1f;
    }

    @Override
    public void m_8119_() {
        super.m_8119_();
        age++;

        // Only the server ends the bastion. age is raised before this test, so with lifetime 220
        // it still acts on tick 220 and ends on tick 221.
        if (!this.m_9236_().f_46443_ && age > getLifetime()) {
            this.m_146870_();   // lifetime over — the bastion dissolves
            return;
        }

        // Following runs before the projectile and monster checks, so this tick's centre is the
        // owner's current position. If the owner isn't found, the dome stays where it was.
        if (isFollowingOwner()) {
            Entity owner = owner();
            if (owner != null) this.m_6034_(owner.m_20185_(), owner.m_20186_(), owner.m_20189_());
        }

        ageRecords();
        turnProjectiles();

        if (!this.m_9236_().f_46443_) shoveMonsters();
    }

    /** Fade intercept rings out in time; drop handled-projectile memos once stale. */
    private void ageRecords() {
        // Walk backwards so that removing by index doesn't skip the next entry.
        for (int i = impacts.size() - 1; i >= 0; i--) {
            Impact aged = impacts.get(i).aged();
            // A flare ages 0 through 11 and is dropped when it would reach 12, so it shows for
            // IMPACT_LIFE ticks.
            if (aged.age() >= IMPACT_LIFE) impacts.remove(i);
            else impacts.set(i, aged);
        }
        Iterator<Map.Entry<Integer, Integer>> it = handled.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, Integer> e = it.next();
            // A memo starts at 0 and is removed on its 40th ageing (39 + 1 ≥ 40). The same
            // projectile id is then eligible again.
            if (e.getValue() + 1 >= LEDGER_LIFE) it.remove();
            else e.setValue(e.getValue() + 1);
        }
    }

    /**
     * Stop projectiles entering the dome. A projectile whose last step came from outside the dome,
     * passed within it and heads toward its centre is recorded as a flare and discarded. Projectiles
     * shot by the owner are ignored.
     */
    private void turnProjectiles() {
        Vec3 centre = this.m_20182_();
        double radius = getDomeRadius();
        // The search box reaches 2 blocks past the radius. With the default radius 5.5 the size is
        // (5.5 + 2) * 2 = 15.
        double grab = (radius + 2) * 2;
        UUID owner = getOwnerId();

        for (Projectile shot : this.m_9236_().m_45976_(Projectile.class,
                AABB.m_165882_(centre, grab, grab, grab))) {
            if (shot.m_213877_()) continue;
            if (handled.containsKey(shot.m_19879_())) continue;

            Entity shooter = shot.m_19749_();
            // The owner's shots are skipped only when both shooter and owner are known. A dome
            // with no owner stops every incoming shot.
            if (shooter != null && owner != null && shooter.m_20148_().equals(owner)) continue; // the owner's shot

            // The path this frame, and whether it passes through the sphere.
            Vec3 cur = shot.m_20182_();
            Vec3 prev = new Vec3(shot.f_19790_, shot.f_19791_, shot.f_19792_);
            Vec3 seg = cur.m_82546_(prev);
            double len2 = seg.m_82556_();
            // t is where the segment prev→cur comes closest to the centre, clamped to 0..1. A shot
            // that hasn't moved (len2 near 0) uses prev. Worked: centre (0,0,0), prev (-8,1,0),
            // cur (-2,1,0): seg (6,0,0), len2 36, dot 48, t = 1.33 → 1. Then nearest = (-2,1,0),
            // and 5 ≤ 30.25, so it passes through.
            double t = len2 < 1.0e-8 ? 0 : Mth.m_14008_(centre.m_82546_(prev).m_82526_(seg) / len2, 0, 1);
            Vec3 nearest = prev.m_82549_(seg.m_82490_(t));
            Vec3 outNormal = nearest.m_82546_(centre);
            // Only the upper half counts, with a 0.25 allowance below the centre. Paths that stay
            // lower are ignored.
            boolean passesThrough = outNormal.m_82556_() <= radius * radius && nearest.f_82480_ >= centre.f_82480_ - 0.25;
            boolean startedInside = prev.m_82546_(centre).m_82556_() <= radius * radius && prev.f_82480_ >= centre.f_82480_ - 0.25;
            // A shot whose previous position was already inside the dome is never caught, e.g. one
            // fired from within.
            if (!passesThrough || startedInside) continue;       // misses the dome, or was already inside

            Vec3 vel = shot.m_20184_();
            // A shot moving sideways or away from the centre (dot ≤ 0) is left alone.
            if (vel.m_82526_(centre.m_82546_(prev)) <= 0) continue; // already outbound

            // This runs on both sides. Each side marks the id in its own ledger and draws its own
            // flare, but only the server removes the shot.
            handled.put(shot.m_19879_(), 0);
            recordImpact(outNormal, radius);
            if (!this.m_9236_().f_46443_) shot.m_146870_();  // consumed on the dome
        }
    }

    /** Record a flare at the dome point the projectile struck (radial outward from centre). */
    private void recordImpact(Vec3 outNormalWorld, double radius) {
        // A hit exactly at the centre has no direction, so its flare goes to the top of the dome.
        Vec3 local = outNormalWorld.m_82556_() < 1.0e-6
                ? new Vec3(0, radius, 0)
                : outNormalWorld.m_82541_().m_82490_(radius);
        if (impacts.size() >= MAX_IMPACTS) impacts.remove(0);
        impacts.add(new Impact(local, 0));
    }

    /** Shove monsters inside the dome outward and slightly up. */
    private void shoveMonsters() {
        Vec3 centre = this.m_20182_();
        double radius = getDomeRadius();
        double box = radius * 2;
        for (Monster mob : this.m_9236_().m_45976_(Monster.class, AABB.m_165882_(centre, box, box, box))) {
            Vec3 toMob = mob.m_20182_().m_82546_(centre);
            if (toMob.m_82556_() > radius * radius) continue;        // outside the shell
            // Monsters get a 0.5 allowance below the centre, wider than the 0.25 used for
            // projectiles.
            if (mob.m_20186_() < centre.f_82480_ - 0.5) continue;    // below the dome's base
            // Outward horizontal direction (a mob dead-centre gets a random pick).
            double dx = toMob.f_82479_, dz = toMob.f_82481_;
            double h = Math.sqrt(dx * dx + dz * dz);
            if (h < 1.0e-4) {
                double ang = f_19796_.m_188500_() * Math.PI * 2;
                dx = Math.cos(ang);
                dz = Math.sin(ang);
            } else {
                dx /= h;
                dz /= h;
            }
            Vec3 vel = mob.m_20184_();
            // Only the outward horizontal speed is compared. Worked from rest, ignoring drag:
            // 0.42, then 0.84 (still under 0.95), then 1.26, after which shoves stop.
            if (vel.f_82479_ * dx + vel.f_82481_ * dz >= SHOVE_CAP) continue; // already driven out
            // Each lift adds 0.1 upward but never pushes vertical speed past 0.45. Worked: 0.4 +
            // 0.1 → 0.45.
            mob.m_20334_(vel.f_82479_ + dx * SHOVE, Math.min(vel.f_82480_ + LIFT, 0.45), vel.f_82481_ + dz * SHOVE);
            mob.f_19864_ = true;
        }
    }

    @Nullable
    private Entity owner() {
        UUID owner = getOwnerId();
        if (owner == null) return null;
        // The server and the client resolve the UUID through different lookups. Either may return
        // null.
        if (this.m_9236_() instanceof ServerLevel sl) return sl.m_8791_(owner);
        return this.m_9236_().m_46003_(owner);
    }

    /** Render distance grows with the dome's radius. */
    @Override
    public boolean m_6783_(double distanceSqr) {
        // Worked: at the default radius, (5.5 + 1) * 16 = 104, times m_20150_. It is compared
        // squared to avoid a square root.
        double range = (getDomeRadius() + 1.0) * 16.0 * this.m_20150_();
        return distanceSqr < range * range;
    }

    /** The culling box covers the whole dome, not just the entity's own box. */
    @Override
    public AABB m_6921_() { return this.m_20191_().m_82400_(getDomeRadius() + 1.0); }

    // ---- Persistence ----

    @Override
    protected void m_7378_(CompoundTag tag) {
        age = tag.m_128451_("Age");
        setTint(tag.m_128451_("Tint"));
        // Reading goes through the setters, so a stored radius below 0.5 or a lifetime below 1 is
        // raised to those floors.
        setDomeRadius(tag.m_128457_("Radius"));
        setLifetime(tag.m_128451_("Lifetime"));
        setFollowOwner(tag.m_128471_("Follow"));
        setOwner(tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null);
    }

    @Override
    protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Age", age);
        tag.m_128405_("Tint", tint());
        tag.m_128350_("Radius", getDomeRadius());
        tag.m_128405_("Lifetime", getLifetime());
        tag.m_128379_("Follow", isFollowingOwner());
        UUID owner = getOwnerId();
        if (owner != null) tag.m_128362_("Owner", owner);
    }

    @Override public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }
}
