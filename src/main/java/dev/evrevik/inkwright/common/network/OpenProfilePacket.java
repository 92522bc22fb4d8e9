package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.screen.ProfileScreen;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Opens the codex plate on the client, on the figure of the spell with this id. */
public class OpenProfilePacket {

    @Nullable
    private final ResourceLocation spellId;

    public OpenProfilePacket(@Nullable ResourceLocation spellId) {
        this.spellId = spellId;
    }

    public OpenProfilePacket(FriendlyByteBuf buf) {
        // An id that does not parse arrives as null, and the plate then opens with no named spell.
        this.spellId = ResourceLocation.m_135820_(buf.m_130136_(128));
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130072_(spellId == null ? "" : spellId.toString(), 128);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        // The inner supplier runs only on the client, so the screen class is not touched on a
        // dedicated server.
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> ProfileScreen.open(spellId)));
        context.setPacketHandled(true);
    }
}
