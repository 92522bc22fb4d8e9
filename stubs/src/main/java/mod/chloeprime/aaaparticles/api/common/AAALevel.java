// Stand-in for AAAParticles' mod.chloeprime.aaaparticles.api.common.AAALevel: only what Inkwright uses; not the real class. Plays are written as S2CAddParticle messages, recorded, and handed at once to the client's receiver of them in Architectury's S2C table (one process).
package mod.chloeprime.aaaparticles.api.common;

import dev.architectury.networking.forge.NetworkManagerImpl;
import io.netty.buffer.Unpooled;
import java.util.ArrayList;
import java.util.List;
import mod.chloeprime.aaaparticles.api.client.EffectRegistry;
import mod.chloeprime.aaaparticles.api.client.effekseer.ParticleEmitter;
import mod.chloeprime.aaaparticles.common.network.S2CAddParticle;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

public final class AAALevel {
    private static final int KEPT = 512;
    private static final List<S2CAddParticle> SENT = new ArrayList<>();

    private AAALevel() {
    }

    public static void addParticle(Level level, ParticleEmitterInfo info) {
        addParticle(level, 32.0, info);
    }

    public static void addParticle(Level level, double distance, ParticleEmitterInfo info) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        info.encode(buf);
        S2CAddParticle message = new S2CAddParticle(new FriendlyByteBuf(buf.duplicate()));
        synchronized (SENT) {
            SENT.add(message);
            if (SENT.size() > KEPT) SENT.remove(0);
        }
        NetworkManagerImpl.S2C.get(S2CAddParticle.ID).receive(buf, null);
    }

    public static void setParameterFor(ServerPlayer player, ParticleEmitter.Type type, ResourceLocation effek,
                                       ResourceLocation emitterName, DynamicParameter[] parameters) {
        EffectRegistry.get(effek).lazyGet()
                .flatMap(definition -> definition.getNamedEmitter(type, emitterName))
                .ifPresent(emitter -> {
                    for (DynamicParameter p : parameters) emitter.setDynamicInput(p.index(), p.value());
                });
    }

    /** Host-internal: the plays sent so far (the latest 512). */
    public static List<S2CAddParticle> sentPlays() {
        synchronized (SENT) {
            return List.copyOf(SENT);
        }
    }
}
