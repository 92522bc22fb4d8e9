/*
 * Sends the hoard's fired and earned counts to its bearer, as two ints read in the order they are
 * written. handle queues Hoard.accept on the main thread.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.common.item.arms.Hoard;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.network.NetworkEvent;

/** The hoard's fired and earned counts, to its bearer. */
public class SyncHoardPacket {

    private final int fired;
    private final int earned;

    public SyncHoardPacket(int fired, int earned) {
        this.fired = fired;
        this.earned = earned;
    }

    public SyncHoardPacket(FriendlyByteBuf buf) {
        this.fired = buf.m_130242_();
        this.earned = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(fired);
        buf.m_130130_(earned);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // Unlike the other handlers, this one does not go through DistExecutor, so Hoard.accept
        // runs on whichever side receives the packet.
        context.enqueueWork(() -> Hoard.accept(fired, earned));
        context.setPacketHandled(true);
    }
}
