// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.AgeableMob: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public abstract class AgeableMob extends PathfinderMob {
    protected int f_146733_;   // age: below 0 a baby, above 0 a breeding cooldown

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public int m_146764_() { return f_146733_; }
    public void m_146762_(int age) { this.f_146733_ = age; }
    @Override public boolean m_6162_() { return f_146733_ < 0; }

    @Override
    protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128405_("Age", f_146733_); }
    @Override
    protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.f_146733_ = tag.m_128451_("Age"); }
}
