// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.sniffer.Sniffer: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal.sniffer;

public class Sniffer extends net.minecraft.world.entity.animal.Animal {
    public Sniffer(net.minecraft.world.entity.EntityType<? extends Sniffer> type, net.minecraft.world.level.Level level) { super(type, level); }
}
