// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.MoveTowardsRestrictionGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class MoveTowardsRestrictionGoal extends Goal {
    private final net.minecraft.world.entity.PathfinderMob mob;
    private final double speedModifier;
    public MoveTowardsRestrictionGoal(net.minecraft.world.entity.PathfinderMob mob, double speed) {
        this.mob = mob;
        this.speedModifier = speed;
        m_7021_(java.util.EnumSet.of(Flag.MOVE));
    }
    @Override public boolean m_8036_() { return false; }
}
