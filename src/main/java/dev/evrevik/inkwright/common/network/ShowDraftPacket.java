/*
 * Sends a drawer's drafted figure to the client, identified by drawerId, with an open flag. The
 * figure travels through StrokeWire, so the client sees it already capped and cleaned. handle
 * queues ClientDrafts.accept on the main thread, on the physical client only.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientDrafts;
import dev.evrevik.inkwright.common.glyph.Stroke;

import java.util.List;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A drawer's drafted figure, for the client to show.
 */
public class ShowDraftPacket {

    private final int drawerId;
    /** Whether the draft is open. */
    private final boolean open;
    private final List<Stroke> figure;

    public ShowDraftPacket(int drawerId, boolean open, List<Stroke> figure) {
        this.drawerId = drawerId;
        this.open = open;
        this.figure = figure;
    }

    public ShowDraftPacket(FriendlyByteBuf buf) {
        this.drawerId = buf.m_130242_();
        this.open = buf.readBoolean();
        // StrokeWire.read drops strokes with fewer than two points. A figure written with such
        // strokes therefore arrives with fewer strokes than were sent.
        this.figure = StrokeWire.read(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(drawerId);
        buf.writeBoolean(open);
        StrokeWire.write(buf, figure);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientDrafts.accept(drawerId, figure, open)));
        context.setPacketHandled(true);
    }
}
