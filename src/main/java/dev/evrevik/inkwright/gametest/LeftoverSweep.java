package dev.evrevik.inkwright.gametest;

import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * Cancels non-player entities loaded from disk that are not above {@link #FLOOR}.
 */
public final class LeftoverSweep {
    /** Entities loaded at or below this height are dropped. */
    static final double FLOOR = -40;

    private LeftoverSweep() {
    }

    public static void install() {
        if (Boolean.getBoolean("forge.enableGameTest")) {
            MinecraftForge.EVENT_BUS.addListener(LeftoverSweep::onJoin);
        }
    }

    private static void onJoin(EntityJoinLevelEvent event) {
        if (!event.loadedFromDisk() || event.getEntity() instanceof Player) return;
        // Written as a negated comparison, so an entity at exactly -40, or with a NaN height, is
        // also dropped.
        if (!(event.getEntity().m_20186_() > FLOOR)) {
            event.setCanceled(true);
        }
    }
}
