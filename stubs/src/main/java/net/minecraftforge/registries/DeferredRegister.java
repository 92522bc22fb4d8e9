// Stand-in for Forge 47's net.minecraftforge.registries.DeferredRegister: only what Inkwright uses; not the real class.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Supplier;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.IEventBus;

/**
 * Queues entries by name; when the mod bus fires RegisterEvent for its registry, it creates each entry from its
 * supplier and puts it into the registry (the vanilla one behind BuiltInRegistries.byKey).
 */
public class DeferredRegister<T> {
    private final ResourceKey<? extends Registry<T>> registryKey;
    private final String modid;
    private final Map<RegistryObject<T>, Supplier<? extends T>> entries = new LinkedHashMap<>();
    private final Set<RegistryObject<T>> entriesView = Collections.unmodifiableSet(entries.keySet());
    private Supplier<RegistryBuilder<T>> registryFactory;
    private IForgeRegistry<T> customRegistry;
    private boolean seenRegisterEvent;
    private boolean registeredOnBus;

    private DeferredRegister(ResourceKey<? extends Registry<T>> registryKey, String modid) {
        this.registryKey = registryKey;
        this.modid = modid;
        RegistryEvents.noteRegistry(registryKey);
    }

    public static <B> DeferredRegister<B> create(IForgeRegistry<B> reg, String modid) {
        return new DeferredRegister<>(reg.getRegistryKey(), modid);
    }

    public static <B> DeferredRegister<B> create(ResourceKey<? extends Registry<B>> key, String modid) {
        return new DeferredRegister<>(key, modid);
    }

    public static <B> DeferredRegister<B> create(ResourceLocation registryName, String modid) {
        return new DeferredRegister<>(ResourceKey.createRegistryKey(registryName), modid);
    }

    @SuppressWarnings("unchecked")
    public <I extends T> RegistryObject<I> register(String name, Supplier<? extends I> sup) {
        if (seenRegisterEvent) throw new IllegalStateException("Cannot register new entries to DeferredRegister after RegisterEvent has been fired.");
        if (name == null || sup == null) throw new NullPointerException("name or supplier is null");
        ResourceLocation key = new ResourceLocation(modid, name);
        RegistryObject<I> ret = RegistryObject.create(key, registryKey);
        if (entries.putIfAbsent((RegistryObject<T>) ret, sup) != null) {
            throw new IllegalArgumentException("Duplicate registration " + name);
        }
        return ret;
    }

    public <I extends T> RegistryObject<I> register(String name, Function<ResourceLocation, ? extends I> func) {
        ResourceLocation key = new ResourceLocation(modid, name);
        return register(name, () -> func.apply(key));
    }

    /** Declares a new (custom) registry under this register's name, made when NewRegistryEvent fires. */
    public Supplier<IForgeRegistry<T>> makeRegistry(Supplier<RegistryBuilder<T>> sup) {
        if (registryFactory != null) throw new IllegalStateException("Cannot create a registry twice: " + registryKey);
        registryFactory = sup;
        return () -> customRegistry;
    }

    public void register(IEventBus bus) {
        if (registeredOnBus) throw new IllegalStateException("DeferredRegister for " + registryKey + " attached twice");
        registeredOnBus = true;
        bus.addListener(EventPriority.NORMAL, false, RegisterEvent.class, this::addEntries);
        if (registryFactory != null) bus.addListener(EventPriority.NORMAL, false, NewRegistryEvent.class, this::createRegistry);
    }

    private void createRegistry(NewRegistryEvent event) {
        RegistryBuilder<T> builder = registryFactory.get();
        builder.setName(registryKey.m_135782_());
        event.create(builder, made -> customRegistry = made);
    }

    @SuppressWarnings("unchecked")
    private void addEntries(RegisterEvent event) {
        if (!event.getRegistryKey().equals(registryKey)) return;
        seenRegisterEvent = true;
        MappedRegistry<T> registry = BuiltInRegistries.byKey(registryKey);
        for (Map.Entry<RegistryObject<T>, Supplier<? extends T>> e : entries.entrySet()) {
            T value = e.getValue().get();
            if (value == null) throw new NullPointerException("Supplier for " + e.getKey().getId() + " gave null");
            registry.registerValue(e.getKey().getId(), value);
            e.getKey().updateReference(value);
        }
    }

    public Collection<RegistryObject<T>> getEntries() {
        // Gives a copy made now, so later registrations do not show in it; Forge returns an
        // unmodifiable live view of the entries.
        return new ArrayList<>(entriesView);
    }

    public ResourceKey<? extends Registry<T>> getRegistryKey() {
        return registryKey;
    }

    public ResourceLocation getRegistryName() {
        return registryKey.m_135782_();
    }

    public String getNamespace() {
        return modid;
    }
}
