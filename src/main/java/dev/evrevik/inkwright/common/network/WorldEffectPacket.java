/*
 * Moves one spell effect from server to client as a fixed sequence of fields, so the decoding
 * constructor must read them in exactly the order that encode writes them. On arrival, handle
 * queues the effect onto the main thread and plays it only on the client. An unknown kind leaves
 * the effect null, and then nothing is played.
 */
package dev.evrevik.inkwright.common.network;

import dev.evrevik.inkwright.client.ClientEffects;
import dev.evrevik.inkwright.common.spell.Sfx;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;

/** Carries one {@link Sfx.Effect} from the server to the client, which plays it. */
public class WorldEffectPacket {
    private final Sfx.Effect effect;

    public WorldEffectPacket(Sfx.Effect effect) { this.effect = effect; }

    public WorldEffectPacket(FriendlyByteBuf buf) {
        Sfx.Kind[] kinds = Sfx.Kind.values();
        // Masking reads the byte as 0 to 255, so an ordinal such as 200 lands past the table and
        // gives null instead of a negative index.
        int ordinal = buf.readByte() & 0xFF;
        Sfx.Kind kind = ordinal < kinds.length ? kinds[ordinal] : null;
        // Every field is read even for an unknown kind so the whole payload is consumed.
        double x = buf.readDouble();
        double y = buf.readDouble();
        double z = buf.readDouble();
        float yaw = buf.readFloat();
        float pitch = buf.readFloat();
        float roll = buf.readFloat();
        float radius = buf.readFloat();
        int color = buf.readInt();
        int ticks = buf.m_130242_();
        String figure = buf.m_130136_(64);
        int standing = buf.m_130242_();
        // This undoes the shift in encode: an actor of -1 is written as 0 and read back as -1.
        int actor = buf.m_130242_() - 1;
        effect = kind == null ? null
                : new Sfx.Effect(kind, x, y, z, yaw, pitch, roll, radius, color, ticks, figure, standing, actor);
    }

    public void encode(FriendlyByteBuf buf) {
        buf.writeByte(effect.kind().ordinal());
        buf.writeDouble(effect.x());
        buf.writeDouble(effect.y());
        buf.writeDouble(effect.z());
        buf.writeFloat(effect.yaw());
        buf.writeFloat(effect.pitch());
        buf.writeFloat(effect.roll());
        buf.writeFloat(effect.radius());
        buf.writeInt(effect.colorARGB());
        buf.m_130130_(effect.ticks());
        // A null figure goes out as an empty string, so the client receives "" rather than null.
        buf.m_130072_(effect.figure() == null ? "" : effect.figure(), 64);
        buf.m_130130_(effect.standing());
        buf.m_130130_(effect.actor() + 1);
    }

    public void handle(Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        if (effect != null) c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT, () -> () -> ClientEffects.accept(effect)));
        // The packet is marked handled even when the effect was dropped.
        c.setPacketHandled(true);
    }
}
