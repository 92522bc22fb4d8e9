// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.control.LookControl: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.control;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;

/** Holds where the mob wants to look; no turning is simulated. */
public class LookControl {
    protected final Mob f_24937_;
    protected float f_24938_;
    protected float f_24939_;
    protected int f_186068_;
    protected double f_24941_, f_24942_, f_24943_;

    public LookControl(Mob mob) { this.f_24937_ = mob; }

    public void m_148051_(Entity entity) { m_24960_(entity, 10.0F, 40.0F); }
    public void m_24960_(Entity entity, float yMax, float xMax) {
        double y = entity instanceof net.minecraft.world.entity.LivingEntity ? entity.m_20188_() : (entity.m_20191_().f_82289_ + entity.m_20191_().f_82292_) / 2.0;
        m_24950_(entity.m_20185_(), y, entity.m_20189_(), yMax, xMax);
    }
    public void m_24946_(double x, double y, double z) { m_24950_(x, y, z, 10.0F, 40.0F); }
    public void m_24950_(double x, double y, double z, float yMax, float xMax) {
        this.f_24941_ = x;
        this.f_24942_ = y;
        this.f_24943_ = z;
        this.f_24938_ = yMax;
        this.f_24939_ = xMax;
        this.f_186068_ = 2;
    }
    /**
     * Only counts the timer down; Minecraft's tick also resets the mob's pitch to zero and clamps
     * the head to the body.
     */
    public void m_8128_() { if (f_186068_ > 0) f_186068_--; }
}
