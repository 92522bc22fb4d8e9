// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomFlyingGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomFlyingGoal extends WaterAvoidingRandomStrollGoal {

    public WaterAvoidingRandomFlyingGoal(net.minecraft.world.entity.PathfinderMob mob, double speed) { super(mob, speed); }
}
