// Stand-in for Forge 47's net.minecraftforge.network.NetworkHooks: only what Inkwright uses; not the real class.
package net.minecraftforge.network;

import java.util.function.Consumer;

import io.netty.buffer.Unpooled;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundAddEntityPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.inventory.AbstractContainerMenu;

public class NetworkHooks {
    /** Host-internal: opens the client's screen for a menu the server just opened (set by the client side). */
    public interface ScreenOpener {
        void open(ServerPlayer player, AbstractContainerMenu serverMenu, Component title, FriendlyByteBuf extraData);
    }

    private static ScreenOpener screenOpener = (player, menu, title, data) -> {};
    private static int nextWindowId;

    public static void setScreenOpener(ScreenOpener opener) {
        screenOpener = opener;
    }

    public static Packet<ClientGamePacketListener> getEntitySpawningPacket(Entity entity) {
        return new ClientboundAddEntityPacket(entity);
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier) {
        openScreen(player, containerSupplier, buf -> {});
    }

    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, BlockPos pos) {
        openScreen(player, containerSupplier, buf -> buf.m_130064_(pos));
    }

    /** Opens the menu on the server side (the player's container menu) and asks the client side to show it. */
    public static void openScreen(ServerPlayer player, MenuProvider containerSupplier, Consumer<FriendlyByteBuf> extraDataWriter) {
        if (player.m_9236_().f_46443_) return;
        nextWindowId = nextWindowId % 100 + 1;
        AbstractContainerMenu menu = containerSupplier.m_7208_(nextWindowId, player.m_150109_(), player);
        if (menu == null) return;
        FriendlyByteBuf extraData = new FriendlyByteBuf(Unpooled.buffer());
        extraDataWriter.accept(extraData);
        player.f_36096_ = menu;
        screenOpener.open(player, menu, containerSupplier.m_5446_(), extraData);
    }
}
