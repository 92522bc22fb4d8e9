/*
 * Sends one chunk's weft fraction to the client. The chunk position is packed into a single long
 * for the wire, and the client is handed that long rather than a ChunkPos. handle queues
 * ClientChunkWeft.accept on the main thread, on the physical client only.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientChunkWeft;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.world.level.ChunkPos;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** A chunk's weft fraction, for the client. */
public class SyncChunkWeftPacket {

    private final long chunk;
    private final float fraction;

    public SyncChunkWeftPacket(ChunkPos chunk, float fraction) {
        // The public constructor packs the ChunkPos with m_45588_ and keeps only the long, so the
        // receiving side must unpack it the same way.
        this(chunk.m_45588_(), fraction);
    }

    private SyncChunkWeftPacket(long chunk, float fraction) {
        this.chunk = chunk;
        this.fraction = fraction;
    }

    public SyncChunkWeftPacket(FriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the long is read before the float, matching
        // the order in encode. The fraction is not clamped.
        this(buf.readLong(), buf.readFloat());
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeLong(chunk);
        buf.writeFloat(fraction);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientChunkWeft.accept(chunk, fraction)));
        context.setPacketHandled(true);
    }
}
