// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.TargetGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal.target;

public abstract class TargetGoal extends net.minecraft.world.entity.ai.goal.Goal {
    protected final net.minecraft.world.entity.Mob f_26135_;
    protected final boolean f_26136_;
    public TargetGoal(net.minecraft.world.entity.Mob mob, boolean mustSee) {
        this.f_26135_ = mob;
        this.f_26136_ = mustSee;
    }
    @Override public boolean m_8036_() { return false; }
}
