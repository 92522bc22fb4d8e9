package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.common.toll.TruthBargain;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * The wright's choice of price for the toll, sent to the server as the
 * {@link TruthBargain.Price} ordinal and settled through {@link TruthBargain#pay}.
 * A packet without a sender or with an out-of-range ordinal is ignored.
 */
public class TruthChoicePacket {

    /**
     * The ordinal is the wire format, so client and server must share the same Price order.
     */
    private static final TruthBargain.Price[] PRICES = TruthBargain.Price.values();

    private final int chosen;

    public TruthChoicePacket(TruthBargain.Price price) {
        this.chosen = price.ordinal();
    }

    public TruthChoicePacket(FriendlyByteBuf buffer) {
        // The byte is signed, so an ordinal above 127 reads back negative and is then rejected by
        // the range check.
        this.chosen = buffer.readByte();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeByte(chosen);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> {
            ServerPlayer wright = ctx.getSender();
            // There is no sender when the packet did not arrive from a player connection. Both
            // cases are dropped without a reply.
            if (wright == null || chosen < 0 || chosen >= PRICES.length) return;

            TruthBargain.pay(wright, PRICES[chosen]);
        });
        ctx.setPacketHandled(true);
    }
}
