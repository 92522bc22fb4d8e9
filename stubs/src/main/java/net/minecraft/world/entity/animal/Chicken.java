// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Chicken: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

public class Chicken extends Animal {
    public Chicken(net.minecraft.world.entity.EntityType<? extends Chicken> type, net.minecraft.world.level.Level level) { super(type, level); }
}
