package dev.evrevik.inkwright.client.vfx;

import dev.evrevik.inkwright.common.spell.Effek;

import java.util.Optional;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.client.internal.EffekFinalizationHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The looping Effekseer effects and the ways they get ended. */
public final class EffekLoops {

    private static final Logger LOGGER = LoggerFactory.getLogger("Inkwright/EffekLoops");

    /** {@code -Dinkwright.vfxprobe=true} logs each stop. */
    private static final boolean PROBE = Boolean.getBoolean("inkwright.vfxprobe");

    /**
     * Shared by stopAll, stop and advance and never cleared: only the first failure among them is
     * logged, and later ones pass silently.
     */
    private static boolean complained;

    private EffekLoops() {
    }

    /**
     * Ends every world emitter of every loaded effect.
     *
     * <p>Returns how many emitters were finalized.</p>
     */
    public static int stopAll() {
        int ended = 0;
        for (String id : Effek.ids()) {
            Effek.Entry entry = Effek.entry(id);
            if (entry == null) {
                continue;
            }
            try {
                EffectHolder holder = EffectRegistry.get(entry.resource());
                if (holder == null) {
                    continue;
                }
                Optional<EffectDefinition> known = holder.lazyGet();
                if (known.isEmpty()) {
                    continue; // Still loading, so nothing can be running in it yet.
                }
                EffectDefinition definition = known.get();
                // Collected to a list first, so emitters are finalized only after the stream over
                // them is done.
                for (ParticleEmitter running : definition.emitters(ParticleEmitter.Type.WORLD).toList()) {
                    EffekFinalizationHandler.finalize(definition, running);
                    ended++;
                }
            } catch (RuntimeException bad) {
                if (!complained) {
                    complained = true;
                    LOGGER.warn("Inkwright: could not stop every Effekseer loop", bad);
                }
            }
        }
        return ended;
    }

    /**
     * Ends one loop: the world emitter named for the handle is finalized. An id or handle that is not found
     * costs nothing.
     *
     * @param id     the effect's id
     * @param handle the handle the loop was played with
     */
    public static void stop(String id, int handle) {
        // A handle of 0 is taken as no loop.
        if (id == null || id.isEmpty() || handle == 0) {
            return;
        }
        Effek.Entry entry = Effek.entry(id);
        if (entry == null) {
            return;
        }
        try {
            EffectHolder holder = EffectRegistry.get(entry.resource());
            if (holder == null) {
                return;
            }
            Optional<EffectDefinition> known = holder.lazyGet();
            if (known.isEmpty()) {
                return;
            }
            EffectDefinition definition = known.get();
            // The loop's emitter is looked up by the name Effek.loopName gives its handle; no
            // match returns quietly.
            Optional<ParticleEmitter> running = definition.getNamedEmitter(ParticleEmitter.Type.WORLD, Effek.loopName(handle));
            if (PROBE) {
                LOGGER.info("VFX_PROBE stop {} handle {} found {} emitters {}", id, handle, running.isPresent(),
                        definition.emitters(ParticleEmitter.Type.WORLD).count());
            }
            if (running.isEmpty()) {
                return;
            }
            EffekFinalizationHandler.finalize(definition, running.get());
        } catch (RuntimeException bad) {
            if (!complained) {
                complained = true;
                LOGGER.error("Inkwright: an Effekseer loop could not be stopped: {}", bad.toString());
            }
        }
    }

    /**
     * Moves a running loop's progress on to where it would be had it started {@code ticks} ago: 3 progress
     * steps a tick, capped at {@link #CATCH_UP}.
     */
    public static void advance(String id, int handle, int ticks) {
        // Zero or negative ticks leave the loop where it is.
        if (ticks <= 0 || id == null || id.isEmpty() || handle == 0) {
            return;
        }
        Effek.Entry entry = Effek.entry(id);
        if (entry == null) {
            return;
        }
        try {
            EffectHolder holder = EffectRegistry.get(entry.resource());
            // A holder missing from the registry is handled the same as one still loading.
            Optional<EffectDefinition> known = holder == null ? Optional.empty() : holder.lazyGet();
            if (known.isEmpty()) {
                return; // Not loaded: there is nothing to move on.
            }
            Optional<ParticleEmitter> running = known.get()
                    .getNamedEmitter(ParticleEmitter.Type.WORLD, Effek.loopName(handle));
            // Three progress steps per tick, capped: 20 ticks give 60, 60 ticks give 180, and 100
            // ticks still give 180.
            running.ifPresent(emitter -> emitter.setProgress(Math.min(CATCH_UP, ticks * 3)));
        } catch (RuntimeException bad) {
            if (!complained) {
                complained = true;
                LOGGER.error("Inkwright: a standing play could not be moved on: {}", bad.toString());
            }
        }
    }

    /** The most progress a loop is moved on to. */
    public static final int CATCH_UP = 180;
}
