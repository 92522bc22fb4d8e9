// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WrappedGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.EnumSet;

public class WrappedGoal extends Goal {
    private final Goal goal;
    /**
     * This is only stored; Minecraft exposes it and lets a goal with a lower number replace an
     * interruptible running one.
     */
    private final int priority;
    private boolean isRunning;

    public WrappedGoal(int priority, Goal goal) {
        this.priority = priority;
        this.goal = goal;
    }

    public Goal m_26015_() { return goal; }
    public boolean m_7620_() { return isRunning; }
    @Override public boolean m_8036_() { return goal.m_8036_(); }
    @Override public boolean m_8045_() { return goal.m_8045_(); }
    @Override public boolean m_6767_() { return goal.m_6767_(); }
    @Override public void m_8056_() { if (!isRunning) { isRunning = true; goal.m_8056_(); } }
    @Override public void m_8041_() { if (isRunning) { isRunning = false; goal.m_8041_(); } }
    @Override public boolean m_183429_() { return goal.m_183429_(); }
    @Override public void m_8037_() { goal.m_8037_(); }
    @Override public void m_7021_(EnumSet<Flag> flags) { goal.m_7021_(flags); }
    @Override public EnumSet<Flag> m_7684_() { return goal.m_7684_(); }
    @Override public boolean equals(Object o) { return o instanceof WrappedGoal w && w.goal.equals(goal); }
    @Override public int hashCode() { return goal.hashCode(); }
}
