// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.client.EffectDefinition: only what Inkwright uses; not the real class. One loaded effect: a manager per emitter type and the emitters played from it (named or not).
package mod.chloeprime.aaaparticles.api.client;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerEffect;
import mod.chloeprime.aaaparticles.api.client.effekseer.EffekseerManager;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import net.minecraft.resources.ResourceLocation;

public class EffectDefinition {
    private static final Map<ParticleEmitter.Type, EffekseerManager> MANAGERS = new EnumMap<>(ParticleEmitter.Type.class);

    private final EffekseerEffect effect;
    private final Map<ParticleEmitter.Type, Map<ResourceLocation, ParticleEmitter>> emitters = new EnumMap<>(ParticleEmitter.Type.class);

    public EffectDefinition(EffekseerEffect effect) {
        this.effect = effect;
        for (ParticleEmitter.Type type : ParticleEmitter.Type.values()) emitters.put(type, new LinkedHashMap<>());
    }

    public EffekseerEffect getEffect() {
        return effect;
    }

    public EffekseerManager getManager(ParticleEmitter.Type type) {
        synchronized (MANAGERS) {
            return MANAGERS.computeIfAbsent(type, t -> {
                EffekseerManager manager = new EffekseerManager();
                manager.init(8000);
                return manager;
            });
        }
    }

    public ParticleEmitter play(ParticleEmitter.Type type) {
        return play(type, new ResourceLocation("aaa_particles", "anonymous/" + UUID.randomUUID()));
    }

    public ParticleEmitter play(ParticleEmitter.Type type, ResourceLocation name) {
        prune();
        Map<ResourceLocation, ParticleEmitter> container = emitters.get(type);
        ParticleEmitter old = container.remove(name);
        if (old != null) old.stop();
        ParticleEmitter emitter = getManager(type).createParticle(effect, type);
        container.put(name, emitter);
        return emitter;
    }

    public Optional<ParticleEmitter> getNamedEmitter(ParticleEmitter.Type type, ResourceLocation name) {
        prune();
        return Optional.ofNullable(emitters.get(type).get(name));
    }

    public Stream<ParticleEmitter> emitters() {
        prune();
        List<ParticleEmitter> all = new ArrayList<>();
        for (Map<ResourceLocation, ParticleEmitter> container : emitters.values()) all.addAll(container.values());
        return all.stream();
    }

    public Stream<ParticleEmitter> emitters(ParticleEmitter.Type type) {
        prune();
        return List.copyOf(emitters.get(type).values()).stream();
    }

    public Stream<Map<ResourceLocation, ParticleEmitter>> emitterContainers() {
        prune();
        return emitters.values().stream();
    }

    /** Host-internal: forgets an emitter (it is stopped too). */
    public void remove(ParticleEmitter emitter) {
        emitter.stop();
        for (Map<ResourceLocation, ParticleEmitter> container : emitters.values()) container.values().remove(emitter);
    }

    /** Host-internal: stops and forgets every emitter. */
    public void stopAll() {
        for (Map<ResourceLocation, ParticleEmitter> container : emitters.values()) {
            for (ParticleEmitter emitter : container.values()) emitter.stop();
            container.clear();
        }
    }

    private void prune() {
        for (Map<ResourceLocation, ParticleEmitter> container : emitters.values()) {
            container.values().removeIf(emitter -> !emitter.exists());
        }
    }
}
