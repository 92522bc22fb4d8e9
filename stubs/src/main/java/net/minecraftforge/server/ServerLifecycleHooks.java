// Stand-in for Forge 47's net.minecraftforge.server.ServerLifecycleHooks: only what Inkwright uses; not the real class.
package net.minecraftforge.server;

import net.minecraft.server.MinecraftServer;

public class ServerLifecycleHooks {
    private static volatile MinecraftServer currentServer;

    public static MinecraftServer getCurrentServer() {
        return currentServer;
    }

    /** Host-internal: the launcher sets the running server (null once it has stopped). */
    public static void setCurrentServer(MinecraftServer server) {
        currentServer = server;
    }
}
