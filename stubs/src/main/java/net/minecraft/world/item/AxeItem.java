// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.AxeItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public class AxeItem extends DiggerItem {
    public static net.minecraft.world.level.block.state.BlockState getAxeStrippingState(net.minecraft.world.level.block.state.BlockState original) {
        return null;
    }

    public AxeItem(Tier tier, float damage, float speed, Item.Properties properties) {
        super(damage, speed, tier, null, properties);
    }
}
