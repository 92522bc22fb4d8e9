/*
 * Tells the client to open the carving screen with two ints, the rune slot count and the best
 * case. The buffer constructor reads them in the same order encode writes them, and neither value
 * is range-checked on arrival. handle queues CarvingScreen.open on the main thread through
 * DistExecutor, so it runs only on the physical client.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.screen.CarvingScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/**
 * Open the carving screen with the number of rune slots and the best case.
 */
public class OpenCarvingPacket {

    private final int runeSlots;
    private final int bestCase;

    public OpenCarvingPacket(int runeSlots, int bestCase) {
        this.runeSlots = runeSlots;
        this.bestCase = bestCase;
    }

    public OpenCarvingPacket(FriendlyByteBuf buf) {
        this.runeSlots = buf.m_130242_();
        this.bestCase = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(runeSlots);
        buf.m_130130_(bestCase);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> CarvingScreen.open(runeSlots, bestCase)));
        context.setPacketHandled(true);
    }
}
