// Stand-in for Minecraft 1.20.1's net.minecraft.world.Container: only what Inkwright uses; not the real class.
package net.minecraft.world;

import net.minecraft.world.item.ItemStack;

public interface Container extends Clearable {
    int m_6643_();

    ItemStack m_8020_(int slot);

    ItemStack m_7407_(int slot, int amount);

    void m_6836_(int slot, ItemStack stack);

    default int m_6893_() {
        return 64;
    }

    void m_6596_();

    /** canPlaceItem(slot, stack): every slot takes every item unless the container says otherwise */
    default boolean m_7013_(int slot, ItemStack stack) {
        return true;
    }
}
