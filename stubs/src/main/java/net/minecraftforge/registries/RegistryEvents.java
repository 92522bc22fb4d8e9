// Stand-in host part of Forge 47's registry loading (the launcher fires the registry events through it); not a real Forge class.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.IEventBus;

/** Host-internal: fires NewRegistryEvent, then RegisterEvent for every known registry (blocks, items first). */
public final class RegistryEvents {
    private static final Set<ResourceKey<? extends Registry<?>>> KNOWN = new LinkedHashSet<>();

    private RegistryEvents() {}

    static synchronized void noteRegistry(ResourceKey<? extends Registry<?>> key) {
        KNOWN.add(key);
    }

    /** Host-internal: posts NewRegistryEvent, then one RegisterEvent per registry, on each of the given mod buses. */
    public static void fireAll(List<? extends IEventBus> modBuses) {
        ForgeRegistries.BLOCKS.getRegistryKey();
        for (IEventBus bus : modBuses) bus.post(new NewRegistryEvent());
        List<ResourceKey<? extends Registry<?>>> order = new ArrayList<>();
        order.add(Registries.f_256747_);
        order.add(Registries.f_256913_);
        synchronized (RegistryEvents.class) {
            for (ResourceKey<? extends Registry<?>> k : KNOWN) if (!order.contains(k)) order.add(k);
        }
        for (ResourceKey<? extends Registry<?>> key : order) {
            RegisterEvent event = new RegisterEvent(key);
            for (IEventBus bus : modBuses) bus.post(event);
        }
    }
}
