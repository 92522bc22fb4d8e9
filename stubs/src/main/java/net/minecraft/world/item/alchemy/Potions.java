// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.alchemy.Potions: only what Inkwright uses; not the real class.
package net.minecraft.world.item.alchemy;

public class Potions {
    public static final Potion f_43599_ = new Potion("f_43599_");
}
