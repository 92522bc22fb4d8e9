// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.RandomSwimmingGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class RandomSwimmingGoal extends RandomStrollGoal {

    public RandomSwimmingGoal(net.minecraft.world.entity.PathfinderMob mob, double speed, int interval) { super(mob, speed, interval); }
}
