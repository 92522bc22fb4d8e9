/*
 * A burning disc on the floor that hurts whatever stands in it until its life runs out. at() sets
 * the synced radius and the life, and requests a scorch mark lasting that whole life. On clients
 * it only scatters three particles per tick over the disc, unless SerpentFx already draws it. On
 * the server it counts its life down and, on ticks whose age is a multiple of ten, deals HEAT
 * damage to living non-serpents inside the circle. Life and radius are saved, so the pool survives
 * a reload.
 */
package dev.evrevik.inkwright.common.entity.serpent;

import dev.evrevik.inkwright.common.spell.Sfx;

import net.minecraft.core.particles.ParticleTypes;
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
 * A pool of molten stone on the floor. It lightly burns whatever stands in it,
 * every ten ticks, until its life runs out.
 */
public class MoltenPool extends Entity {

    /* ---------- tuning ---------- */
    public static final float HEAT = 2f;      // damage every ten ticks
    /**
     * Four seconds at twenty ticks a second.
     */
    public static final int LIFE = 20 * 4;
    /* ---------------------------- */

    private static final EntityDataAccessor<Float> RADIUS =
            SynchedEntityData.m_135353_(MoltenPool.class, EntityDataSerializers.f_135029_);

    private int life = LIFE;

    public MoltenPool(EntityType<? extends MoltenPool> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Places the pool but does not add it to the level; the scorch mark is requested only here,
     * not on load.
     */
    public static MoltenPool at(ServerLevel level, Vec3 ground, float radius, int life) {
        MoltenPool pool = new MoltenPool(SerpentEntities.MOLTEN_POOL.get(), level);
        pool.m_6034_(ground.f_82479_, ground.f_82480_, ground.f_82481_);
        pool.f_19804_.m_135381_(RADIUS, radius);
        pool.life = life;
        // The scorch mark stays on the floor for the whole life of the pool.
        Sfx.scorch(level, ground.m_82520_(0, 0.02, 0), radius, -10872312, life);
        return pool;
    }

    public float radius() { return f_19804_.m_135370_(RADIUS); }
    public int life() { return life; }

    @Override protected void m_8097_() {
        // Fallback radius until at() or loading sets one.
        f_19804_.m_135372_(RADIUS, 2.5f);
    }
    @Override public boolean m_6087_() { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        float r = radius();
        if (this.m_9236_().f_46443_) {
            // Skipped when SerpentFx already draws the pool.
            if (SerpentFx.covers(this, "magma_pool")) return;
            for (int k = 0; k < 3; k++) {
                double a = f_19796_.m_188500_() * Math.PI * 2;
                // Taking the square root of a uniform draw spreads the particles evenly over the
                // disc's area instead of bunching them at the centre.
                double d = Math.sqrt(f_19796_.m_188500_()) * r;
                // Only the first of the three particles uses the other particle type.
                MagmaSerpent.particle(m_9236_(), k == 0 ? ParticleTypes.f_123756_ : ParticleTypes.f_123744_,
                        m_20185_() + Math.cos(a) * d, m_20186_() + 0.05, m_20189_() + Math.sin(a) * d, 0, 0.02, 0);
            }
            return;
        }
        // The pool is removed on the tick its life reaches zero, before any damage that tick, so
        // an 80-tick life gives at most eight pulses.
        if (--life <= 0) {
            m_146870_();
            return;
        }
        if ((f_19797_ % 10) != 0) return;

        AABB band = new AABB(m_20185_() - r, m_20186_() - 0.5, m_20189_() - r, m_20185_() + r, m_20186_() + 1.5, m_20189_() + r);
        for (LivingEntity victim : m_9236_().m_6443_(LivingEntity.class, band,
                e -> e.m_6084_() && !(e instanceof MagmaSerpent))) {
            // Trims the square query box to the circle.
            if (Math.hypot(victim.m_20185_() - m_20185_(), victim.m_20189_() - m_20189_()) > r) continue;
            // Clearing the hurt cooldown lets each pulse land even after other recent damage.
            victim.f_19802_ = 0;
            // This damage credits no owner and sets no fire.
            victim.m_6469_(m_269291_().m_269047_(), HEAT);
        }
    }

    @Override protected void m_7378_(CompoundTag tag) {
        // A missing tag reads as 0, so a pool without a saved life is removed on its first tick.
        life = tag.m_128451_("Life");
        f_19804_.m_135381_(RADIUS, tag.m_128457_("Radius"));
    }

    @Override protected void m_7380_(CompoundTag tag) {
        tag.m_128405_("Life", life);
        tag.m_128350_("Radius", radius());
    }
}
