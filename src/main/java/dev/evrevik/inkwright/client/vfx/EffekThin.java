package dev.evrevik.inkwright.client.vfx;

import dev.evrevik.inkwright.common.spell.Effek;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.internal.EffekFinalizationHandler;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Thins out live AAA emitters when the effect detail level is below full.
 *
 * <ul>
 *   <li>Emitters of secondary effects are stopped as soon as they are seen.</li>
 *   <li>Looping effects that have run longer than the configured loop time, and are not
 *       held by a caller, are asked to finish.</li>
 *   <li>When more emitters are alive than the detail level allows, the oldest one-shot
 *       emitters are stopped.</li>
 * </ul>
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class EffekThin {

    /** Emitter &rarr; the time it was first seen, in millis, kept by identity. */
    private static final Map<ParticleEmitter, Long> SEEN = new IdentityHashMap<>();

    private EffekThin() {}

    /**
     * How many emitters may be alive before the oldest one-shot emitters are stopped.
     */
    static int cap() {
        // FULL maps to Integer.MAX_VALUE, so `over` is never positive and nothing is stopped for
        // count.
        return switch (EffectDetail.level()) {
            case FULL -> Integer.MAX_VALUE;
            case REDUCED -> 48;
            case MINIMAL -> 24;
        };
    }

    /** How many emitters were stopped or asked to finish this run. */
    private static int stopped;

    public static int stopped() {
        return stopped;
    }

    /**
     * Stop counts keyed by the reason ("layer", "loop", "cap") and the effect's family.
     */
    private static final Map<String, Integer> WHY = new TreeMap<>();

    public static String why() {
        return WHY.toString();
    }

    private static void count(String why, String id) {
        WHY.merge(why + ":" + Effek.familyOf(id), 1, Integer::sum);
    }

    /**
     * Effect resource &rarr; effect id, built once on first use.
     */
    private static Map<ResourceLocation, String> ids;

    @SubscribeEvent
    public static void frame(TickEvent.RenderTickEvent event) {
        if (event.phase != TickEvent.Phase.START || EffectDetail.full()) {
            // At full detail nothing is thinned, so nothing needs remembering.
            if (!SEEN.isEmpty() && EffectDetail.full()) SEEN.clear();
            return;
        }
        // With no level or no effects, all remembered ages are dropped, so emitters seen later
        // start at age zero.
        if (Minecraft.m_91087_().f_91073_ == null || Effek.count() == 0) {
            SEEN.clear();
            return;
        }

        // The map is never rebuilt, so an id that Effek gains after the first thinned frame is
        // never matched.
        if (ids == null) {
            ids = new HashMap<>();
            for (String id : Effek.ids()) {
                Effek.Entry entry = Effek.entry(id);
                if (entry != null) ids.put(entry.resource(), id);
            }
        }

        long now = System.currentTimeMillis();
        // A client tick is 50 ms, so a loop time of 200 ticks allows 10000 ms.
        long loopMillis = EffectDetail.loopTicks() * 50L;

        List<Object[]> oneShots = new ArrayList<>();
        Map<ParticleEmitter, Long> alive = new IdentityHashMap<>();

        // Walks a snapshot of the registry entries rather than the live collection.
        for (Map.Entry<ResourceLocation, EffectHolder> e : List.copyOf(EffectRegistry.entries())) {
            Optional<EffectDefinition> def = e.getValue().lazyGet();
            if (def.isEmpty()) continue;
            String id = ids.get(e.getKey());
            // Effects with no id, or with ids starting with "magma_", are never thinned.
            if (id == null || id.startsWith("magma_")) continue;
            Effek.Entry entry = Effek.entry(id);
            boolean secondary = EffectDetail.secondary(id);
            boolean loop = entry != null && entry.loop();
            EffectDefinition definition = def.get();
            for (ParticleEmitter emitter : definition.emitters().toList()) {
                if (!emitter.exists()) continue;
                if (secondary) {
                    // Secondary layers are stopped as soon as they appear.
                    emitter.stop();
                    stopped++;
                    count("layer", id);
                    continue;
                }
                // An emitter seen for the first time gets `now`, which makes its age zero this
                // frame.
                long first = SEEN.getOrDefault(emitter, now);
                alive.put(emitter, first);
                if (loop) {
                    // Only looping effects are finished by age, and never one a caller
                    // still holds. Long.MIN_VALUE marks one already asked to finish.
                    if (first != Long.MIN_VALUE && now - first > loopMillis && !EffekMarks.held(emitter)) {
                        try {
                            EffekFinalizationHandler.finalize(definition, emitter);
                        } catch (RuntimeException bad) {
                            emitter.stop();
                        }
                        // Kept as Long.MIN_VALUE in SEEN, so the same emitter is not asked to
                        // finish again on later frames.
                        alive.put(emitter, Long.MIN_VALUE);
                        stopped++;
                        count("loop", id);
                    }
                    continue;
                }
                oneShots.add(new Object[] {emitter, first, id});
            }
        }

        // SEEN keeps only this frame's survivors, so emitters that no longer exist are forgotten.
        // Stopped secondary emitters are never kept.
        SEEN.clear();
        SEEN.putAll(alive);

        // The count includes looping emitters, but only one-shots can be stopped, so fewer than
        // `over` may be stopped.
        int over = alive.size() - cap();
        if (over > 0 && !oneShots.isEmpty()) {
            // Oldest first.
            oneShots.sort((l, r) -> Long.compare((Long) l[1], (Long) r[1]));
            for (int i = 0; i < Math.min(over, oneShots.size()); i++) {
                ParticleEmitter emitter = (ParticleEmitter) oneShots.get(i)[0];
                emitter.stop();
                // Not carried into the next frame; if it still exists then, it is seen as new.
                SEEN.remove(emitter);
                stopped++;
                count("cap", (String) oneShots.get(i)[2]);
            }
        }
    }
}
