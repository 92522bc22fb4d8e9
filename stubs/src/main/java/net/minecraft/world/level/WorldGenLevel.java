// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.WorldGenLevel: only what Inkwright uses; not the real class.
package net.minecraft.world.level;

public interface WorldGenLevel extends ServerLevelAccessor {
}
