// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.GoalSelector: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;

/** Holds a mob's goals by priority. Goals are not run here (no AI), so none is ever running. */
public class GoalSelector {
    private final Set<WrappedGoal> availableGoals = new LinkedHashSet<>();

    public GoalSelector() {}

    public void m_25352_(int priority, Goal goal) { availableGoals.add(new WrappedGoal(priority, goal)); }
    public void m_25363_(Goal goal) {
        availableGoals.stream().filter(w -> w.m_26015_() == goal).filter(WrappedGoal::m_7620_).forEach(WrappedGoal::m_8041_);
        availableGoals.removeIf(w -> w.m_26015_() == goal);
    }
    public void m_262460_(Predicate<Goal> filter) {
        availableGoals.stream().filter(w -> filter.test(w.m_26015_())).filter(WrappedGoal::m_7620_).forEach(WrappedGoal::m_8041_);
        availableGoals.removeIf(w -> filter.test(w.m_26015_()));
    }
    public Set<WrappedGoal> m_148105_() { return availableGoals; }
    public Stream<WrappedGoal> m_25386_() { return availableGoals.stream().filter(WrappedGoal::m_7620_); }
}
