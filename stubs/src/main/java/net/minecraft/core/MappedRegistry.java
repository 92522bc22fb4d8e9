// Stand-in for Minecraft 1.20.1's net.minecraft.core.MappedRegistry: only what Inkwright uses; not the real class.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

/** A registry holding id <-> value maps for real. Host-internal: {@link #registerValue}, {@link #bindTag}. */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final ResourceLocation defaultId;
    private final Map<ResourceLocation, Holder.Reference<T>> byId = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final List<Holder.Reference<T>> byNumber = new ArrayList<>();
    private final Map<TagKey<T>, Set<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) {
        this(key, null);
    }

    /** A registry whose missing lookups answer the value registered under defaultId (like items/blocks: air). */
    public MappedRegistry(ResourceKey<? extends Registry<T>> key, ResourceLocation defaultId) {
        this.key = key;
        this.defaultId = defaultId;
    }

    /** Host-internal: puts value under id (replacing any earlier value for that id) and returns it. */
    public synchronized T registerValue(ResourceLocation id, T value) {
        // A repeated id rebinds the existing holder and keeps its numeric id, where the game's
        // registration rejects a duplicate key.
        if (value == null) throw new IllegalArgumentException("null value for " + id + " in " + key);
        Holder.Reference<T> old = byId.get(id);
        if (old != null) {
            byValue.remove(old.m_203334_());
            old.bindValue(value);
            byValue.put(value, old);
            return value;
        }
        Holder.Reference<T> holder = new Holder.Reference<>(this, ResourceKey.m_135785_(key, id), value, byNumber.size());
        byId.put(id, holder);
        byValue.put(value, holder);
        byNumber.add(holder);
        return value;
    }

    /** Host-internal: this registry's key. */
    public ResourceKey<? extends Registry<T>> key() {
        return key;
    }

    /** Host-internal: the values making up a tag (tags come from data files in the real game). */
    public synchronized void bindTag(TagKey<T> tag, Iterable<T> values) {
        Set<T> set = tags.computeIfAbsent(tag, t -> Collections.newSetFromMap(new IdentityHashMap<>()));
        for (T value : values) set.add(value);
    }

    boolean inTag(TagKey<T> tag, T value) {
        Set<T> set = tags.get(tag);
        return set != null && set.contains(value);
    }

    Set<TagKey<T>> tagsOf(T value) {
        Set<TagKey<T>> out = new LinkedHashSet<>();
        for (Map.Entry<TagKey<T>, Set<T>> e : tags.entrySet()) if (e.getValue().contains(value)) out.add(e.getKey());
        return out;
    }

    private T defaultValue() {
        if (defaultId == null) return null;
        Holder.Reference<T> h = byId.get(defaultId);
        return h == null ? null : h.m_203334_();
    }

    @Override
    public synchronized ResourceLocation m_7981_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h.m_205785_().m_135782_() : defaultId;
    }

    @Override
    public synchronized Optional<ResourceKey<T>> m_7854_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? Optional.empty() : Optional.of(h.m_205785_());
    }

    /**
     * An unregistered value gives -1 even when defaultId is set, whereas the game's defaulted
     * registries answer the numeric id of the default entry.
     */
    @Override
    public synchronized int m_7447_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h == null ? -1 : h.numericId();
    }

    @Override
    public synchronized T m_7942_(int id) {
        if (id < 0 || id >= byNumber.size()) return defaultValue();
        return byNumber.get(id).m_203334_();
    }

    @Override
    public synchronized T m_7745_(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h != null ? h.m_203334_() : defaultValue();
    }

    @Override
    public T m_6246_(ResourceKey<T> key) {
        if (key == null) return defaultValue();
        return m_7745_(key.m_135782_());
    }

    @Override
    public synchronized Optional<T> m_6612_(ResourceLocation id) {
        Holder.Reference<T> h = id == null ? null : byId.get(id);
        return h == null ? Optional.empty() : Optional.of(h.m_203334_());
    }

    @Override
    public synchronized Set<ResourceLocation> m_6566_() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(byId.keySet()));
    }

    @Override
    public synchronized Set<Map.Entry<ResourceKey<T>, T>> m_6579_() {
        Set<Map.Entry<ResourceKey<T>, T>> out = new LinkedHashSet<>();
        for (Holder.Reference<T> h : byNumber) out.add(Map.entry(h.m_205785_(), h.m_203334_()));
        return out;
    }

    @Override
    public synchronized boolean m_7804_(ResourceLocation id) {
        return byId.containsKey(id);
    }

    @Override
    public synchronized Stream<T> m_123024_() {
        List<T> values = new ArrayList<>();
        for (Holder.Reference<T> h : byNumber) values.add(h.m_203334_());
        return values.stream();
    }

    @Override
    public synchronized Iterator<T> iterator() {
        return m_123024_().iterator();
    }

    @Override
    public synchronized Holder.Reference<T> m_246971_(ResourceKey<T> key) {
        Holder.Reference<T> h = byId.get(key.m_135782_());
        if (h == null) throw new IllegalStateException("Missing key in " + this.key + ": " + key);
        return h;
    }

    @Override
    public synchronized Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key) {
        return Optional.ofNullable(byId.get(key.m_135782_()));
    }

    @Override
    public synchronized Holder<T> m_263177_(T value) {
        Holder.Reference<T> h = byValue.get(value);
        return h != null ? h : Holder.m_205709_(value);
    }

    @Override
    public HolderLookup<T> m_255303_() {
        return HolderLookup.ofRegistry(this);
    }

    @Override
    public String toString() {
        return "Registry[" + key.m_135782_() + "]";
    }
}
