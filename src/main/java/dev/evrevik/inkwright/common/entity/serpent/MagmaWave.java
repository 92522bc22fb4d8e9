/*
 * A ring of magma that spreads outward from a floor point and hits each living thing once as it
 * passes. The radius is synced data that the server grows by SPEED every tick, so clients only
 * read it, and radiusO lets rendering interpolate between ticks. Once the radius passes the reach,
 * the wave removes itself. A victim is hit only when it stands on or near the floor within BAND of
 * the ring, and its UUID is remembered so the same body is never hit twice.
 */
package dev.evrevik.inkwright.common.entity.serpent;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The serpent's shockwave: a ring of magma that spreads outward along the floor,
 * burns each creature it crosses once, and is gone once it passes its reach.
 */
public class MagmaWave extends Entity {

    /* ---------- tuning ---------- */
    public static final float SPEED    = 0.5f;   // half a block a tick
    public static final double BAND    = 0.8;    // how far off the ring still burns
    public static final float BURN     = 7f;
    /* ---------------------------- */

    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(MagmaWave.class, EntityDataSerializers.f_135029_);
    private static final EntityDataAccessor<Float> REACH =
            SynchedEntityData.m_135353_(MagmaWave.class, EntityDataSerializers.f_135029_);

    /**
     * Filled only on the server, never cleared and never saved.
     */
    private final Set<UUID> burned = new HashSet<>();  // one bite each, not one bite per tick
    @Nullable private Entity owner;
    /**
     * The radius at the start of this tick; radius(partial) blends from it to the current radius.
     */
    public float radiusO;

    public MagmaWave(EntityType<? extends MagmaWave> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    public static MagmaWave from(ServerLevel level, Entity owner, Vec3 floor, float reach) {
        MagmaWave wave = new MagmaWave(SerpentEntities.MAGMA_WAVE.get(), level);
        wave.m_6034_(floor.f_82479_, floor.f_82480_, floor.f_82481_);
        wave.owner = owner;
        // Reach is synced as well, so clients can size the culling box from it.
        wave.f_19804_.m_135381_(REACH, reach);
        return wave;
    }

    public float radius() { return f_19804_.m_135370_(RADIUS); }
    public float radius(float partial) { return radiusO + (radius() - radiusO) * partial; }
    public float reach() { return f_19804_.m_135370_(REACH); }

    @Override protected void m_8097_() {
        // Defaults are a 0.5 radius and a 16 reach; from() overwrites the reach.
        f_19804_.m_135372_(RADIUS, 0.5f);
        f_19804_.m_135372_(REACH, 16f);
    }
    @Override public boolean m_6087_() { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // Set before the client return so both sides keep a previous radius for smoothing.
        radiusO = radius();
        float r = radius() + SPEED;
        if (this.m_9236_().f_46443_) {
            return;
        }
        f_19804_.m_135381_(RADIUS, r);
        // With the defaults the radius after n ticks is 0.5 + 0.5n, so n = 31 (radius 16.0) is the
        // last sweep and n = 32 (radius 16.5) removes the wave.
        if (r > reach()) {
            m_146870_();
            return;
        }

        // Padding by one block covers the 0.8 band on both sides of the ring.
        AABB band = new AABB(m_20185_() - r - 1, m_20186_() - 0.5, m_20189_() - r - 1,
                m_20185_() + r + 1, m_20186_() + 1.2, m_20189_() + r + 1);
        for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, band,
                e -> e.m_6084_() && !(e instanceof MagmaSerpent))) {
            double d = Math.hypot(victim.m_20185_() - m_20185_(), victim.m_20189_() - m_20189_());
            // Only bodies within the thin band of the ring, and down on the floor, are hit.
            boolean onTheFloor = victim.m_20096_() || victim.m_20186_() - m_20186_() < 0.6;
            // At r = 5, a victim 5.6 away is hit (off by 0.6), while one 6.0 away is skipped (off
            // by 1.0). A body 0.6 or more above the origin and airborne is skipped without being
            // marked, so it can still be hit later.
            if (Math.abs(d - r) > BAND || !onTheFloor) continue;
            // Marked before damage, so a hit that fails still uses up that body's one bite.
            if (!burned.add(victim.m_20148_())) continue;  // it bites once
            victim.f_19802_ = 0;
            if (victim.m_6469_(owner != null ? MagmaSerpent.by(this, owner) : m_269291_().m_269047_(), BURN)) {
                victim.m_20254_(2);
                Vec3 away = new Vec3(victim.m_20185_() - m_20185_(), 0, victim.m_20189_() - m_20189_()).m_82541_();
                // The direction is negated because knockback pushes opposite the vector it is
                // given, so the victim is thrown outward from the centre.
                victim.m_147240_(0.5, -away.f_82479_, -away.f_82481_);
            }
        }
    }

    @Override
    public AABB m_6921_() {
        // Sized from the full reach, so the culling box covers the ring at its largest.
        double r = reach() + 2;
        return new AABB(m_20185_() - r, m_20186_() - 1, m_20189_() - r, m_20185_() + r, m_20186_() + 3, m_20189_() + r);
    }

    // Not saved: a reloaded wave removes itself.
    @Override protected void m_7378_(CompoundTag tag) { m_146870_(); }
    @Override protected void m_7380_(CompoundTag tag) {}
}
