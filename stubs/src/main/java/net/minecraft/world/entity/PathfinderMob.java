// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.PathfinderMob: only what Inkwright uses; not the real class.
package net.minecraft.world.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

public abstract class PathfinderMob extends Mob {
    private BlockPos restrictCenter = BlockPos.f_121853_;
    private float restrictRadius = -1.0F;

    protected PathfinderMob(EntityType<? extends PathfinderMob> type, Level level) {
        super(type, level);
    }

    public void m_21446_(BlockPos center, int radius) { this.restrictCenter = center; this.restrictRadius = radius; }
}
