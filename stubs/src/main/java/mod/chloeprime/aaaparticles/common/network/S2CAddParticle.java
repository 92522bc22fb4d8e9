// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.common.network.S2CAddParticle: only what Inkwright uses; not the real class. The play message: an emitter info written to and read from a buffer; its receiver in Architectury's S2C table reads it and applies it, which plays the emitter on the client's effect table.
package mod.chloeprime.aaaparticles.common.network;

import dev.architectury.networking.forge.NetworkManagerImpl;
import java.nio.charset.StandardCharsets;
import java.util.Optional;
import java.util.UUID;
import mod.chloeprime.aaaparticles.api.client.EffectDefinition;
import mod.chloeprime.aaaparticles.api.client.EffectHolder;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.api.common.DynamicParameter;
import mod.chloeprime.aaaparticles.api.common.ParticleEmitterInfo;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;

public class S2CAddParticle extends ParticleEmitterInfo {
    /** Host-internal: the message's id, its path the 32 hex digits of the name UUID of this class's name. */
    public static final ResourceLocation ID = new ResourceLocation("aaa_particles", UUID.nameUUIDFromBytes(
            S2CAddParticle.class.getName().getBytes(StandardCharsets.UTF_8)).toString().replace("-", ""));

    public S2CAddParticle(FriendlyByteBuf buf) {
        super(buf);
    }

    /** Host-internal: registers the client's receiver of the message, which reads it and applies it. */
    public static void register() {
        NetworkManagerImpl.S2C.put(ID, (buf, context) -> new S2CAddParticle(buf).apply());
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
