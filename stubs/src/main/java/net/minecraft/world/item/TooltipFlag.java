// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TooltipFlag: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public interface TooltipFlag {
}
