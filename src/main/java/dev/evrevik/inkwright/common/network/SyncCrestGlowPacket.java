/*
 * Sends one player's crest glow state to clients: the player's UUID, a count, an active index, an
 * ARGB colour, and a lit duration. On reading, the count, index, and duration are clamped to fixed
 * bounds, while the UUID and colour are taken as sent. handle queues ClientCrestGlow.accept on the
 * main thread, on the physical client only.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientCrestGlow;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.util.Mth;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * A player's crest glow state: count, active index, colour and how long it stays lit.
 */
public class SyncCrestGlowPacket {

    /** The largest count accepted from the wire. */
    private static final int MAX_COUNT = 64;

    /** The longest lit duration, in ticks, accepted from the wire. */
    private static final int MAX_LIT_TICKS = 1200;

    private final UUID player;
    private final int count;
    private final int activeIndex;
    private final int colorARGB;
    private final int litTicks;

    public SyncCrestGlowPacket(UUID player, int count, int activeIndex, int colorARGB, int litTicks) {
        this.player = player;
        this.count = count;
        this.activeIndex = activeIndex;
        this.colorARGB = colorARGB;
        this.litTicks = litTicks;
    }

    public SyncCrestGlowPacket(FriendlyByteBuf buf) {
        this.player = buf.m_130259_();
        // For example, a count of 100 arrives as MAX_COUNT, 64.
        this.count = Mth.m_14045_(buf.m_130242_(), 0, MAX_COUNT);
        // The lower bound here is -1, not 0, so -1 survives reading while larger values stop at
        // 63. The index is not checked against count.
        this.activeIndex = Mth.m_14045_(buf.m_130242_(), -1, MAX_COUNT - 1);
        // The colour is a full 32-bit int with alpha in the top byte, passed through with no
        // check.
        this.colorARGB = buf.readInt();
        // For example, a duration of 5000 ticks arrives as 1200.
        this.litTicks = Mth.m_14045_(buf.m_130242_(), 0, MAX_LIT_TICKS);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(player);
        buf.m_130130_(count);
        buf.m_130130_(activeIndex);
        buf.writeInt(colorARGB);
        buf.m_130130_(litTicks);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ClientCrestGlow.accept(player, count, activeIndex, colorARGB, litTicks)));
        context.setPacketHandled(true);
    }
}
