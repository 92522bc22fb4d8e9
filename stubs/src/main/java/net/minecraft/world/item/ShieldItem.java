// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.ShieldItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public class ShieldItem extends Item {
    public ShieldItem(Item.Properties properties) {
        super(properties);
    }
}
