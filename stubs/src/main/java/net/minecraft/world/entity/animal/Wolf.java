// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Wolf: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

public class Wolf extends net.minecraft.world.entity.TamableAnimal {
    public Wolf(net.minecraft.world.entity.EntityType<? extends Wolf> type, net.minecraft.world.level.Level level) { super(type, level); }
}
