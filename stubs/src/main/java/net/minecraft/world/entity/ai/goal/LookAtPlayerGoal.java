// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.LookAtPlayerGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class LookAtPlayerGoal extends Goal {
    protected final net.minecraft.world.entity.Mob f_25512_;
    protected final Class<? extends net.minecraft.world.entity.LivingEntity> f_25517_;
    protected final float f_25514_;
    protected final float f_25515_;
    private final boolean onlyHorizontal;
    public LookAtPlayerGoal(net.minecraft.world.entity.Mob mob, Class<? extends net.minecraft.world.entity.LivingEntity> lookAtType, float lookDistance) {
        this(mob, lookAtType, lookDistance, 0.02F);
    }
    public LookAtPlayerGoal(net.minecraft.world.entity.Mob mob, Class<? extends net.minecraft.world.entity.LivingEntity> lookAtType, float lookDistance, float probability) {
        this(mob, lookAtType, lookDistance, probability, false);
    }
    public LookAtPlayerGoal(net.minecraft.world.entity.Mob mob, Class<? extends net.minecraft.world.entity.LivingEntity> lookAtType, float lookDistance, float probability, boolean onlyHorizontal) {
        this.f_25512_ = mob;
        this.f_25517_ = lookAtType;
        this.f_25514_ = lookDistance;
        this.f_25515_ = probability;
        this.onlyHorizontal = onlyHorizontal;
        m_7021_(java.util.EnumSet.of(Flag.LOOK));
    }
    /**
     * This never starts; Minecraft's starts at random, with the given probability, when a matching
     * entity is within the look distance.
     */
    @Override public boolean m_8036_() { return false; }
}
