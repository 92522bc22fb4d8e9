// Stand-in for Minecraft 1.20.1's net.minecraft.server.players.PlayerList: only what Inkwright uses; not the real class.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The players logged in. Host-internal: {@link #addPlayer}/{@link #removePlayer}; system messages broadcast to
 * everyone also go to a host-set listener (the launcher prints them).
 */
public class PlayerList {
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private Consumer<Component> broadcastListener = message -> {};

    public PlayerList(MinecraftServer server) {
        this.server = server;
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) players.add(player);
    }

    public void removePlayer(ServerPlayer player) {
        players.remove(player);
    }

    public void setBroadcastListener(Consumer<Component> listener) {
        this.broadcastListener = listener;
    }

    /** getPlayers() */
    public List<ServerPlayer> m_11314_() {
        return players;
    }

    /** getPlayer(uuid) */
    public ServerPlayer m_11259_(UUID id) {
        for (ServerPlayer p : players) if (p.m_20148_().equals(id)) return p;
        return null;
    }

    /** getPlayerByName(name) */
    public ServerPlayer m_11255_(String name) {
        for (ServerPlayer p : players) if (p.m_36316_().getName().equalsIgnoreCase(name)) return p;
        return null;
    }

    /** broadcastSystemMessage(message, overlay) */
    public void m_240416_(Component message, boolean overlay) {
        broadcastListener.accept(message);
        for (ServerPlayer p : players) p.m_5661_(message, overlay);
    }
}
