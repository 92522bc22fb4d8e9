// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.MeleeAttackGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class MeleeAttackGoal extends Goal {
    protected final net.minecraft.world.entity.PathfinderMob f_25540_;
    private final double speedModifier;
    private final boolean followingTargetEvenIfNotSeen;
    public MeleeAttackGoal(net.minecraft.world.entity.PathfinderMob mob, double speed, boolean followEvenIfNotSeen) {
        this.f_25540_ = mob;
        this.speedModifier = speed;
        this.followingTargetEvenIfNotSeen = followEvenIfNotSeen;
        m_7021_(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    /**
     * This never starts; Minecraft's needs a living target it can reach.
     */
    @Override public boolean m_8036_() { return false; }
}
