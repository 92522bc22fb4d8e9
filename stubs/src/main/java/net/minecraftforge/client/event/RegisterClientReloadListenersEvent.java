// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterClientReloadListenersEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.server.packs.resources.PreparableReloadListener;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Reload listeners the client runs when it loads (and reloads) its resources. */
public class RegisterClientReloadListenersEvent extends Event implements IModBusEvent {
    private final List<PreparableReloadListener> listeners = new ArrayList<>();

    public RegisterClientReloadListenersEvent() {}

    public void registerReloadListener(PreparableReloadListener reloadListener) {
        listeners.add(reloadListener);
    }

    /** Host-internal: the listeners registered, in order. */
    public List<PreparableReloadListener> listeners() {
        return Collections.unmodifiableList(listeners);
    }
}
