package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.injury.Limb;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.world.entity.Pose;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Lay a legless local player flat.
 *
 * <p>While both legs are marked in {@link ClientLimbs} (and not covered by an
 * aura), the local player is forced into the vanilla {@code SWIMMING} pose,
 * which holds a player prone. The forced pose is handed back as soon as the
 * legs return, but only if this class put it there.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class CrawlMirror {

    private static final int BOTH_LEGS = Limb.LEFT_LEG.bit() | Limb.RIGHT_LEG.bit();

    /** Whether <em>we</em> put the pose there, so the withdrawal never touches anyone else's. */
    private static boolean forcing;

    private CrawlMirror() {}

    @SubscribeEvent
    public static void onClientTick(TickEvent.ClientTickEvent event) {
        // Runs once per client tick, after the tick's own work.
        if (event.phase != TickEvent.Phase.END) return;

        Minecraft mc = Minecraft.m_91087_();
        LocalPlayer me = mc.f_91074_;
        // With no local player there is no pose left to hand back, so the ownership flag resets.
        if (me == null) {
            forcing = false;
            return;
        }

        long now = me.m_9236_().m_46467_();
        // Limbs covered by the aura count as present. For example, both legs missing with the left
        // leg covered leaves only the right, which is not legless.
        int missing = ClientLimbs.get(me.m_20148_()) & ~ClientLimbs.auraNow(me.m_20148_(), now);
        boolean legless = (missing & BOTH_LEGS) == BOTH_LEGS;

        // If the pose is already SWIMMING from elsewhere, this class does not claim it, and
        // forcing stays false.
        if (legless && me.getForcedPose() != Pose.SWIMMING) {
            me.setForcedPose(Pose.SWIMMING);
            forcing = true;
        } else if (!legless && forcing) {
            // Clear it only if it is still ours; a forced pose changed in the meantime is left
            // alone.
            if (me.getForcedPose() == Pose.SWIMMING) {
                me.setForcedPose(null);
            }
            forcing = false;
        }
    }
}
