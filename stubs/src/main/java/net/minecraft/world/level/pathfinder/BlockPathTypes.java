// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.BlockPathTypes: only what Inkwright uses; not the real class.
package net.minecraft.world.level.pathfinder;

public enum BlockPathTypes {
    BLOCKED, OPEN, WALKABLE, WATER, LAVA, DANGER_FIRE, DAMAGE_FIRE, FENCE, DOOR_OPEN, DOOR_WOOD_CLOSED, LEAVES;
}
