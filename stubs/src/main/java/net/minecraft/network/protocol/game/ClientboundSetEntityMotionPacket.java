// Stand-in for Minecraft 1.20.1's net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket: only what Inkwright uses; not the real class.
package net.minecraft.network.protocol.game;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity's velocity, for the client. */
public class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final int id;
    private final double xa;
    private final double ya;
    private final double za;

    public ClientboundSetEntityMotionPacket(Entity entity) {
        this(entity.m_19879_(), entity.m_20184_());
    }

    public ClientboundSetEntityMotionPacket(int id, Vec3 motion) {
        this.id = id;
        this.xa = motion.f_82479_;
        this.ya = motion.f_82480_;
        this.za = motion.f_82481_;
    }

    /** Host-internal: the entity id. */
    public int id() {
        return id;
    }

    /** Host-internal: the velocity. */
    public Vec3 motion() {
        return new Vec3(xa, ya, za);
    }

    @Override
    public void m_5779_(FriendlyByteBuf buf) {
        buf.m_130130_(id);
        buf.writeDouble(xa);
        buf.writeDouble(ya);
        buf.writeDouble(za);
    }

    @Override
    public void m_5797_(ClientGamePacketListener listener) {
    }
}
