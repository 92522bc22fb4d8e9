/*
 * Runs AuraGesture.throwSpear for the player who sent it, with no payload. Decoding reads nothing
 * and encode writes nothing, so only the packet's type travels. handle queues the work, drops
 * sender-less packets, and logs any exception before sending the faulted message key.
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

public class AuraThrowPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    public AuraThrowPacket() {

    }

    public AuraThrowPacket(FriendlyByteBuf buffer) {

    }

    public void encode(FriendlyByteBuf buffer) {

    }

    public void handle(Supplier<NetworkEvent.Context> supp) {
        NetworkEvent.Context ctx = supp.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A missing sender means no player to throw for, so the task stops here.
            if (player == null) {
                return;
            }
            // Any exception from the throw is logged with the player's name and reported with the
            // faulted key, so it does not escape the queued task.
            try {
                AuraGesture.throwSpear(player);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: the aura throw from {} threw.", player.m_36316_().getName(), failure);
                player.m_5661_(Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        ctx.setPacketHandled(true);
    }

}
