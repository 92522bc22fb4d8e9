// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ServerGamePacketListener: only what Inkwright uses; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

public interface ServerGamePacketListener extends PacketListener {
}
