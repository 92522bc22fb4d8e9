// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundAddEntityPacket: only what Inkwright uses; not the real class.
package net.minecraft.network.protocol.game;

import java.util.UUID;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;

/** An entity coming into view on the client; holds the entity itself for the one-process host. */
public class ClientboundAddEntityPacket implements Packet<ClientGamePacketListener> {
    private final Entity entity;
    private final int id;
    private final UUID uuid;
    private final EntityType<?> type;

    public ClientboundAddEntityPacket(Entity entity) {
        this.entity = entity;
        this.id = entity.m_19879_();
        this.uuid = entity.m_20148_();
        this.type = entity.m_6095_();
    }

    /** Host-internal: the server-side entity this packet announces. */
    public Entity entity() {
        return entity;
    }

    public int id() {
        return id;
    }

    public UUID uuid() {
        return uuid;
    }

    public EntityType<?> type() {
        return type;
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.m_130077_(uuid);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
