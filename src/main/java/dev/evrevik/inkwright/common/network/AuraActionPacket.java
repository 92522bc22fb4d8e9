/*
 * Runs AuraGesture.act for the player who sent it, with no payload. The buffer constructor reads
 * nothing and encode writes nothing, so the packet's type is the whole message. handle queues the
 * work, ignores packets without a sender, and turns any exception into an error log and the
 * faulted message.
 */
package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.aura.AuraGesture;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class AuraActionPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    public AuraActionPacket() {

    }

    public AuraActionPacket(FriendlyByteBuf buffer) {

    }

    public void encode(FriendlyByteBuf buffer) {

    }

    public void handle(Supplier<NetworkEvent.Context> supp) {
        NetworkEvent.Context ctx = supp.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // getSender gives no player when the packet did not come from one, so there is nobody
            // to act for.
            if (player == null) {
                return;
            }
            // Catching here keeps a failing gesture from escaping the queued task, and the player
            // still hears that it faulted.
            try {
                AuraGesture.act(player);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: the Aura key from {} threw.", player.m_36316_().getName(), failure);
                player.m_5661_(Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        ctx.setPacketHandled(true);
    }

}
