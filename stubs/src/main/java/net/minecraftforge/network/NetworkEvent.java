// Stand-in for Forge 47's net.minecraftforge.network.NetworkEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.eventbus.api.Event;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkEvent extends Event {
    private static final Logger LOGGER = LoggerFactory.getLogger(NetworkEvent.class);

    /** The context a packet handler gets. In the stand-in, work is run at once on the caller's thread. */
    public static class Context {
        private final NetworkDirection direction;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(NetworkDirection direction, ServerPlayer sender) {
            this.direction = direction;
            this.sender = sender;
        }

        public NetworkDirection getDirection() {
            return direction;
        }

        /** The sending player for client-to-server packets; null for packets the client receives. */
        public ServerPlayer getSender() {
            return sender;
        }

        /** Runs the work at once; a failure is logged and ends only this packet, as the game thread's executor does. */
        public CompletableFuture<Void> enqueueWork(Runnable runnable) {
            try {
                runnable.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                LOGGER.error("Failed to process a packet's work ({})", direction, e);
                return CompletableFuture.failedFuture(e);
            }
        }

        public void setPacketHandled(boolean packetHandled) {
            this.packetHandled = packetHandled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }
    }
}
