// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.PotionUtils: only what Inkwright uses; not the real class.
package net.minecraft.world.item.alchemy;

import net.minecraft.world.item.ItemStack;

public class PotionUtils {
    public static ItemStack m_43549_(ItemStack stack, Potion potion) {
        stack.m_41784_().m_128359_("Potion", potion.id());
        return stack;
    }
}
