// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.WaterAvoidingRandomStrollGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class WaterAvoidingRandomStrollGoal extends RandomStrollGoal {

    public WaterAvoidingRandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speed) { super(mob, speed); }
    public WaterAvoidingRandomStrollGoal(net.minecraft.world.entity.PathfinderMob mob, double speed, float probability) { super(mob, speed); }
}
