package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.common.cutscene.Cutscenes;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * From player to server: the cutscene numbered {@code seq} is over on this screen, skipped or run
 * out. {@link Cutscenes#skip} ends it only if it is still the one in effect.
 */
public class CutsceneSkipPacket {

    private final int seq;

    public CutsceneSkipPacket(int seq) {
        this.seq = seq;
    }

    public CutsceneSkipPacket(FriendlyByteBuf buf) {
        this.seq = buf.m_130242_();
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(seq);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            // A packet that did not come from a player connection has no scene to end.
            if (player == null) return;
            Cutscenes.skip(player, seq);
        });
        context.setPacketHandled(true);
    }
}
