/*
 * Sends the caster's Strain value and its rung to the client, where handle queues them for
 * ClientStrain on the main thread, only on the client dist.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientStrain;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** The caster's Strain value plus its rung. */
public class SyncStrainPacket {

    private final float value;
    private final int rung;

    public SyncStrainPacket(float value, int rung) {
        this.value = value;
        this.rung = rung;
    }

    /**
     * Field order must match encode: the float value first, then the rung; neither is
     * range-checked on read.
     */
    public SyncStrainPacket(FriendlyByteBuf buffer) {
        this.value = buffer.readFloat();
        this.rung = buffer.m_130242_();
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.writeFloat(value);
        buffer.m_130130_(rung);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientStrain.accept(value, rung)));
        // Marked handled at once, while the queued work runs later.
        ctx.setPacketHandled(true);
    }
}
