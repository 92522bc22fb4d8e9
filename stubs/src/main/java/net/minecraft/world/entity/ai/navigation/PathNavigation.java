// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.ai.navigation.PathNavigation: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Path;

/** No pathfinding here: requests are remembered, no path is ever found, and navigation is always done. */
public abstract class PathNavigation {
    protected final Mob f_26494_;
    protected final Level f_26495_;
    protected Path f_26496_;
    protected double f_26497_;
    private BlockPos targetPos;

    public PathNavigation(Mob mob, Level level) {
        this.f_26494_ = mob;
        this.f_26495_ = level;
    }

    public boolean m_26519_(double x, double y, double z, double speed) {
        this.targetPos = BlockPos.m_274561_(x, y, z);
        this.f_26497_ = speed;
        return false;
    }
    public boolean m_5624_(Entity entity, double speed) {
        this.targetPos = entity.m_20183_();
        this.f_26497_ = speed;
        return false;
    }
    public boolean m_26536_(Path path, double speed) {
        this.f_26496_ = path;
        this.f_26497_ = speed;
        return false;
    }
    public Path m_26570_() { return f_26496_; }
    public boolean m_26571_() { return f_26496_ == null; }
    public void m_26573_() { this.f_26496_ = null; this.targetPos = null; }
}
