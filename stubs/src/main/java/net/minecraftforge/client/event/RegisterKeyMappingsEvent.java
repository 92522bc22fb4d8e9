// Stand-in for Forge 47's net.minecraftforge.client.event.RegisterKeyMappingsEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.client.KeyMapping;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Key mappings registered here are kept in order; the client adds them to its options. */
public class RegisterKeyMappingsEvent extends Event implements IModBusEvent {
    private final List<KeyMapping> mappings = new ArrayList<>();

    public RegisterKeyMappingsEvent() {}

    public void register(KeyMapping key) {
        mappings.add(key);
    }

    /** Host-internal: the key mappings registered so far. */
    public List<KeyMapping> mappings() {
        return Collections.unmodifiableList(mappings);
    }
}
