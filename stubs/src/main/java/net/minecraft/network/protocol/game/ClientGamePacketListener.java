// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientGamePacketListener: only what Inkwright uses; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.PacketListener;

/** The client's side of the game connection; the stand-in's packets carry their data and need no handler methods. */
public interface ClientGamePacketListener extends PacketListener {
}
