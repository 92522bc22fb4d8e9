// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.Mirror: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block;

import net.minecraft.core.Direction;

public enum Mirror {
    NONE, LEFT_RIGHT, FRONT_BACK;

    /** The turn that mirrors a block facing this way: half a turn when the mirror flips its axis. */
    public Rotation m_54846_(Direction direction) {
        boolean flips = this == FRONT_BACK && direction.m_122434_() == Direction.Axis.X
                || this == LEFT_RIGHT && direction.m_122434_() == Direction.Axis.Z;
        return flips ? Rotation.CLOCKWISE_180 : Rotation.NONE;
    }
}
