// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.target.HurtByTargetGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal.target;

public class HurtByTargetGoal extends TargetGoal {

    public HurtByTargetGoal(net.minecraft.world.entity.PathfinderMob mob, Class<?>... toIgnoreDamage) {
        super(mob, true);
        m_7021_(java.util.EnumSet.of(Flag.TARGET));
    }
}
