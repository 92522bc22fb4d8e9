// Stand-in for Forge 47's net.minecraftforge.event.server.ServerStartingEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerStartingEvent extends ServerLifecycleEvent {
    public ServerStartingEvent(MinecraftServer server) {
        super(server);
    }
}
