// Stand-in for Forge 47's net.minecraftforge.registries.RegisterEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.registries;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.ModLoadingContext;
import net.minecraftforge.fml.event.IModBusEvent;

/** Fired on each mod bus once per registry; entries registered here go into that registry. */
public class RegisterEvent extends Event implements IModBusEvent {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /**
     * For any key this returns a fresh view over the vanilla registry, and building it also
     * records the key with RegistryEvents. Forge instead returns null when the event's registry is
     * not a Forge registry.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> IForgeRegistry<T> getForgeRegistry() {
        return new ForgeRegistry<>((ResourceKey) registryKey);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T> Registry<T> getVanillaRegistry() {
        return BuiltInRegistries.byKey((ResourceKey) registryKey);
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, ResourceLocation name, Supplier<T> valueSupplier) {
        if (registryKey.equals(key)) BuiltInRegistries.byKey(key).registerValue(name, valueSupplier.get());
    }

    public <T> void register(ResourceKey<? extends Registry<T>> key, Consumer<RegisterHelper<T>> consumer) {
        if (!registryKey.equals(key)) return;
        MappedRegistry<T> registry = BuiltInRegistries.byKey(key);
        consumer.accept(new RegisterHelper<>() {
            @Override
            public void register(String name, T value) {
                register(new ResourceLocation(ModLoadingContext.get().getActiveNamespace(), name), value);
            }

            @Override
            public void register(ResourceLocation name, T value) {
                registry.registerValue(name, value);
            }

            @Override
            public void register(ResourceKey<T> k, T value) {
                register(k.m_135782_(), value);
            }
        });
    }

    public interface RegisterHelper<T> {
        void register(String name, T value);

        void register(ResourceLocation name, T value);

        void register(ResourceKey<T> key, T value);
    }
}
