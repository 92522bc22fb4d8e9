// Stand-in for Minecraft 1.20.1's net.minecraft.client.gui.screens.inventory.MenuAccess: only what Inkwright uses; not the real class.
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
