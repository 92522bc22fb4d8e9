// Stand-in for Minecraft 1.20.1's net.minecraft.network.PacketListener: only what Inkwright uses; not the real class.
package net.minecraft.network;

public interface PacketListener {
}
