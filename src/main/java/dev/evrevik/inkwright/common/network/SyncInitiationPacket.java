/*
 * Sends the initiation flag and the school to the client. handle queues both on the main thread,
 * on the physical client only, as two separate ClientInitiation calls.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientInitiation;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The initiation state and school, for the client. */
public class SyncInitiationPacket {

    private final boolean initiated;

    /** The school, sent as a byte. */
    private final int school;

    public SyncInitiationPacket(boolean initiated, int school) {
        this.initiated = initiated;
        this.school = school;
    }

    public SyncInitiationPacket(FriendlyByteBuf buf) {
        this.initiated = buf.readBoolean();
        // readByte is signed, so only school values from -128 to 127 survive the trip. For
        // example, 200 would arrive as -56.
        this.school = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeBoolean(initiated);
        buf.writeByte(school);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The initiation flag is delivered before the school, within the same queued task.
            ClientInitiation.accept(initiated);
            ClientInitiation.acceptSchool(school);
        }));
        context.setPacketHandled(true);
    }
}
