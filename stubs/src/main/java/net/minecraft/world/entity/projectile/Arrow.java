// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.Arrow: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class Arrow extends AbstractArrow {
    public Arrow(EntityType<? extends Arrow> type, Level level) { super(type, level); }
    public Arrow(Level level, double x, double y, double z) { super(EntityType.f_20548_, x, y, z, level); }
    public Arrow(Level level, LivingEntity shooter) { super(EntityType.f_20548_, shooter, level); }

    /**
     * Empty here; the real class hands back an arrow item.
     */
    @Override
    protected ItemStack m_7941_() { return ItemStack.f_41583_; }
}
