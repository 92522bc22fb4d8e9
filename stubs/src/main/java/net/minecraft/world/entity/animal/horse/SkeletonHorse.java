// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.horse.SkeletonHorse: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal.horse;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

public class SkeletonHorse extends AbstractHorse {
    private boolean trap;

    public SkeletonHorse(net.minecraft.world.entity.EntityType<? extends SkeletonHorse> type, Level level) { super(type, level); }

    public boolean m_30919_() { return trap; }

    /**
     * Only SkeletonTrap is written and read here, while Minecraft also saves and loads
     * SkeletonTrapTime.
     */
    @Override
    protected void m_7380_(CompoundTag tag) { super.m_7380_(tag); tag.m_128379_("SkeletonTrap", trap); }
    @Override
    protected void m_7378_(CompoundTag tag) { super.m_7378_(tag); this.trap = tag.m_128471_("SkeletonTrap"); }
}
