// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.PreparableReloadListener: only what Inkwright uses; not the real class.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

public interface PreparableReloadListener {
    /** reload(barrier, manager, prepareProfiler, applyProfiler, backgroundExecutor, gameExecutor) */
    CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                     ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor);

    /** Host-internal: runs a reload to its end on the calling thread. */
    static void reloadNow(PreparableReloadListener listener, ResourceManager manager) {
        listener.m_5540_(CompletableFuture::completedFuture, manager, ProfilerFiller.EMPTY, ProfilerFiller.EMPTY,
                Runnable::run, Runnable::run).join();
    }

    interface PreparationBarrier {
        /** wait(value) */
        <T> CompletableFuture<T> m_6769_(T value);
    }
}
