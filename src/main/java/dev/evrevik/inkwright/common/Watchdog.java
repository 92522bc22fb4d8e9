package dev.evrevik.inkwright.common;

import com.mojang.logging.LogUtils;

import java.util.concurrent.TimeUnit;

import net.minecraft.server.MinecraftServer;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Tells the world when the server has stopped answering.
 *
 * Every finished tick stamps a clock. A watcher thread, which can still run when the server tick
 * cannot, polls it once a second. A stall is reported with the stack of wherever the server thread
 * is standing, and reported again at most once per repeat interval while it lasts; recovery is
 * logged once. The server thread is only sampled, never interrupted.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Watchdog {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** How long without a finished tick before the server counts as stalled. */
    private static final long STALL_SECONDS = 10L;

    /** How often a stalled server is allowed to talk. */
    private static final long REPEAT_SECONDS = 15L;

    /**
     * Sets how quickly a stall is seen: somewhere between STALL_SECONDS and one poll later, so
     * about 10 to 11 seconds after the last finished tick.
     */
    private static final long POLL_MILLIS = 1_000L;

    /** When the last tick finished, in nanoTime. */
    private static volatile long beat;

    /**
     * Written by server events and read by the watcher thread. Null tells the watcher to exit.
     */
    private static volatile Thread watched;
    private static Thread watcher;

    private Watchdog() {}

    @SubscribeEvent
    public static void onServerTick(final TickEvent.ServerTickEvent event) {
        // Only the END phase stamps the clock, so beat always marks a completed tick, never one
        // that has merely begun.
        if (event.phase == TickEvent.Phase.END) {
            beat = System.nanoTime();
        }
    }

    @SubscribeEvent
    public static void onServerStarted(final ServerStartedEvent event) {
        final MinecraftServer server = event.getServer();
        watched = server.m_6304_();
        // Starting the clock here keeps the time before the first tick from counting as a stall.
        beat = System.nanoTime();

        final Thread thread = new Thread(Watchdog::watch, "Inkwright watchdog");
        // Daemon, so a watcher asleep in its poll never keeps the JVM alive at shutdown.
        thread.setDaemon(true);
        thread.setPriority(Thread.MIN_PRIORITY);
        // Set before start. A watcher that later finds a different thread here has been replaced
        // and leaves its loop.
        watcher = thread;
        thread.start();
    }

    @SubscribeEvent
    public static void onServerStopping(final ServerStoppingEvent event) {
        // Both fields are cleared, so the watcher exits through either check even if the interrupt
        // lands outside the sleep.
        final Thread thread = watcher;
        watcher = null;
        watched = null;
        if (thread != null) {
            thread.interrupt();
        }
    }

    private static void watch() {
        final long stallNanos = TimeUnit.SECONDS.toNanos(STALL_SECONDS);
        final long repeatNanos = TimeUnit.SECONDS.toNanos(REPEAT_SECONDS);

        long reportedAt = 0L;
        /* When this stall started, or zero while the server is answering. */
        long stalledSince = 0L;

        // A second server start replaces watcher, so an older thread stops at its next pass
        // instead of reporting alongside the new one.
        while (watcher == Thread.currentThread()) {
            try {
                Thread.sleep(POLL_MILLIS);
            } catch (final InterruptedException interrupted) {
                // This is the normal exit on stopping. The flag is restored before returning so
                // the interrupt stays visible.
                Thread.currentThread().interrupt();
                return;
            }

            final Thread thread = watched;
            if (thread == null) {
                return;
            }

            final long now = System.nanoTime();
            final long quiet = now - beat;

            if (quiet < stallNanos) {
                if (stalledSince != 0L) {
                    LOGGER.warn("Inkwright: the server thread is answering again after {}s.",
                            TimeUnit.NANOSECONDS.toSeconds(now - stalledSince));
                    stalledSince = 0L;
                    /* A pause that recovered has nothing left to say, however long it lasted. */
                    reportedAt = 0L;
                }
                continue;
            }

            if (stalledSince == 0L) {
                // The stall is dated from the last finished tick. The recovery message therefore
                // gives the whole silence, not just the time since it was noticed.
                stalledSince = beat;
            }

            /* Report at most once per repeat interval while the stall lasts. */
            if (reportedAt != 0L && now - reportedAt < repeatNanos) {
                continue;
            }
            // With 10s to notice and 15s between reports, a stall is reported at about 10s, 25s
            // and 40s of quiet.
            reportedAt = now;

            report(thread, TimeUnit.NANOSECONDS.toSeconds(quiet));
        }
    }

    private static void report(final Thread thread, final long seconds) {
        // A snapshot of another running thread. If it is empty, only the header and footer lines
        // are logged.
        final StackTraceElement[] stack = thread.getStackTrace();

        final StringBuilder said = new StringBuilder(2048);
        said.append("Inkwright: the server thread has not completed a tick for ")
                .append(seconds)
                .append("s. It is not dead and it has thrown nothing, so nothing else will")
                .append(" say this. Where it is standing:");
        for (final StackTraceElement frame : stack) {
            said.append("\n\tat ").append(frame);
        }
        said.append("\nIf the next sample looks the same, it is not making progress.");
        LOGGER.warn(said.toString());
    }
}
