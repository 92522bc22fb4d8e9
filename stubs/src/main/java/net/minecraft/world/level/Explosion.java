// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.Explosion: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public class Explosion {
    private final Level level;
    private final Entity source;
    private final double x;
    private final double y;
    private final double z;
    private final float radius;

    public Explosion(Level level, Entity source, double x, double y, double z, float radius) {
        this.level = level;
        this.source = source;
        this.x = x;
        this.y = y;
        this.z = z;
        this.radius = radius;
    }

    public LivingEntity m_252906_() {
        // Only a living source is returned; the game also resolves TNT and projectile owners.
        if (source instanceof LivingEntity living) return living;
        return null;
    }

    public Vec3 getPosition() {
        return new Vec3(x, y, z);
    }
}
