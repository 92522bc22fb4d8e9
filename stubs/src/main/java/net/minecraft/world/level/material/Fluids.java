// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.material.Fluids: only what Inkwright uses; not the real class.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Blocks;

public class Fluids {
    public static final Fluid EMPTY = new Fluid(null, false, () -> Blocks.f_50016_.m_49966_());
    public static final Fluid f_76193_ = new Fluid("water", true, () -> Blocks.f_49990_.m_49966_());
    /**
     * Flowing fluids here carry no level, unlike the game's flowing fluid states.
     */
    public static final Fluid f_76192_ = new Fluid("water", false, () -> Blocks.f_49990_.m_49966_());
    public static final Fluid f_76195_ = new Fluid("lava", true, () -> Blocks.f_49991_.m_49966_());
    public static final Fluid f_76194_ = new Fluid("lava", false, () -> Blocks.f_49991_.m_49966_());
}
