// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Ocelot: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

public class Ocelot extends Animal {
    public Ocelot(net.minecraft.world.entity.EntityType<? extends Ocelot> type, net.minecraft.world.level.Level level) { super(type, level); }
}
