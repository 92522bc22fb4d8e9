// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.projectile.ProjectileUtil: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.projectile;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

public final class ProjectileUtil {
    private ProjectileUtil() {}

    /** getHitResultOnMoveVector: blocks first, then the nearest entity along this tick's motion. */
    public static HitResult m_278158_(Entity projectile, Predicate<Entity> filter) {
        Vec3 motion = projectile.m_20184_();
        Level level = projectile.m_9236_();
        Vec3 from = projectile.m_20182_();
        Vec3 to = from.m_82549_(motion);
        HitResult hit = level.m_45547_(new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, projectile));
        if (hit.m_6662_() != HitResult.Type.MISS) to = hit.m_82450_();
        EntityHitResult entityHit = m_37304_(level, projectile, from, to, projectile.m_20191_().m_82369_(motion).m_82400_(1.0), filter);
        return entityHit != null ? entityHit : hit;
    }

    /** getEntityHitResult (shooter's pick): nearest entity whose box the segment enters, within maxDistSqr. */
    public static EntityHitResult m_37287_(Entity shooter, Vec3 from, Vec3 to, AABB search, Predicate<Entity> filter, double maxDistSqr) {
        double best = maxDistSqr;
        Entity found = null;
        Vec3 at = null;
        for (Entity e : shooter.m_9236_().m_6249_(shooter, search, filter)) {
            AABB box = e.m_20191_().m_82400_(e.m_6143_());
            Optional<Vec3> clip = box.m_82371_(from, to);
            if (box.m_82390_(from)) {
                if (best >= 0.0) { found = e; at = clip.orElse(from); best = 0.0; }
            } else if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                // Minecraft takes this branch whenever the best distance is zero. The added found
                // == null test means an entity whose box already holds the start point keeps the
                // hit, and no later entity the segment enters can replace it.
                if (d < best || best == 0.0 && found == null) {
                    if (e.m_20201_() == shooter.m_20201_() && !e.canRiderInteract()) {
                        if (best == 0.0) { found = e; at = clip.get(); }
                    } else {
                        found = e; at = clip.get(); best = d;
                    }
                }
            }
        }
        return found == null ? null : new EntityHitResult(found, at);
    }

    /** getEntityHitResult (level form with a margin). */
    public static EntityHitResult m_150175_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB search, Predicate<Entity> filter, float margin) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        for (Entity e : level.m_6249_(projectile, search, filter)) {
            AABB box = e.m_20191_().m_82400_(margin);
            Optional<Vec3> clip = box.m_82371_(from, to);
            if (clip.isPresent()) {
                double d = from.m_82557_(clip.get());
                if (d < best) { found = e; best = d; }
            }
        }
        return found == null ? null : new EntityHitResult(found);
    }

    public static EntityHitResult m_37304_(Level level, Entity projectile, Vec3 from, Vec3 to, AABB search, Predicate<Entity> filter) {
        return m_150175_(level, projectile, from, to, search, filter, 0.3F);
    }
}
