// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Monster: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.monster;

public abstract class Monster extends net.minecraft.world.entity.PathfinderMob implements Enemy {
    protected Monster(net.minecraft.world.entity.EntityType<? extends Monster> type, net.minecraft.world.level.Level level) { super(type, level); }
}
