// Stand-in for Forge 47's net.minecraftforge.registries.ForgeRegistry: a Forge view over a vanilla registry; not the real class.
package net.minecraftforge.registries;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

/**
 * Every Forge registry is a view of the static vanilla registry with the same key (BuiltInRegistries.byKey), so the
 * Forge and vanilla views always agree. Custom registries (RegistryBuilder) get a registry of their own the same way.
 */
public class ForgeRegistry<V> implements IForgeRegistry<V> {
    private final ResourceKey<Registry<V>> key;

    public ForgeRegistry(ResourceKey<Registry<V>> key) {
        this.key = key;
        RegistryEvents.noteRegistry(key);
    }

    /** Host-internal: the vanilla registry behind this view. */
    public MappedRegistry<V> vanilla() {
        return BuiltInRegistries.byKey(key);
    }

    @Override
    public ResourceKey<Registry<V>> getRegistryKey() {
        return key;
    }

    @Override
    public ResourceLocation getRegistryName() {
        return key.m_135782_();
    }

    @Override
    public void register(String name, V value) {
        register(new ResourceLocation(ModNames.namespaceOf(name), ModNames.pathOf(name)), value);
    }

    @Override
    public void register(ResourceLocation name, V value) {
        vanilla().registerValue(name, value);
    }

    @Override
    public boolean containsKey(ResourceLocation name) {
        return vanilla().m_7804_(name);
    }

    @Override
    public boolean containsValue(V value) {
        return vanilla().m_7854_(value).isPresent();
    }

    @Override
    public boolean isEmpty() {
        return vanilla().m_6566_().isEmpty();
    }

    @Override
    public V getValue(ResourceLocation name) {
        return vanilla().m_7745_(name);
    }

    @Override
    public ResourceLocation getKey(V value) {
        return vanilla().m_7981_(value);
    }

    @Override
    public Optional<ResourceKey<V>> getResourceKey(V value) {
        return vanilla().m_7854_(value);
    }

    @Override
    public Set<ResourceLocation> getKeys() {
        return vanilla().m_6566_();
    }

    @Override
    public Collection<V> getValues() {
        Collection<V> out = new ArrayList<>();
        for (V v : vanilla()) out.add(v);
        return out;
    }

    @Override
    public Set<Map.Entry<ResourceKey<V>, V>> getEntries() {
        return vanilla().m_6579_();
    }

    @Override
    public Iterator<V> iterator() {
        return getValues().iterator();
    }

    @Override
    public String toString() {
        return "ForgeRegistry[" + key.m_135782_() + "]";
    }
}
