// Stand-in for Forge 47's net.minecraftforge.registries.RegistryObject: only what Inkwright uses; not the real class.
package net.minecraftforge.registries;

import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/** A reference to a registry entry by name; it answers once the entry is in its registry. */
public final class RegistryObject<T> implements Supplier<T> {
    private final ResourceLocation name;
    private final ResourceKey<? extends Registry<T>> registryKey;
    private T value;

    private RegistryObject(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        this.name = name;
        this.registryKey = registryKey;
    }

    public static <T, U extends T> RegistryObject<U> of(ResourceLocation name, IForgeRegistry<T> registry) {
        return create(name, registry.getRegistryKey());
    }

    public static <T, U extends T> RegistryObject<U> create(ResourceLocation name, ResourceKey<? extends Registry<T>> registryKey) {
        @SuppressWarnings("unchecked")
        ResourceKey<? extends Registry<U>> key = (ResourceKey<? extends Registry<U>>) (ResourceKey<?>) registryKey;
        return new RegistryObject<>(name, key);
    }

    /** Host-internal: the value just registered under this name. */
    void updateReference(T registered) {
        value = registered;
    }

    /**
     * The value is read lazily from the vanilla registry and kept once found, so it appears as
     * soon as anything registers that name. In Forge the value is filled only when references are
     * updated after registration, so an entry that exists can still read as absent until then.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private T lookup() {
        if (value == null) {
            Registry<T> reg = (Registry<T>) BuiltInRegistries.byKey((ResourceKey) registryKey);
            if (reg.m_7804_(name)) value = reg.m_7745_(name);
        }
        return value;
    }

    @Override
    public T get() {
        T v = lookup();
        Objects.requireNonNull(v, () -> "Registry Object not present: " + name);
        return v;
    }

    public ResourceLocation getId() {
        return name;
    }

    @SuppressWarnings("unchecked")
    public ResourceKey<T> getKey() {
        return ResourceKey.m_135785_((ResourceKey<? extends Registry<T>>) registryKey, name);
    }

    public boolean isPresent() {
        return lookup() != null;
    }

    public void ifPresent(Consumer<? super T> consumer) {
        if (isPresent()) consumer.accept(get());
    }

    public T orElse(T other) {
        return isPresent() ? get() : other;
    }

    public T orElseThrow() {
        if (!isPresent()) throw new NoSuchElementException("Registry Object not present: " + name);
        return get();
    }

    public Optional<Holder<T>> getHolder() {
        if (!isPresent()) return Optional.empty();
        @SuppressWarnings({"unchecked", "rawtypes"})
        Registry<T> reg = (Registry<T>) BuiltInRegistries.byKey((ResourceKey) registryKey);
        return Optional.of(reg.m_263177_(get()));
    }

    public Optional<T> asOptional() {
        return Optional.ofNullable(lookup());
    }

    @Override
    public boolean equals(Object o) {
        return this == o || (o instanceof RegistryObject<?> r && r.name.equals(name) && r.registryKey == registryKey);
    }

    @Override
    public int hashCode() {
        return name.hashCode();
    }

    @Override
    public String toString() {
        return "RegistryObject[" + name + "]";
    }
}
