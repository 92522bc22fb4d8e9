// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.pathfinder.PathComputationType: only what Inkwright uses; not the real class.
package net.minecraft.world.level.pathfinder;

public enum PathComputationType {
    LAND, WATER, AIR;
}
