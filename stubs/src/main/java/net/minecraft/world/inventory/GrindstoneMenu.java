// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.GrindstoneMenu: only what Inkwright uses; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public class GrindstoneMenu extends AbstractContainerMenu {
    private final SimpleContainer repairSlots = new SimpleContainer(2);
    private final SimpleContainer resultSlots = new SimpleContainer(1);

    public GrindstoneMenu(int containerId, Inventory inventory) {
        super(null, containerId);
        m_38897_(new Slot(repairSlots, 0, 49, 19));
        m_38897_(new Slot(repairSlots, 1, 49, 40));
        m_38897_(new Slot(resultSlots, 2, 129, 34));
    }

    @Override
    public boolean m_6875_(Player player) {
        // Always true here; Minecraft requires the grindstone still in place and the player within
        // reach.
        return true;
    }

    @Override
    public ItemStack m_7648_(Player player, int index) {
        return ItemStack.f_41583_;
    }
}
