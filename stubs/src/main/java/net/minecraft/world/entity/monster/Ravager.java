// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.Ravager: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.monster;

public class Ravager extends net.minecraft.world.entity.raid.Raider {
    public Ravager(net.minecraft.world.entity.EntityType<? extends Ravager> type, net.minecraft.world.level.Level level) { super(type, level); }
}
