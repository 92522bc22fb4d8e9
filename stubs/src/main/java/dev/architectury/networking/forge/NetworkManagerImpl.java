// Stand-in for Architectury's dev.architectury.networking.forge.NetworkManagerImpl: only what Inkwright uses; not the real class. The client's receivers of server-to-client messages, by message id.
package dev.architectury.networking.forge;

import dev.architectury.networking.NetworkManager;
import java.util.HashMap;
import java.util.Map;
import mod.chloeprime.aaaparticles.common.network.S2CAddParticle;
import net.minecraft.resources.ResourceLocation;

public final class NetworkManagerImpl {
    public static final Map<ResourceLocation, NetworkManager.NetworkReceiver> S2C = new HashMap<>();

    static {
        // Host-internal: AAAParticles, supplied with this stand-in, registers its receiver as it loads, before
        // anything reads the table.
        S2CAddParticle.register();
    }

    private NetworkManagerImpl() {
    }
}
