// Stand-in for Minecraft 1.20.1's net.minecraft.world.Difficulty: only what Inkwright uses; not the real class.
package net.minecraft.world;

public enum Difficulty {
    PEACEFUL, EASY, NORMAL, HARD;
}
