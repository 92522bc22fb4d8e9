package dev.evrevik.inkwright.client.vfx;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;

/**
 * Circle textures read and mipped on a background thread, so a layer whose texture is not ready
 * yet can be left out for a frame or two instead of stalling the draw.
 *
 * <p>{@code inkwright.circleTextures=sync} reads every texture on the render thread instead.
 */
public final class CircleTextures {
    /**
     * Any value but exactly "sync" keeps reads on the background thread.
     */
    private static final boolean ASYNC = !"sync".equals(System.getProperty("inkwright.circleTextures"));
    /**
     * A single daemon thread runs reads one at a time, in the order they were started, and never
     * keeps the game from exiting.
     */
    private static final ExecutorService READER = Executors.newSingleThreadExecutor(task -> {
        Thread thread = new Thread(task, "Inkwright circle textures");
        thread.setDaemon(true);
        return thread;
    });
    /** Reads in flight, by the key the texture is registered under. */
    private static final Map<ResourceLocation, CompletableFuture<Object>> PENDING = new HashMap<>();
    /** When a layer first had to be left out for a texture still being read. */
    private static final Map<ResourceLocation, Long> ASKED = new HashMap<>();
    private static int skipped;
    private static long skippedNanos;
    private static long longestNanos;
    /** Draws that blocked on a read in flight. */
    private static int joined;

    private CircleTextures() {}

    /**
     * Whether the texture behind a circle layer can be drawn now. A caller that may wait gets
     * {@code false} while the texture is still being read, and the read is started if needed; a
     * caller that may not wait blocks on a read in flight or has the texture loaded in place.
     */
    public static boolean ready(ResourceLocation texture, boolean mayWait) {
        if (!ASYNC) {
            mipped(texture);
            return true;
        }
        CompletableFuture<Object> pending = PENDING.get(texture);
        // With nothing in flight, the texture is either already registered, loaded in place for a
        // caller that may not wait, or started now while this layer is left out.
        if (pending == null) {
            TextureManager textures = Minecraft.m_91087_().m_91097_();
            if (textures.m_174786_(texture, null) != null) {
                mipped(texture);
                return true;
            }
            if (!mayWait) {
                // Registered without a background read: the texture reads its own source when it
                // loads.
                mipped(texture);
                return true;
            }
            start(texture);
            // The wait is timed from here until finish.
            ASKED.put(texture, System.nanoTime());
            skipped++;
            return false;
        }
        if (!pending.isDone()) {
            if (mayWait) {
                // A layer is counted and timed only from the first frame it is left out, however
                // many frames it then waits.
                if (ASKED.putIfAbsent(texture, System.nanoTime()) == null) {
                    skipped++;
                }
                return false;
            }
            joined++;
        }
        // Reached when the read is done, or when a caller that may not wait blocks on it here. A
        // read that failed is dropped and the texture is loaded in place instead.
        if (!failed(texture, pending)) {
            finish(texture, pending.join());
        }
        mipped(texture);
        return true;
    }

    /** Makes sure the texture registered under this key is a mipped one. */
    private static void mipped(ResourceLocation texture) {
        if (!CircleMips.ON) {
            return;
        }
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        // Replaces any other texture registered under the key, not only an empty slot.
        if (!(textures.m_174786_(texture, null) instanceof CircleMips.Tex)) {
            textures.m_118495_(texture, new CircleMips.Tex(texture));
        }
    }

    /** Starts reading a texture that is neither registered nor being read yet. */
    public static void warm(ResourceLocation texture) {
        if (ASYNC && !PENDING.containsKey(texture)
                && Minecraft.m_91087_().m_91097_().m_174786_(texture, null) == null) {
            start(texture);
        }
    }

    /** Registers every texture whose read has finished. */
    public static void tick() {
        if (PENDING.isEmpty()) {
            return;
        }
        // Iterates over a copy because finish removes entries from PENDING during the loop.
        for (Map.Entry<ResourceLocation, CompletableFuture<Object>> e : Map.copyOf(PENDING).entrySet()) {
            if (e.getValue().isDone() && !failed(e.getKey(), e.getValue())) {
                finish(e.getKey(), e.getValue().join());
            }
        }
    }

    /** Waits for the read and, if it failed, drops it and its timed wait. */
    private static boolean failed(ResourceLocation texture, CompletableFuture<Object> read) {
        read.handle((image, error) -> null).join();
        if (!read.isCompletedExceptionally()) {
            return false;
        }
        PENDING.remove(texture);
        ASKED.remove(texture);
        return true;
    }

    private static void start(ResourceLocation texture) {
        // The resource manager is taken on the calling thread, so the reader only runs read().
        ResourceManager resources = Minecraft.m_91087_().m_91098_();
        PENDING.put(texture, CompletableFuture.supplyAsync(
                () -> CircleMips.Tex.read(resources, texture), READER));
    }

    private static void finish(ResourceLocation texture, Object image) {
        PENDING.remove(texture);
        Long asked = ASKED.remove(texture);
        if (asked != null) {
            long wait = System.nanoTime() - asked;
            skippedNanos += wait;
            longestNanos = Math.max(longestNanos, wait);
        }
        TextureManager textures = Minecraft.m_91087_().m_91097_();
        if (textures.m_174786_(texture, null) != null) {
            CircleMips.Tex.close(image); /* already registered meanwhile: this read is not needed */
            return;
        }
        textures.m_118495_(texture, CircleMips.Tex.decoded(texture, image));
    }

    /** A summary of how often and how long layers were left out or draws blocked on a read. */
    public static String waits() {
        // The mean is 0 when nothing was skipped, which avoids dividing by zero.
        return String.format(Locale.ROOT,
                "%d circle layers left out while their texture was read, mean %.1f ms, longest %.1f ms;"
                        + " %d draws waited for a decode in flight",
                skipped, skipped == 0 ? 0 : skippedNanos / 1e6 / skipped, longestNanos / 1e6, joined);
    }

    /** Drops every read in flight, closing each once it finishes, and the waits being timed. */
    public static void forget() {
        // Reads still run to the end, and each result is closed when it arrives. A read that
        // failed leaves nothing to close. The counters are kept.
        PENDING.values().forEach(future -> future.thenAccept(CircleMips.Tex::close));
        PENDING.clear();
        ASKED.clear();
    }
}
