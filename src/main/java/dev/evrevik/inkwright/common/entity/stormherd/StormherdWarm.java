package dev.evrevik.inkwright.common.entity.stormherd;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.entity.StormherdEntity;

import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Builds the Stormherd's skeleton and fit samples on a background thread once the server has
 * started, instead of on first use. The worker is a daemon, so it never keeps the JVM alive.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class StormherdWarm {

    private static final Logger LOGGER = LogUtils.getLogger();

    private StormherdWarm() {}

    @SubscribeEvent
    public static void onServerStarted(ServerStartedEvent event) {
        Thread warm = new Thread(() -> {
            long t0 = System.nanoTime();
            try {
                // If the read throws, skeleton() caches nothing, so the first real use tries
                // again. Here the failure is only logged.
                StormherdPose.skeleton();
                for (StormherdEntity.ClipInfo clip : StormherdEntity.CLIPS) {
                    StormFit.samples(clip.name());
                }
                LOGGER.info("Inkwright: the Stormherd's skeleton and {} clips' fit samples made in {} ms",
                        StormherdEntity.CLIPS.length, (System.nanoTime() - t0) / 1_000_000L);
            } catch (RuntimeException bad) {
                LOGGER.warn("Inkwright: the Stormherd's tables could not be made ahead: {}", bad.toString());
            }
        }, "Inkwright Stormherd warm");
        // Must be set before start(), which the thread allows only while it is not yet running.
        warm.setDaemon(true);
        warm.start();
    }
}
