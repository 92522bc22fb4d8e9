// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.goat.Goat: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal.goat;

public class Goat extends net.minecraft.world.entity.animal.Animal {
    public Goat(net.minecraft.world.entity.EntityType<? extends Goat> type, net.minecraft.world.level.Level level) { super(type, level); }
}
