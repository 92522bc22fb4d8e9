// Stand-in for Minecraft 1.20.1's net.minecraft.gametest.framework.GameTestServer: only what Inkwright uses; not the real class.
package net.minecraft.gametest.framework;

import net.minecraft.server.MinecraftServer;

/** The server kind that runs game tests (the stand-in launcher's game-test start makes one). */
public class GameTestServer extends MinecraftServer {
}
