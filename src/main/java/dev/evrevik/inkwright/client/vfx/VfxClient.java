package dev.evrevik.inkwright.client.vfx;

import dev.evrevik.inkwright.common.network.VfxPacket;
import dev.evrevik.inkwright.common.spell.Effek;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;

/** Client side of {@link VfxPacket}. */
public final class VfxClient {

    private VfxClient() {}

    public static void handle(VfxPacket packet) {
        Minecraft mc = Minecraft.m_91087_();
        switch (packet.action()) {
            case PLAY -> {
                // With no level or a negative entity id, nothing is played.
                Entity onto = mc.f_91073_ != null && packet.entity() >= 0
                        ? mc.f_91073_.m_6815_(packet.entity()) : null;
                if (onto != null) {
                    Effek.ride(mc.f_91073_, onto, packet.id(), packet.at(),
                            VfxPacket.forwardOf(packet.yaw(), packet.pitch()),
                            packet.scale(), packet.handle(), packet.caster());
                }
                // Nothing is played when the carrying entity is not found.
            }
            case STAND -> stand(mc, packet);
            // The number stopped is shown to the local player.
            case STOP_ALL -> tell(mc, EffekLoops.stopAll() + " stopped");
            // Both actions stop the effect the same way.
            case STOP_HANDLE, KILL_HANDLE -> EffekLoops.stop(packet.id(), packet.handle());
        }
    }

    private static void stand(Minecraft mc, VfxPacket packet) {
        // With no level, the packet is dropped.
        if (mc.f_91073_ == null) return;
        // A negative entity id means the effect is not carried by an entity.
        Entity onto = null;
        if (packet.entity() >= 0) {
            onto = mc.f_91073_.m_6815_(packet.entity());
            // The carrying entity is gone; the effect is dropped.
            if (onto == null) return;
        }
        boolean playing = Effek.stand(mc.f_91073_, onto, packet.id(),
                packet.at(), VfxPacket.forwardOf(packet.yaw(), packet.pitch()),
                packet.scale(), packet.handle(), packet.caster(), packet.inputs());
        // Catch the effect up to the age the packet reports.
        if (playing) EffekLoops.advance(packet.id(), packet.handle(), packet.age());
    }

    private static void tell(Minecraft mc, String what) {
        // With no local player, the message is dropped.
        if (mc.f_91074_ != null) mc.f_91074_.m_5661_(Component.m_237113_(what), false);
    }
}
