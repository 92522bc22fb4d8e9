/*
 * Registers nine particle types under the "inkwright" namespace, and every one is built by the
 * same factory, so all of them carry MoteOptions as their data. Only the PARTICLES deferred
 * register is declared here. It must be attached to the mod event bus elsewhere, and each entry's
 * supplier runs only when that registry event fires.
 */
package dev.evrevik.inkwright.common.registry;

import com.mojang.serialization.Codec;

import dev.evrevik.inkwright.common.particle.MoteOptions;

import net.minecraft.core.particles.ParticleType;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

public final class ModParticles {
    private ModParticles() {}

    /**
     * Collects the nine entries below. Nothing in this class attaches it to an event bus, so a
     * caller has to do that before any RegistryObject here resolves.
     */
    public static final DeferredRegister<ParticleType<?>> PARTICLES =
            DeferredRegister.create(ForgeRegistries.PARTICLE_TYPES, "inkwright");

    public static final RegistryObject<ParticleType<MoteOptions>> MOTE =
            PARTICLES.register("mote", ModParticles::moteType);

    public static final RegistryObject<ParticleType<MoteOptions>> SHARD =
            PARTICLES.register("shard", ModParticles::moteType);

    public static final RegistryObject<ParticleType<MoteOptions>> GRAIN =
            PARTICLES.register("grain", ModParticles::moteType);

    public static final RegistryObject<ParticleType<MoteOptions>> MARK =
            PARTICLES.register("mark", ModParticles::moteType);

    public static final RegistryObject<ParticleType<MoteOptions>> SCRIPT =
            PARTICLES.register("script", ModParticles::moteType);

    public static final RegistryObject<ParticleType<MoteOptions>> BEAD =
            PARTICLES.register("bead", ModParticles::moteType);

    public static final RegistryObject<ParticleType<MoteOptions>> FILING =
            PARTICLES.register("filing", ModParticles::moteType);

    public static final RegistryObject<ParticleType<MoteOptions>> EMBER =
            PARTICLES.register("ember", ModParticles::moteType);

    public static final RegistryObject<ParticleType<MoteOptions>> VEIL =
            PARTICLES.register("veil", ModParticles::moteType);

    /**
     * Returns a new ParticleType on each call, so each registered name gets its own instance. The
     * false flag goes straight to ParticleType's constructor, and MoteOptions.DESERIALIZER is the
     * reader it uses.
     */
    private static ParticleType<MoteOptions> moteType() {
        return new ParticleType<>(false, MoteOptions.DESERIALIZER) {
            // Returns MoteOptions.CODEC, so this type reads its data through both
            // MoteOptions.CODEC and MoteOptions.DESERIALIZER.
            @Override
            public Codec<MoteOptions> m_7652_() {
                return MoteOptions.CODEC;
            }
        };
    }
}
