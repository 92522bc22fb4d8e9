package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.screen.InscribeScreen;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

import org.jetbrains.annotations.Nullable;

/**
 * Open the inscribing screen with the number of rune slots and an optional guide.
 */
public class OpenInscribePacket {

    /** The number of rune slots. */
    private final int runeSlots;

    /** The guide, if any; sent as an empty string when absent. */
    @Nullable
    private final ResourceLocation guide;

    public OpenInscribePacket(int runeSlots) {
        this(runeSlots, null);
    }

    public OpenInscribePacket(int runeSlots, @Nullable ResourceLocation guide) {
        this.runeSlots = runeSlots;
        this.guide = guide;
    }

    public OpenInscribePacket(FriendlyByteBuf buf) {
        this.runeSlots = buf.m_130242_();
        // The 256-character limit must match encode. An empty string means no guide.
        String raw = buf.m_130136_(256);
        this.guide = raw.isEmpty() ? null : ResourceLocation.m_135820_(raw);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(runeSlots);
        // The 256 here must match the limit in the reading constructor.
        buf.m_130072_(guide == null ? "" : guide.toString(), 256);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The guide may be null when it reaches the screen.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> InscribeScreen.open(runeSlots, guide)));
        context.setPacketHandled(true);
    }
}
