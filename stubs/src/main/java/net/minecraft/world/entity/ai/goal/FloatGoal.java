// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.goal.FloatGoal: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.goal;

public class FloatGoal extends Goal {
    private final net.minecraft.world.entity.Mob mob;
    public FloatGoal(net.minecraft.world.entity.Mob mob) {
        this.mob = mob;
        m_7021_(java.util.EnumSet.of(Flag.JUMP));
    }
    @Override public boolean m_8036_() { return mob.m_20069_(); }
}
