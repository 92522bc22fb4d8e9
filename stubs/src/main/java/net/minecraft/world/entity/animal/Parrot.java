// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Parrot: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

public class Parrot extends net.minecraft.world.entity.TamableAnimal {
    public Parrot(net.minecraft.world.entity.EntityType<? extends Parrot> type, net.minecraft.world.level.Level level) { super(type, level); }
}
