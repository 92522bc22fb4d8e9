package dev.evrevik.inkwright.client;

import dev.evrevik.inkwright.common.item.arms.Hoard;

import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Clears the client's per-world caches when leaving a world and again when
 * joining one, so nothing from the previous world carries over.
 */
@Mod.EventBusSubscriber(modid = "inkwright", value = Dist.CLIENT)
public final class ClientWeftEvents {

    private ClientWeftEvents() {}

    /** Leaving a world: drop every client-side cache. */
    @SubscribeEvent
    public static void onLoggingOut(ClientPlayerNetworkEvent.LoggingOut event) {
        // Keep this list the same as the one in onLoggingIn. A cache added to one handler and not
        // the other would carry stale entries across a world change.
        ClientChunkWeft.forget();
        ClientStrain.clear();
        ClientCrestGlow.forget();
        ClientLimbs.forget();
        SocketBlood.forget();
        ClientInitiation.clear();
        ClientDrafts.clear();
        ClientStances.clear();
        Hoard.forget();
    }

    /** Joining a world: the same reset, so the new world starts from empty caches. */
    @SubscribeEvent
    public static void onLoggingIn(ClientPlayerNetworkEvent.LoggingIn event) {
        // This repeats the logout reset, so the caches are empty on entering a world even if the
        // last logout reset did not run.
        ClientChunkWeft.forget();
        ClientStrain.clear();

        ClientCrestGlow.forget();

        ClientLimbs.forget();
        SocketBlood.forget();
        ClientInitiation.clear();
        ClientDrafts.clear();
        ClientStances.clear();
        Hoard.forget();
    }
}
