// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStartedEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
