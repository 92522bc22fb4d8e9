package dev.evrevik.inkwright.client.stormherd;

import dev.evrevik.inkwright.common.entity.StormherdEntity;
import dev.evrevik.inkwright.common.entity.stormherd.StormRules;
import dev.evrevik.inkwright.common.entity.stormherd.StormherdPose;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Pushes the local player with the gale of every nearby Stormherd that is blowing.
 *
 * <p>The push is applied on the client to the local player's own motion.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class StormGustClient {

    // How far around the player to look for blowing Stormherds.
    private static final double LOOK = 64.0;

    private StormGustClient() {
    }

    @SubscribeEvent
    public static void stormGust(TickEvent.ClientTickEvent event) {
        // ClientTickEvent fires at both START and END of each tick; keeping only END applies the
        // gale once per tick rather than twice.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer player = mc.f_91074_;
        if (player == null || mc.f_91073_ == null) return;
        // No push while paused, for spectators, or while flying.
        if (mc.m_91104_() || player.m_5833_() || player.m_150110_().f_35935_) return;

        AABB near = player.m_20191_().m_82400_(LOOK);
        // Every blowing Stormherd in the box pushes in turn, so several gales in range add up
        // within the same tick.
        for (StormherdEntity dragon : mc.f_91073_.m_45976_(StormherdEntity.class, near)) {
            if (!StormRules.galeBlowing(dragon, 0.0F)) continue;
            Vec3 chest = StormherdPose.of(dragon).get(StormherdPose.Point.CHEST);
            Vec3 push = StormRules.galePush(mc.f_91073_, player, chest, dragon.facing(),
                    player.m_6144_());
            if (push.m_82556_() > 0.0) {
                // Each drift starts from the motion left by the previous Stormherd, not from the
                // motion at the start of the tick.
                player.m_20256_(StormRules.drift(player.m_20184_(), push));
            }
        }
    }
}
