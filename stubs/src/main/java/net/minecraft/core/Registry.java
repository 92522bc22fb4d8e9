// Stand-in for Minecraft 1.20.1's net.minecraft.core.Registry: only what Inkwright uses; not the real class.
package net.minecraft.core;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;

public interface Registry<T> extends Iterable<T> {

    /** getKey(value) */
    ResourceLocation m_7981_(T value);

    /** getResourceKey(value) */
    Optional<ResourceKey<T>> m_7854_(T value);

    /** getId(value) */
    int m_7447_(T value);

    /** byId(id) */
    T m_7942_(int id);

    /** get(id) */
    T m_7745_(ResourceLocation id);

    /** get(key) */
    T m_6246_(ResourceKey<T> key);

    /** getOptional(id) */
    Optional<T> m_6612_(ResourceLocation id);

    /** keySet() */
    Set<ResourceLocation> m_6566_();

    /** entrySet() */
    Set<Map.Entry<ResourceKey<T>, T>> m_6579_();

    /** containsKey(id) */
    boolean m_7804_(ResourceLocation id);

    /** stream() */
    Stream<T> m_123024_();

    /** getHolderOrThrow(key) */
    Holder.Reference<T> m_246971_(ResourceKey<T> key);

    /** getHolder(key) */
    Optional<Holder.Reference<T>> m_203636_(ResourceKey<T> key);

    /** wrapAsHolder(value) */
    Holder<T> m_263177_(T value);

    /** asLookup() */
    HolderLookup<T> m_255303_();
}
