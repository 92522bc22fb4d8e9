// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.RandomLookAroundGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class RandomLookAroundGoal extends Goal {
    private final net.minecraft.world.entity.Mob mob;
    public RandomLookAroundGoal(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
        m_7021_(java.util.EnumSet.of(Flag.MOVE, Flag.LOOK));
    }
    @Override public boolean m_8036_() { return false; }
}
