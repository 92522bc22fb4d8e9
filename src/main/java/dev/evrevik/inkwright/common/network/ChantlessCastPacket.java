/*
 * Runs Chantless.cast for the player who sent it. It has no fields: the buffer constructor reads
 * nothing and encode writes nothing. handle queues the cast, skips packets without a sender, and
 * turns any exception into an error log and the faulted message.
 */
package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.spell.Chantless;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

public class ChantlessCastPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    public ChantlessCastPacket() {

    }

    public ChantlessCastPacket(FriendlyByteBuf buffer) {

    }

    public void encode(FriendlyByteBuf buffer) {

    }

    public void handle(Supplier<NetworkEvent.Context> supp) {
        NetworkEvent.Context ctx = supp.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // Without a sending player there is no caster, so nothing runs.
            if (player == null) {
                return;
            }
            // The cast runs inside a try so a throwing spell is logged and reported to the player.
            try {
                Chantless.cast(player);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: a chantless cast by {} threw.", player.m_36316_().getName(), failure);
                player.m_5661_(Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        ctx.setPacketHandled(true);
    }

}
