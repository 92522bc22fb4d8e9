package dev.evrevik.inkwright.common.spell;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Work spread over server ticks: each job is stepped a bounded number of times at the end of every
 * server tick until it reports that it is done.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class Toil {
    private Toil() {}

    /**
     * The job keeps the dimension key, and its level is looked up again on every tick.
     */
    private record Job(ResourceKey<Level> dimension, BooleanSupplier step, int unitsPerTick, String figure) {}

    private static final List<Job> JOBS = new ArrayList<>();

    /**
     * Take on {@code step} as work done a little at a time.
     *
     * @param step         one unit of work; returns whether there is more to do
     * @param unitsPerTick how many times {@code step} may run per tick (at least once)
     */
    public static void start(final ServerLevel level, final BooleanSupplier step, final int unitsPerTick) {
        // the current effect figure is captured now and restored around each tick's steps
        JOBS.add(new Job(level.m_46472_(), step, java.lang.Math.max(1, unitsPerTick), Sfx.figureNow()));
    }

    /** {@link #start} for a working that handles each element of {@code things} in turn. */
    public static <T> void over(final ServerLevel level, final Iterator<T> things, final int unitsPerTick, final Consumer<T> each) {
        start(level, () -> {
            // An empty iterator finishes on its first step without calling each.
            if (!things.hasNext()) {return false;}
            each.accept(things.next());
            // The step reports done right after the last element, so the job is removed that same
            // tick instead of spending an extra step.
            return things.hasNext();
        }, unitsPerTick);
    }

    public static int pending() {return JOBS.size();}

    /** Discards every pending job unfinished. */
    public static void dropAll() {JOBS.clear();}

    @SubscribeEvent
    public static void onServerTick(final net.minecraftforge.event.TickEvent.ServerTickEvent event) {
        // Only the END phase runs, so jobs are stepped once per server tick.
        if (event.phase != net.minecraftforge.event.TickEvent.Phase.END || JOBS.isEmpty()) {return;}
        final MinecraftServer server = event.getServer();
        // Jobs are stepped in the order they were started. A step must not call start, over or
        // dropAll, because JOBS is being iterated here.
        for (final Iterator<Job> it = JOBS.iterator(); it.hasNext(); ) {
            final Job job = it.next();
            final ServerLevel level = server.m_129880_(job.dimension());
            // the job's dimension is no longer loaded: drop it
            if (level == null) {
                it.remove();
                continue;
            }
            boolean owed = true;
            // effects caused by the steps wear the figure captured when the job was started
            try (Sfx.As play = job.figure().isEmpty() ? null : Sfx.as(job.figure())) {
                // With unitsPerTick 3, at most three steps run, stopping early once a step returns
                // false.
                for (int units = 0; units < job.unitsPerTick() && owed; units++) {
                    owed = job.step().getAsBoolean();
                }
            }
            if (!owed) {it.remove();}
        }
    }

    @SubscribeEvent
    public static void onServerStopped(final net.minecraftforge.event.server.ServerStoppedEvent event) {
        JOBS.clear();
    }
}
