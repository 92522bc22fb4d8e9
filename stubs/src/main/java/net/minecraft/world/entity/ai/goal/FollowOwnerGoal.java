// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.FollowOwnerGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class FollowOwnerGoal extends Goal {
    private final net.minecraft.world.entity.TamableAnimal tamable;
    private final double speedModifier;
    private final float startDistance;
    private final float stopDistance;
    private final boolean canFly;
    public FollowOwnerGoal(net.minecraft.world.entity.TamableAnimal tamable, double speed, float startDistance, float stopDistance, boolean canFly) {
        this.tamable = tamable;
        this.speedModifier = speed;
        this.startDistance = startDistance;
        this.stopDistance = stopDistance;
        this.canFly = canFly;
        m_7021_(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    /**
     * This never starts; Minecraft's starts once the owner is farther than the start distance.
     */
    @Override public boolean m_8036_() { return false; }
}
