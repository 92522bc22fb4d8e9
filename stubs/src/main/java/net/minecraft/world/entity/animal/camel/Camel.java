// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.camel.Camel: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal.camel;

public class Camel extends net.minecraft.world.entity.animal.horse.AbstractHorse {
    public Camel(net.minecraft.world.entity.EntityType<? extends Camel> type, net.minecraft.world.level.Level level) { super(type, level); }
}
