// Stand-in for Minecraft 1.20.1's net.minecraft.world.inventory.InventoryMenu: only what Inkwright uses; not the real class.
package net.minecraft.world.inventory;

import net.minecraft.resources.ResourceLocation;

public class InventoryMenu extends AbstractContainerMenu {
    public static final ResourceLocation f_39692_ = new ResourceLocation("textures/atlas/blocks.png");

    private InventoryMenu() {
        super(null, 0);
    }

    @Override
    public boolean m_6875_(net.minecraft.world.entity.player.Player player) {
        return true;
    }

    @Override
    public net.minecraft.world.item.ItemStack m_7648_(net.minecraft.world.entity.player.Player player, int index) {
        // Always empty here; Minecraft moves the clicked stack between inventory sections.
        return net.minecraft.world.item.ItemStack.f_41583_;
    }
}
