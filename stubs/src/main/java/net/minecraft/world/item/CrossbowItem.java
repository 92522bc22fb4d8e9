// Stand-in for Minecraft 1.20.1's net.minecraft.world.item.CrossbowItem: only what Inkwright uses; not the real class.
package net.minecraft.world.item;

public class CrossbowItem extends Item {
    public static boolean m_40932_(ItemStack stack) {
        net.minecraft.nbt.CompoundTag tag = stack.m_41783_();
        return tag != null && tag.m_128471_("Charged");
    }

    public CrossbowItem(Item.Properties properties) {
        super(properties);
    }
}
