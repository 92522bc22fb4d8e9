package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.screen.TruthScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Opens the Truth's price screen on the client. It carries nothing. */
public class OpenTruthPacket {

    public OpenTruthPacket() {
    }

    public OpenTruthPacket(FriendlyByteBuf buf) {
    }

    public void encode(FriendlyByteBuf buf) {
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> TruthScreen.open()));
        context.setPacketHandled(true);
    }
}
