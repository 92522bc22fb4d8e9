// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.BowItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public class BowItem extends Item {
    public static float m_40661_(int charge) {
        float f = charge / 20.0F;
        f = (f * f + f * 2.0F) / 3.0F;
        return Math.min(f, 1.0F);
    }

    public BowItem(Item.Properties properties) {
        super(properties);
    }
}
