/*
 * Carries one line drawn to close a leaf, from player to server. The wire holds a source ordinal,
 * an entity id, the leaf UUID, then a stroke group in CastStrokesPacket's format holding zero or
 * one stroke. handle queues Binders.close on the server level and catches any exception, logging
 * it and reporting the faulted message key.
 */
package dev.evrevik.inkwright.common.network;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.binder.Binders;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

import org.slf4j.Logger;

/**
 * From player to server: one line drawn to close a leaf, with the source and
 * entity it was aimed at. The server decides the outcome alone
 * ({@link Binders#close}); a packet without a line does nothing.
 */
public class CloseLeafPacket {

    private static final Logger LOGGER = LogUtils.getLogger();

    private final Binders.Source source;
    private final int entityId;
    private final UUID leaf;
    private final Stroke line;

    public CloseLeafPacket(Binders.Source source, int entityId, UUID leaf, Stroke line) {
        this.source = source;
        this.entityId = entityId;
        this.leaf = leaf;
        this.line = line;
    }

    public CloseLeafPacket(FriendlyByteBuf buf) {
        Binders.Source[] values = Binders.Source.values();
        // floorMod turns any varint into a valid Source index, so a bad ordinal cannot throw.
        this.source = values[Math.floorMod(buf.m_130242_(), values.length)];
        this.entityId = buf.m_130242_();
        this.leaf = buf.m_130259_();

        // One stroke, in the same wire format the cast packet uses.
        List<Stroke> read = CastStrokesPacket.readStrokes(buf);
        // Only the first stroke is used. line is null when no stroke of two or more points
        // arrived, for example a single-point line, which readStrokes drops.
        this.line = read.isEmpty() ? null : read.get(0);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(this.source.ordinal());
        buf.m_130130_(this.entityId);
        buf.m_130077_(this.leaf);
        // A null line is sent as an empty group, which decodes back to a null line. A longer line
        // is trimmed to MAX_POINTS points.
        CastStrokesPacket.writeStrokes(buf, this.line == null ? List.of() : List.of(this.line));
    }

    public void handle(Supplier<NetworkEvent.Context> supp) {
        NetworkEvent.Context ctx = supp.get();
        ctx.enqueueWork(() -> {
            ServerPlayer player = ctx.getSender();
            // A packet without a line stops here before Binders.close is called.
            if (player == null || this.line == null) return;
            // Binders.close needs a ServerLevel; any other level ends the task.
            if (!(player.m_9236_() instanceof ServerLevel level)) return;
            try {
                Binders.close(level, player, this.source, this.entityId, this.leaf, this.line);
            } catch (Exception failure) {
                LOGGER.error("Inkwright: closing a leaf by {} threw.", player.m_36316_().getName(), failure);
                player.m_5661_(Component.m_237115_("message.inkwright.figure.faulted"), false);
            }
        });
        ctx.setPacketHandled(true);
    }
}
