// Stand-in for Minecraft 1.20.1's net.minecraft.server.packs.resources.ResourceManagerReloadListener: only what Inkwright uses; not the real class.
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.ProfilerFiller;

@FunctionalInterface
public interface ResourceManagerReloadListener extends PreparableReloadListener {
    /** onResourceManagerReload(manager) */
    void m_6213_(ResourceManager manager);

    @Override
    default CompletableFuture<Void> m_5540_(PreparationBarrier barrier, ResourceManager manager, ProfilerFiller prepareProfiler,
                                            ProfilerFiller applyProfiler, Executor backgroundExecutor, Executor gameExecutor) {
        // Unlike Minecraft's default, applyProfiler is never used around the reload call.
        return barrier.m_6769_(null).thenRunAsync(() -> m_6213_(manager), gameExecutor);
    }
}
