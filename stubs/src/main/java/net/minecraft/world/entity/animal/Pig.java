// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Pig: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

public class Pig extends Animal {
    public Pig(net.minecraft.world.entity.EntityType<? extends Pig> type, net.minecraft.world.level.Level level) { super(type, level); }
}
