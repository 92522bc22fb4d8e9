// Stand-in host part of Forge 47's networking: who the one local client is, for in-process delivery; not a real Forge class.
package net.minecraftforge.network;

import java.util.function.Supplier;

import net.minecraft.server.level.ServerPlayer;

/**
 * Host-internal. The stand-in runs a client and an integrated server in one process: the launcher tells which
 * server-side player is the local client's. Client-bound packets for that player are handled on the client;
 * sendToServer handles packets with that player as sender.
 */
public final class IntegratedConnection {
    private static Supplier<ServerPlayer> localPlayer = () -> null;

    private IntegratedConnection() {}

    public static void setLocalPlayer(Supplier<ServerPlayer> player) {
        localPlayer = player == null ? () -> null : player;
    }

    public static ServerPlayer localPlayer() {
        return localPlayer.get();
    }
}
