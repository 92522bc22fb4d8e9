package dev.evrevik.inkwright.client.mob;

import dev.evrevik.inkwright.common.mob.MobLibrary;
import dev.evrevik.inkwright.common.network.MobPacket;

import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class MobClient {

    private MobClient() {}

    public static void handle(MobPacket packet) {
        // Only RELOAD is acted on. Other actions are ignored.
        if (packet.action() == MobPacket.Action.RELOAD) {
            // The library reloads before the models are dropped, so rebuilt models read the new
            // definitions.
            MobLibrary.load();
            // drop cached models so they are built again
            ForgedMobModel.forget();
            // tell the player how many files failed to load
            Minecraft mc = Minecraft.m_91087_();
            // No player exists outside a world, so the message is sent only when one does.
            if (mc.f_91074_ != null && !MobLibrary.faults().isEmpty()) {
                mc.f_91074_.m_5661_(Component.m_237113_(
                        "Creature library: " + MobLibrary.faults().size() + " file(s) at fault, see the log"), false);
            }
        }
    }
}
