package dev.evrevik.inkwright.client.vfx;

import com.mojang.logging.LogUtils;

import dev.evrevik.inkwright.common.spell.Effek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.slf4j.Logger;

/**
 * Keeps the Effekseer effects that are already loaded inside a budget, by unloading the ones that have not been
 * used for the longest time.
 *
 * <p>Only idle effects are taken: an effect with emitters still running, one whose metadata asks for preload,
 * a shared effect and a {@code magma_} effect are never unloaded.</p>
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EffekKeep {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** The switch: {@code -Dinkwright.effekKeep=off} leaves nothing to the unloader. */
    private static final boolean ON = !"off".equals(System.getProperty("inkwright.effekKeep"));

    /** How long an effect has to go unused before it may be unloaded. */
    private static final long IDLE_MILLIS = 90_000L;

    /** The most that is unloaded in one pass. */
    private static final int PER_SWEEP = 6;

    private static final int SWEEP_TICKS = 10;

    /**
     * When each effect was last marked in use through {@link #touch}; taken together with the library's own
     * last-used stamp. Keyed by identity.
     */
    private static final Map<EffectHolder, Long> USED = new IdentityHashMap<>();

    private static Map<ResourceLocation, String> ids;

    private static int ticks;

    /** How many are resident, counted on the last sweep. */
    private static int kept;

    /** How many have been freed since startup. */
    private static int unloaded;

    /** Time spent freeing them. */
    private static long unloadNanos;

    private EffekKeep() {
    }

    /** How many resident effects the budget allows, set by the current effect detail level. */
    public static int budget() {
        return switch (EffectDetail.level()) {
            case FULL -> 160;
            case REDUCED -> 96;
            case MINIMAL -> 48;
        };
    }

    /**
     * Whether one more resident effect fits the budget, as counted on the last sweep. Always true with the keeper
     * off, where the budget means nothing.
     */
    public static boolean room() {
        return !ON || kept < budget();
    }

    /** Marks an effect as in use, so that it is not mistaken for idle. */
    public static void touch(EffectHolder holder) {
        if (ON && holder != null) {
            USED.put(holder, System.currentTimeMillis());
        }
    }

    /** A glance at the resident set: {@code kept of budget}, freed since startup, and the cost of freeing them. */
    public static String stats() {
        return String.format(Locale.ROOT, "kept %d of budget %d, unloaded %d (%.1f ms in all)", kept, budget(),
                unloaded, unloadNanos / 1_000_000.0);
    }

    @SubscribeEvent
    public static void tick(TickEvent.ClientTickEvent event) {
        // Sweeps on the end phase of every tenth client tick, which is twice a second at 20 ticks
        // per second; with the keeper off the counter does not move.
        if (!ON || event.phase != TickEvent.Phase.END || ++ticks % SWEEP_TICKS != 0) {
            return;
        }
        if (Minecraft.m_91087_().f_91073_ == null || Effek.count() == 0) {
            return; // No world or no effects: nothing to sweep.
        }
        try {
            sweep();
        } catch (RuntimeException bad) {
            LOGGER.warn("Inkwright: the loaded effects could not be swept: {}", bad.toString());
        }
    }

    /**
     * Counts the resident effects that can be let go, and when there are more than the budget allows, unloads
     * the ones that have been untouched the longest, at most {@link #PER_SWEEP} at a time.
     */
    private static void sweep() {
        // Built once and kept until reset; an id added to Effek after that is not matched, so its
        // effect is not counted.
        if (ids == null) {
            ids = new HashMap<>();
            for (String id : Effek.ids()) {
                Effek.Entry entry = Effek.entry(id);
                if (entry != null) {
                    ids.put(entry.resource(), id);
                }
            }
        }
        long now = System.currentTimeMillis();
        List<Object[]> idle = new ArrayList<>();
        int count = 0;
        // Walks a copy of the loaded set, not the live one.
        for (var e : List.copyOf(EffekWalk.loaded())) {
            EffectHolder holder = e.getValue();
            Optional<EffectDefinition> def = holder.lazyGet();
            if (def.isEmpty()) {
                continue; // Still loading; judged on a later sweep.
            }
            String id = ids.get(e.getKey());
            if (id == null || EffekWarm.shared(id) || id.startsWith("magma_")) {
                continue; // Unknown, shared or magma effects are not counted.
            }
            // Effects marked for preload stay resident.
            if (holder.getMetadata().preload()) {
                continue;
            }
            count++;
            // An effect counts as used as recently as the later of the library's stamp and the one
            // from touch; a holder never touched falls back to the library's stamp alone.
            long used = Math.max(holder.getLastUsed(), USED.getOrDefault(holder, 0L));
            if (def.get().emitters().findAny().isPresent()) {
                // Refreshing the stamp here keeps an effect whose emitters have only just ended
                // from counting as idle at once; it still counts toward the budget.
                USED.put(holder, now); // Emitters still running: counts as in use.
                continue;
            }
            if ((now - used) >= IDLE_MILLIS) {
                idle.add(new Object[]{holder, used});
            }
        }
        kept = count;
        if (count <= budget() || idle.isEmpty()) {
            return; // Inside the budget or nothing idle: leave it be.
        }
        // Oldest stamp first, so the longest unused are freed first.
        idle.sort((a, b) -> Long.compare((Long) a[1], (Long) b[1]));
        // Frees no more than the excess, the per-pass cap and the idle count allow. With 170
        // counted against a budget of 160, 10 are over: 6 go this pass and the rest on later
        // sweeps. With only 4 idle, just 4 go.
        int over = Math.min(Math.min(count - budget(), PER_SWEEP), idle.size());
        for (int i = 0; i < over; i++) {
            EffectHolder holder = (EffectHolder) idle.get(i)[0];
            long t0 = System.nanoTime();
            holder.unload();
            unloadNanos += System.nanoTime() - t0;
            // Its stamp goes along with it.
            USED.remove(holder);
            unloaded++;
            // Keeps kept in step with the unloads, so room sees them before the next sweep.
            kept--;
        }
    }

    /**
     * Drops the stamps and the id map so both are rebuilt on the next sweep; the unloaded count
     * and time are left as they are.
     */
    static void reset() {
        USED.clear();
        ids = null;
        kept = 0;
    }
}
