// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Enemy: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.monster;

public interface Enemy {
}
