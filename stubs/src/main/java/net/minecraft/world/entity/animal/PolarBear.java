// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.PolarBear: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

public class PolarBear extends Animal {
    public PolarBear(net.minecraft.world.entity.EntityType<? extends PolarBear> type, net.minecraft.world.level.Level level) { super(type, level); }
}
