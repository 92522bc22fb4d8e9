// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.raid.Raider: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.raid;

import net.minecraft.world.level.Level;

public abstract class Raider extends net.minecraft.world.entity.monster.Monster {
    protected Raider(net.minecraft.world.entity.EntityType<? extends Raider> type, Level level) { super(type, level); }

    /** hasActiveRaid: no raids run here. */
    public boolean m_37886_() { return false; }
}
