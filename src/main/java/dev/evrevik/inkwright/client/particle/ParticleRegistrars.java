/*
 * Registers the client particle providers on the mod event bus. Each mod particle type is paired
 * with the provider factory of its particle class. MOTE, SHARD and MARK all share MoteParticle's
 * provider, and each of the other types has its own class.
 */
package dev.evrevik.inkwright.client.particle;

import dev.evrevik.inkwright.common.registry.ModParticles;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT,
        bus = Mod.EventBusSubscriber.Bus.MOD)
public final class ParticleRegistrars {

    private ParticleRegistrars() {}

    @SubscribeEvent
    public static void registerParticles(RegisterParticleProvidersEvent event) {
        // Each provider factory receives the sprite set registered for that type.
        event.registerSpriteSet(ModParticles.MOTE.get(), MoteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SHARD.get(), MoteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.GRAIN.get(), GrainParticle.Provider::new);
        event.registerSpriteSet(ModParticles.MARK.get(), MoteParticle.Provider::new);
        event.registerSpriteSet(ModParticles.SCRIPT.get(), ScriptParticle.Provider::new);
        event.registerSpriteSet(ModParticles.BEAD.get(), InkBeadParticle.Provider::new);
        event.registerSpriteSet(ModParticles.FILING.get(), FilingParticle.Provider::new);
        event.registerSpriteSet(ModParticles.EMBER.get(), EmberParticle.Provider::new);
        event.registerSpriteSet(ModParticles.VEIL.get(), VeilParticle.Provider::new);
    }
}
