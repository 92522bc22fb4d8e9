package dev.evrevik.inkwright.common.binder;

import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The binder's lifecycle hooks, kept apart from {@link Binders}: forgets a player's binder state when
 * they log out, and all of it when the server stops.
 */
@Mod.EventBusSubscriber(modid = "inkwright")
public final class BinderHooks {
    private BinderHooks() {}

    @SubscribeEvent
    public static void binderWrightLeft(PlayerEvent.PlayerLoggedOutEvent event) {
        // State is keyed by the player's UUID, so only that player's entries go.
        Binders.forget(event.getEntity().m_20148_());
    }

    @SubscribeEvent
    public static void binderServerStopped(ServerStoppedEvent event) {
        // Clears everything held by Binders when the server stops, so none of it carries over to
        // the next server started in the same game.
        Binders.forgetAll();
    }
}
