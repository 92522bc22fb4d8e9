// Stand-in for Architectury's dev.architectury.networking.NetworkManager: only what Inkwright uses; not the real class. The receiver type its tables hold.
package dev.architectury.networking;

import net.minecraft.network.FriendlyByteBuf;

public final class NetworkManager {
    private NetworkManager() {
    }

    /** Reads one message from its buffer on the receiving side. */
    public interface NetworkReceiver {
        void receive(FriendlyByteBuf buf, PacketContext context);
    }

    /** The side a message is received on. */
    public interface PacketContext {
    }
}
