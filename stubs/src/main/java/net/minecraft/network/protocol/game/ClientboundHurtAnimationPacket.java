// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundHurtAnimationPacket: only what Inkwright uses; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.LivingEntity;

/** A living entity's hurt flash, for the client. */
public class ClientboundHurtAnimationPacket implements Packet<ClientGamePacketListener> {
    private final int id;

    public ClientboundHurtAnimationPacket(LivingEntity entity) {
        this.id = entity.m_19879_();
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
