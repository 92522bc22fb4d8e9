/*
 * A magma column that sits at a floor point, silently warns for WARN ticks and then erupts for
 * BURN_FOR ticks before removing itself. The age counter drives everything. At exactly WARN it
 * plays two sounds and leaves a scorch mark lasting 140 ticks. After that, every fifth tick it
 * damages living things inside a round column, sets them burning and lifts them. Only the server
 * does any of this, and nothing is saved, so a reloaded vent disappears.
 */
package dev.evrevik.inkwright.common.entity.serpent;

import dev.evrevik.inkwright.common.spell.Sfx;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The serpent's eruption: a column of magma that warns for {@link #WARN} ticks, then
 * erupts for {@link #BURN_FOR} ticks, burning and lifting whatever stands in it.
 */
public class MagmaVent extends Entity {

    /* ---------- tuning ---------- */
    public static final int WARN  = 30;        // ticks before the column erupts
    public static final int BURN_FOR = 24;  // ticks the column burns once erupted
    public static final double RADIUS = 2.0;     // radius of the column
    public static final double HEIGHT = 9.0;     // the column's reach
    /* ---------------------------- */

    @Nullable
    private Entity owner;

    public MagmaVent(EntityType<? extends MagmaVent> type, Level level) {
        super(type, level);
        this.f_19794_ = true;
        this.m_20242_(true);
    }

    /**
     * Builds and places the vent but does not add it to the level, so the caller must do that.
     */
    public static MagmaVent at(ServerLevel level, Entity owner, Vec3 floor) {
        MagmaVent vent = new MagmaVent(SerpentEntities.MAGMA_VENT.get(), level);
        vent.m_6034_(floor.f_82479_, floor.f_82480_, floor.f_82481_);
        vent.owner = owner;
        return vent;
    }

    public int age() { return f_19797_; }
    /**
     * True from tick WARN through the last burning tick, since the vent is removed at WARN +
     * BURN_FOR.
     */
    public boolean erupting() { return f_19797_ >= WARN; }

    @Override protected void m_8097_() {}
    @Override public boolean m_6087_() { return false; }

    @Override
    public void m_8119_() {
        super.m_8119_();
        // The base tick runs first on both sides, so the age advances on clients too.
        if (this.m_9236_().f_46443_) {
            return;
        }
        ServerLevel level = (ServerLevel) m_9236_();
        if (f_19797_ == WARN) {
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_11874_, SoundSource.HOSTILE, 3f, 0.5f);
            level.m_6263_(null, m_20185_(), m_20186_(), m_20189_(), SoundEvents.f_12031_, SoundSource.HOSTILE, 2f, 0.6f);
            // Scorch mark (ARGB 0xFF5A1A08) on the floor, underneath the column.
            Sfx.scorch(level, m_20182_().m_82520_(0, 0.05, 0), 2.5, -10872312, 20 * 7);
        }
        if (f_19797_ >= WARN + BURN_FOR) {
            m_146870_();
            return;
        }
        if (f_19797_ < WARN) return;
        // With WARN 30 and BURN_FOR 24, pulses fall on ticks 30, 35, 40, 45 and 50; tick 54
        // removes the vent first, giving five hits of 5 damage.
        if (((f_19797_ - WARN) % 5) != 0) return;

        AABB column = new AABB(m_20185_() - RADIUS, m_20186_() - 0.5, m_20189_() - RADIUS,
                m_20185_() + RADIUS, m_20186_() + HEIGHT, m_20189_() + RADIUS);
        for (LivingEntity victim : level.m_6443_(LivingEntity.class, column,
                e -> e.m_6084_() && !(e instanceof MagmaSerpent))) {
            // The box query is square, so this trims its corners to a true circle of RADIUS.
            if (Math.hypot(victim.m_20185_() - m_20185_(), victim.m_20189_() - m_20189_()) > RADIUS) continue;
            // Clearing the hurt cooldown stops a recent hit from swallowing this pulse.
            victim.f_19802_ = 0;
            // The owner is credited only when it is known; fire and lift apply only if the damage
            // actually landed.
            if (victim.m_6469_(owner != null ? MagmaSerpent.by(this, owner) : m_269291_().m_269047_(), 5f)) {
                victim.m_20254_(3);
                // Lifted straight up, not shoved outward.
                victim.m_20334_(victim.m_20184_().f_82479_, 0.55, victim.m_20184_().f_82481_);
                // Marks the victim so its new upward velocity reaches the client.
                victim.f_19864_ = true;
            }
        }
    }

    @Override
    public AABB m_6921_() {
        // Render-culling box, padded beyond the column so the effect stays drawn near the screen
        // edge.
        return new AABB(m_20185_() - 3, m_20186_() - 1, m_20189_() - 3, m_20185_() + 3, m_20186_() + HEIGHT + 2, m_20189_() + 3);
    }

    @Override protected void m_7378_(CompoundTag tag) { m_146870_(); }
    @Override protected void m_7380_(CompoundTag tag) {}
}
