// Stand-in for Forge 47's net.minecraftforge.event.server.ServerAboutToStartEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.event.server;

import net.minecraft.server.MinecraftServer;

public class ServerAboutToStartEvent extends ServerLifecycleEvent {
    public ServerAboutToStartEvent(MinecraftServer server) {
        super(server);
    }
}
