// Stand-in for Minecraft 1.20.1's net.minecraft.world.entity.animal.Fox: only what Inkwright uses; not the real class.
package net.minecraft.world.entity.animal;

public class Fox extends Animal {
    public Fox(net.minecraft.world.entity.EntityType<? extends Fox> type, net.minecraft.world.level.Level level) { super(type, level); }
}
