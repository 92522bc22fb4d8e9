// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.RandomStrollGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class RandomStrollGoal extends Goal {
    protected final net.minecraft.world.entity.PathfinderMob f_25725_;
    protected final double f_25729_;
    protected int f_25730_;
    public RandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speed) { this(mob, speed, 120); }
    public RandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speed, int interval) {
        this.f_25725_ = mob;
        this.f_25729_ = speed;
        this.f_25730_ = interval;
        m_7021_(java.util.EnumSet.of(Flag.MOVE));
    }
    /**
     * This never starts; Minecraft's starts at random, about once per interval, once it finds a
     * position.
     */
    @Override public boolean m_8036_() { return false; }
}
