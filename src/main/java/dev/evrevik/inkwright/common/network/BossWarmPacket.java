package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.render.serpent.SerpentVfx;
import dev.evrevik.inkwright.client.render.stormherd.StormherdVfx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A small server-to-client nudge: tells the client to prewarm the visual
 * effects of one boss kind ({@link #STORM} or {@link #MAGMA}) before they are
 * first needed. Any other kind is ignored.
 */
public class BossWarmPacket {

    public static final int STORM = 0;
    public static final int MAGMA = 1;

    private final int kind;

    public BossWarmPacket(int kind) {
        this.kind = kind;
    }

    public BossWarmPacket(FriendlyByteBuf buf) {
        // readByte sign-extends, so only kinds in -128..127 arrive unchanged. STORM and MAGMA fit.
        this.kind = buf.readByte();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(kind);
    }

    public void handle(Supplier<NetworkEvent.Context> supplier) {
        NetworkEvent.Context ctx = supplier.get();
        // The nested suppliers keep the client effect classes out of a dedicated server. Off the
        // client the queued work does nothing.
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            if (kind == STORM) StormherdVfx.prewarm();
            else if (kind == MAGMA) SerpentVfx.prewarm();
        }));
        ctx.setPacketHandled(true);
    }
}
