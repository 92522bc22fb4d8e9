// Stand-in for Forge 47's net.minecraftforge.network.IContainerFactory: only what Inkwright uses; not the real class.
package net.minecraftforge.network;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

/** Makes a (client-side) menu from its id, the player's inventory and the extra data the server wrote. */
public interface IContainerFactory<T extends AbstractContainerMenu> extends MenuType.MenuSupplier<T> {
    T create(int windowId, Inventory inv, FriendlyByteBuf data);

    @Override
    default T create(int windowId, Inventory inv) {
        return create(windowId, inv, new FriendlyByteBuf(Unpooled.buffer()));
    }
}
