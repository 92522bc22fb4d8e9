/*
 * Tells the server to cast or to cycle the Crest held by the sending player. The action is a
 * single varint ordinal. handle queues the work, switches to CrestCasting.cast or
 * CrestCasting.cycle, and logs any exception with the action before sending the faulted message
 * key.
 */
package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.crest.CrestCasting;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * From client to server: what to do with the held Crest.
 *
 * <p>{@code CAST} casts it; {@code CYCLE} cycles it. An unknown action on the
 * wire is read as {@code CYCLE}.
 */
public class CrestActionPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    public enum Action {
        CAST,
        CYCLE
    }

    private final Action action;

    public CrestActionPacket(Action action) {
        this.action = action;
    }

    public CrestActionPacket(FriendlyByteBuf buf) {
        int i = buf.m_130242_();
        // Only indices 0 and 1 map to an action, so 2, -1 or any other value becomes CYCLE instead
        // of throwing.
        this.action = (i >= 0 && i < Action.values().length) ? Action.values()[i] : Action.CYCLE;
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.action.ordinal());
    }

    public void handle(Supplier<NetworkEvent.Context> supp) {
        NetworkEvent.Context ctx = supp.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // No sending player means no held Crest to act on.
            if (player == null) return;
            try {
                // The action is named in the log when either call throws, so a failure can be
                // matched to cast or cycle.
                switch (this.action) {
                    case CAST -> CrestCasting.cast(player);
                    case CYCLE -> CrestCasting.cycle(player);
                }
            } catch (Exception failure) {
                LOGGER.error("Inkwright: crest action {} by {} threw.", this.action, player.m_36316_().getName(), failure);
                player.m_5661_(Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
