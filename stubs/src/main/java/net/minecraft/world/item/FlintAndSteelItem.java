// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.FlintAndSteelItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public class FlintAndSteelItem extends Item {
    public FlintAndSteelItem(Item.Properties properties) {
        super(properties);
    }
}
