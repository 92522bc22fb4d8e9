// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.DiggerItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public class DiggerItem extends TieredItem {
    public DiggerItem(float damage, float speed, Tier tier, net.minecraft.tags.TagKey<net.minecraft.world.level.block.Block> blocks, Item.Properties properties) {
        super(tier, properties);
    }
}
