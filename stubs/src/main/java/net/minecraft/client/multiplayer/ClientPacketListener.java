// Stand-in for Minecraft 1.20.1's net.minecraft.client.multiplayer.ClientPacketListener: only what Inkwright uses; not the real class. Holds the player list and hands typed lines to a host-set sink.
package net.minecraft.client.multiplayer;

import com.mojang.authlib.GameProfile;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;
import javax.annotation.Nullable;
import net.minecraft.network.protocol.Packet;

public class ClientPacketListener {
    private final Map<UUID, PlayerInfo> players = new LinkedHashMap<>();
    private Consumer<String> lineSink = line -> {};
    private Consumer<Packet<?>> packetSink = packet -> {};

    public ClientPacketListener() {
    }

    @Nullable
    public PlayerInfo m_104949_(UUID id) {
        return players.get(id);
    }

    public void m_104955_(Packet<?> packet) {
        packetSink.accept(packet);
    }

    public Collection<PlayerInfo> players() {
        return players.values();
    }

    // ---- host-internal ----

    /** Host-internal: adds a player to the tab list. */
    public PlayerInfo addPlayer(GameProfile profile) {
        return players.computeIfAbsent(profile.getId(), id -> new PlayerInfo(profile));
    }

    /** Host-internal: removes a player from the tab list. */
    public void removePlayer(UUID id) {
        players.remove(id);
    }

    /** Host-internal: where chat lines and commands typed on the client go (the launcher sets it). */
    public void setLineSink(Consumer<String> sink) {
        this.lineSink = sink;
    }

    /** Host-internal: where packets the client sends go (the launcher hands them to the server side). */
    public void setPacketSink(Consumer<Packet<?>> sink) {
        this.packetSink = sink;
    }

    /** Host-internal: sends a chat line or, with a leading '/', a command. */
    public void sendLine(String line) {
        lineSink.accept(line);
    }
}
