// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.TieredItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.defaultDurability(tier.uses()));
        this.tier = tier;
    }

    public Tier tier() {
        return tier;
    }
}
