// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.common.network.S2CAddParticle: only what Inkwright uses; not the real class. The play message: an emitter info written to and read from a buffer; applying it plays the emitter on the client's effect table.
package mod.chloeprime.aaaparticles.common.network;

import java.util.Optional;
import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.api.common.DynamicParameter;
import mod.chloeprime.aaaparticles.api.common.ParticleEmitterInfo;
import net.minecraft.network.FriendlyByteBuf;

public class S2CAddParticle extends ParticleEmitterInfo {
    public S2CAddParticle(FriendlyByteBuf buf) {
        super(buf);
    }

    /** Host-internal: plays the emitter this message asks for (WORLD type) and returns it. */
    public ParticleEmitter apply() {
        EffectHolder holder = EffectRegistry.get(effek);
        Optional<EffectDefinition> known = holder.lazyGet();
        if (known.isEmpty()) known = holder.load().join();
        EffectDefinition definition = known.orElseThrow();
        ParticleEmitter emitter = hasEmitterName()
                ? definition.play(ParticleEmitter.Type.WORLD, emitterName)
                : definition.play(ParticleEmitter.Type.WORLD);
        if (isPositionSet()) emitter.setPosition((float) position.f_82479_, (float) position.f_82480_, (float) position.f_82481_);
        if (isRotationSet()) emitter.setRotation((float) rotation.f_82479_, (float) rotation.f_82480_, (float) rotation.f_82481_);
        if (isScaleSet()) emitter.setScale((float) scale.f_82479_, (float) scale.f_82480_, (float) scale.f_82481_);
        emitter.setSpeed(speed);
        for (DynamicParameter p : parameters) emitter.setDynamicInput(p.index(), p.value());
        return emitter;
    }
}
