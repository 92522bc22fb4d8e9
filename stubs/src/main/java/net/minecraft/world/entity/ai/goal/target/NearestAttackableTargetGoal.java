// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.NearestAttackableTargetGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal.target;

public class NearestAttackableTargetGoal<T extends net.minecraft.world.entity.LivingEntity> extends TargetGoal {
    protected final Class<T> f_26048_;
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob mob, Class<T> targetType, boolean mustSee, java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> filter) {
        this(mob, targetType, 10, mustSee, false, filter);
    }
    /**
     * Interval, mustReach and filter are ignored here; Minecraft uses them to pace searches,
     * require a path and screen candidates.
     */
    public NearestAttackableTargetGoal(net.minecraft.world.entity.Mob mob, Class<T> targetType, int interval, boolean mustSee, boolean mustReach, java.util.function.Predicate<net.minecraft.world.entity.LivingEntity> filter) {
        super(mob, mustSee);
        this.f_26048_ = targetType;
        m_7021_(java.util.EnumSet.of(Flag.TARGET));
    }
}
