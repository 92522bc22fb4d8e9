// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.TemptGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class TemptGoal extends Goal {
    protected final net.minecraft.world.entity.PathfinderMob f_25924_;
    private final double speedModifier;
    private final net.minecraft.world.item.crafting.Ingredient items;
    private final boolean canScare;
    public TemptGoal(net.minecraft.world.entity.PathfinderMob mob, double speed, net.minecraft.world.item.crafting.Ingredient items, boolean canScare) {
        this.f_25924_ = mob;
        this.speedModifier = speed;
        this.items = items;
        this.canScare = canScare;
        m_7021_(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    /**
     * This never starts; Minecraft's starts when a nearby player holds one of the items.
     */
    @Override public boolean m_8036_() { return false; }
}
