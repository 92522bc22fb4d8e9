/*
 * Carries a visitor's riddle gate state to their client as a record. Both constructors pass
 * through the compact constructor, so the feedback filter applies both to packets built for
 * sending and to those read back. On the client, handle stores the state in TruthPresentation,
 * then opens the gate screen when openRiddle is set and shows any feedback that was kept.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.truth.TruthPresentation;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Sends a visitor's riddle gate state to their client; feedback other than "wrong" is dropped. */
public record TruthGateStatePacket(UUID visit, BlockPos origin, String riddleKey, boolean solved,
                                   long revealStarted, long serverTime, boolean openRiddle,
                                   String feedback) {

    /**
     * Reads in encode's order, and the 64 and 32 character caps must match the ones encode uses.
     */
    public TruthGateStatePacket(FriendlyByteBuf buffer) {
        this(buffer.m_130259_(), buffer.m_130135_(), buffer.m_130136_(64), buffer.readBoolean(),
                buffer.readLong(), buffer.readLong(), buffer.readBoolean(), buffer.m_130136_(32));
    }

    public TruthGateStatePacket {
        // Equals is called on the literal, so a null feedback also becomes empty, as does any
        // other text such as "right".
        feedback = "wrong".equals(feedback) ? feedback : "";
    }

    public void encode(FriendlyByteBuf buffer) {
        buffer.m_130077_(visit);
        buffer.m_130064_(origin);
        buffer.m_130072_(riddleKey, 64);
        buffer.writeBoolean(solved);
        buffer.writeLong(revealStarted);
        buffer.writeLong(serverTime);
        buffer.writeBoolean(openRiddle);
        buffer.m_130072_(feedback, 32);
    }

    public void handle(Supplier<NetworkEvent.Context> context) {
        NetworkEvent.Context ctx = context.get();
        ctx.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            TruthPresentation.acceptGateState(visit, origin, riddleKey, solved, revealStarted, serverTime);
            if (openRiddle) TruthPresentation.openGateScreen();
            if (!feedback.isEmpty()) TruthPresentation.showGateFeedback(feedback);
        }));
        ctx.setPacketHandled(true);
    }
}
