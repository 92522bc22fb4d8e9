package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.common.toll.TruthGate;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.network.NetworkEvent;

/**
 * From player to server: an answer to the gate's riddle, tied to the visit it was asked in.
 * {@link TruthGate#answer} judges it and refuses one from any other visit.
 */
public class TruthGateAnswerPacket {

    /** The longest answer TruthGate.answer takes. A longer string fails decoding. */
    private static final int MAX_ANSWER = 128;

    private final UUID visit;
    private final String answer;

    public TruthGateAnswerPacket(UUID visit, String answer) {
        this.visit = visit;
        this.answer = answer;
    }

    public TruthGateAnswerPacket(FriendlyByteBuf buf) {
        this.visit = buf.m_130259_();
        this.answer = buf.m_130136_(MAX_ANSWER);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130077_(visit);
        buf.m_130072_(answer, MAX_ANSWER);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> {
            ServerPlayer player = context.getSender();
            if (player == null) return;
            TruthGate.answer(player, visit, answer);
        });
        context.setPacketHandled(true);
    }
}
