/*
 * Carries an open flag and a stroke list from client to server, serialized through StrokeWire. On
 * arrival the work is queued, packets without a sender are ignored, and opening updates must pass
 * a per-sender DRAFT throttle before reaching InkwrightNetwork.showDraft.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * Client -> server: the figure the player is currently drawing, handed on to
 * {@link InkwrightNetwork#showDraft}. Opening updates are throttled per sender.
 */
public class DraftStrokesPacket {

    /**
     * Interval handed to Throttle.tooSoon for the DRAFT kind; only updates with open set are
     * checked against it.
     */
    public static final int MIN_TICKS = 2;

    private final boolean open;
    private final List<Stroke> figure;

    public DraftStrokesPacket(boolean open, List<Stroke> figure) {
        this.open = open;
        this.figure = figure;
    }

    public DraftStrokesPacket(FriendlyByteBuf buf) {
        this.open = buf.readBoolean();
        this.figure = StrokeWire.read(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(open);
        StrokeWire.write(buf, figure);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();

        context.enqueueWork(() -> {
            ServerPlayer sender = context.getSender();

            if (sender == null) {
                return;
            }

            // Closing updates skip the throttle, so a close sent right after an open still reaches
            // showDraft.
            if (open && Throttle.tooSoon(sender, Throttle.Kind.DRAFT, MIN_TICKS)) {
                return;
            }

            InkwrightNetwork.showDraft(sender, open, figure);
        });

        // Marked handled at once; the queued work runs later.
        context.setPacketHandled(true);
    }
}
