// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStoppedEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStoppedEvent extends ServerLifecycleEvent {
    public ServerStoppedEvent(MinecraftServer server) {
        super(server);
    }
}
