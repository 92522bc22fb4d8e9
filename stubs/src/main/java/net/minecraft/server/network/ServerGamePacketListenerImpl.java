// Stand-in for Minecraft 1.20.1's net.minecraft.server.network.ServerGamePacketListenerImpl: only what Inkwright uses; not the real class.
package net.minecraft.server.network;

import java.util.function.BiConsumer;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ServerGamePacketListener;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * A player's connection on the server. In the one-process host, packets sent to the client go to a sink the
 * host may set ({@link #setPacketSink}); by default they are dropped.
 */
public class ServerGamePacketListenerImpl implements ServerGamePacketListener {
    private static volatile BiConsumer<ServerPlayer, Packet<?>> packetSink = (player, packet) -> {};

    public final ServerPlayer f_9743_;
    private final MinecraftServer server;

    public ServerGamePacketListenerImpl(MinecraftServer server, ServerPlayer player) {
        this.server = server;
        this.f_9743_ = player;
    }

    /** Host-internal: where packets for a player's client go. */
    public static void setPacketSink(BiConsumer<ServerPlayer, Packet<?>> sink) {
        packetSink = sink;
    }

    public MinecraftServer server() {
        return server;
    }

    /** send(packet) */
    public void m_9829_(Packet<?> packet) {
        packetSink.accept(f_9743_, packet);
    }

    /** teleport(x, y, z, yRot, xRot) */
    public void m_9774_(double x, double y, double z, float yRot, float xRot) {
        f_9743_.m_7678_(x, y, z, yRot, xRot);
    }

    /** resetPosition(): the stand-in keeps no last-accepted position, so there is nothing to reset */
    public void m_9953_() {
    }
}
