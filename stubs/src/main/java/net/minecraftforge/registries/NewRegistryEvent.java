// Stand-in for Forge 47's net.minecraftforge.registries.NewRegistryEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.event.IModBusEvent;

/** Fired on each mod bus before any RegisterEvent; registries declared here are made at once. */
public class NewRegistryEvent extends Event implements IModBusEvent {
    public NewRegistryEvent() {}

    public <V> Supplier<IForgeRegistry<V>> create(RegistryBuilder<V> builder) {
        return create(builder, null);
    }

    public <V> Supplier<IForgeRegistry<V>> create(RegistryBuilder<V> builder, Consumer<IForgeRegistry<V>> onFill) {
        if (builder.getName() == null) throw new IllegalArgumentException("RegistryBuilder has no name");
        ResourceKey<Registry<V>> key = ResourceKey.createRegistryKey(builder.getName());
        ForgeRegistry<V> registry = new ForgeRegistry<>(key);
        registry.vanilla();
        RegistryEvents.noteRegistry(key);
        if (onFill != null) onFill.accept(registry);
        return () -> registry;
    }
}
