// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.client.internal.EffekFinalizationHandler: only what Inkwright uses; not the real class.
package mod.chloeprime.aaaparticles.client.internal;

import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;

public final class EffekFinalizationHandler {
    private EffekFinalizationHandler() {
    }

    /** Ends an emitter for good: stopped and forgotten by its definition. */
    public static void finalize(EffectDefinition definition, ParticleEmitter emitter) {
        if (definition != null) definition.remove(emitter);
        else emitter.stop();
    }
}
