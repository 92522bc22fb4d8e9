// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Cow: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

public class Cow extends Animal {
    public Cow(net.minecraft.world.entity.EntityType<? extends Cow> type, net.minecraft.world.level.Level level) { super(type, level); }
}
