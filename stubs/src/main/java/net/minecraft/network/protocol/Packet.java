// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.Packet: only what Inkwright uses; not the real class.
package net.minecraft.network.protocol;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.PacketListener;

public interface Packet<T extends PacketListener> {
    /** write(buf) */
    void m_5779_(FriendlyByteBuf buf);

    /** handle(listener) */
    void m_5797_(T listener);
}
