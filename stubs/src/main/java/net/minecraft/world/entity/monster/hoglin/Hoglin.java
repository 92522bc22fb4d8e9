// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.monster.hoglin.Hoglin: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.monster.hoglin;

public class Hoglin extends net.minecraft.world.entity.animal.Animal implements net.minecraft.world.entity.monster.Enemy {
    public Hoglin(net.minecraft.world.entity.EntityType<? extends Hoglin> type, net.minecraft.world.level.Level level) { super(type, level); }
}
