package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientWeft;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The player's weft and its maximum, for the client's bar and every client reading of weft. */
public class SyncWeftPacket {

    private final float current;
    private final float max;

    public SyncWeftPacket(float current, float max) {
        this.current = current;
        this.max = max;
    }

    public SyncWeftPacket(FriendlyByteBuf buf) {
        // Read in the order encode writes. A non-positive maximum is left to ClientWeft to mend.
        this.current = buf.readFloat();
        this.max = buf.readFloat();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeFloat(current);
        buf.writeFloat(max);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientWeft.accept(current, max)));
        context.setPacketHandled(true);
    }
}
