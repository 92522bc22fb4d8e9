// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.PanicGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class PanicGoal extends Goal {
    protected final net.minecraft.world.entity.PathfinderMob f_25684_;
    protected final double f_25685_;
    public PanicGoal(net.minecraft.world.entity.PathfinderMob mob, double speed) {
        this.f_25684_ = mob;
        this.f_25685_ = speed;
        m_7021_(java.util.EnumSet.of(Flag.MOVE));
    }
    @Override public boolean m_8036_() { return false; }
}
