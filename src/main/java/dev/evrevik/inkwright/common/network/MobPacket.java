package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.mob.MobClient;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Tells every client what to do with its creature library; handled by {@link MobClient#handle}. */
public class MobPacket {

    public enum Action {
        /** Read the creature definitions again and drop the models built from the old ones. */
        RELOAD
    }

    private final Action action;

    public MobPacket(Action action) {
        this.action = action;
    }

    public MobPacket(FriendlyByteBuf buf) {
        Action[] values = Action.values();
        // floorMod keeps any wire value inside Action, so a stray number cannot throw here.
        this.action = values[Math.floorMod(buf.m_130242_(), values.length)];
    }

    public void encode(FriendlyByteBuf buf) {
        buf.m_130130_(action.ordinal());
    }

    public Action action() {
        return action;
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context context = ctx.get();
        context.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> MobClient.handle(this)));
        context.setPacketHandled(true);
    }
}
