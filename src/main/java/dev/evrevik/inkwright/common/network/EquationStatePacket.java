package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.philosopher.EquationPlanner;
import dev.evrevik.inkwright.client.philosopher.EquationView;
import dev.evrevik.inkwright.common.philosopher.EquationState;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** One frame of a Last Equation drawing, for the client's scene and its planner. */
public class EquationStatePacket {

    private final EquationState state;

    public EquationStatePacket(EquationState state) {
        this.state = state;
    }

    public EquationStatePacket(FriendlyByteBuf buf) {
        // EquationState reads itself in the order it writes itself, with its own caps.
        this.state = EquationState.read(buf);
    }

    public void encode(FriendlyByteBuf buf) {
        state.write(buf);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> {
            // The scene and the planner each keep their own record of the drawing.
            EquationView.accept(state);
            EquationPlanner.accept(state);
        }));
        context.setPacketHandled(true);
    }
}
