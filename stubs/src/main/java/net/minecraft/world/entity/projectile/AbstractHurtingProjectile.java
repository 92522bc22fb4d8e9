// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.AbstractHurtingProjectile: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.level.Level;

public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(net.minecraft.world.entity.EntityType<? extends AbstractHurtingProjectile> type, Level level) { super(type, level); }

    @Override protected void m_8097_() {}
}
