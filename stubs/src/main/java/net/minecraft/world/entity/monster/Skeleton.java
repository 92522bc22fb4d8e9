// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Skeleton: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.monster;

import net.minecraft.world.entity.MobType;
import net.minecraft.world.level.Level;

public class Skeleton extends Monster {
    public Skeleton(net.minecraft.world.entity.EntityType<? extends Skeleton> type, Level level) { super(type, level); }

    @Override public MobType m_6336_() { return MobType.f_21641_; }
}
