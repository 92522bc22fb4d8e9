package dev.evrevik.inkwright.gametest;

import com.mojang.logging.LogUtils;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.locks.LockSupport;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

/**
 * Waits for the forced chunks of each level to be entity ticking before the server tick runs.
 */
public final class ArenaReady {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** How long a single tick waits for pending chunks before giving up. */
    static final long GIVE_UP_MS = 30_000;
    private static final Map<ResourceKey<Level>, LongSet> READY = new HashMap<>();
    /** Counters reported in the log line after each wait. */
    private static int waits;
    private static int chunksWaited;

    private ArenaReady() {
    }

    public static void install() {
        if (Boolean.getBoolean("forge.enableGameTest")) {
            MinecraftForge.EVENT_BUS.addListener(ArenaReady::onTick);
        }
    }

    private static void onTick(TickEvent.ServerTickEvent event) {
        // Only the START phase waits, so chunks are ready before the rest of the tick runs.
        if (event.phase != TickEvent.Phase.START) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        for (ServerLevel level : server.m_129785_()) waitFor(level);
    }

    /** Waits for this level's forced chunks, and remembers the ones that became ready so they are not checked again. */
    private static void waitFor(ServerLevel level) {
        LongSet ready = READY.computeIfAbsent(level.m_46472_(), key -> new LongOpenHashSet());
        LongSet pending = new LongOpenHashSet();
        for (long key : level.m_8902_()) if (!ready.contains(key)) pending.add(key);
        if (pending.isEmpty()) return;
        int fresh = pending.size();
        int notReady = 0;
        // Counted before the loop, so chunks already ticking on arrival are not reported; if none
        // needed waiting, nothing is logged.
        for (long key : pending) if (!ticking(level, key)) notReady++;
        long start = System.nanoTime();
        // 30_000 ms times 1_000_000 gives 30_000_000_000 ns, beyond int range, so the arithmetic
        // stays in long.
        long deadline = start + GIVE_UP_MS * 1_000_000L;
        while (true) {
            pending.removeIf(key -> {
                if (ticking(level, key)) {
                    ready.add(key);
                    return true;
                }
                return false;
            });
            if (pending.isEmpty()) break;
            if (System.nanoTime() > deadline) {
                // Give up on the remaining chunks and let the tick proceed.
                LOGGER.warn("ArenaReady: {} forced chunks in {} still not entity ticking after {} ms, first {}; letting the tick go on",
                        pending.size(), level.m_46472_().m_135782_(), GIVE_UP_MS, new ChunkPos(pending.iterator().nextLong()));
                // Chunks left here are not added to the ready set, so the next tick waits for them
                // again, up to another 30 s.
                return;
            }
            // Run pending chunk tasks; park briefly when there are none.
            if (!level.m_7726_().m_8466_()) LockSupport.parkNanos(200_000);
        }
        if (notReady > 0) {
            waits++;
            chunksWaited += notReady;
            LOGGER.info("ArenaReady: {} of {} new forced chunks were not yet in the entity world; waited {} ms (wait {} this run, {} chunks in all)",
                    notReady, fresh, (System.nanoTime() - start) / 1_000_000, waits, chunksWaited);
        }
    }

    /** Whether entities tick at the corner block of the given chunk. */
    private static boolean ticking(ServerLevel level, long key) {
        // Shifting by 4 multiplies by 16: chunk coordinate 3 becomes block 48, and -2 becomes -32.
        return level.m_143340_(new BlockPos(ChunkPos.m_45592_(key) << 4, 0, ChunkPos.m_45602_(key) << 4));
    }
}
