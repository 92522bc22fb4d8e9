// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.StateDefinition: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import com.google.common.collect.ImmutableList;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final List<Property<?>> properties;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, List<Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        // Properties keep the order added; Minecraft sorts them by name, which changes the order
        // of m_61056_.
        this.properties = ImmutableList.copyOf(properties);
        this.factory = factory;
    }

    public O owner() {
        return owner;
    }

    public Collection<Property<?>> properties() {
        return properties;
    }

    public Property<?> m_61081_(String name) {
        for (Property<?> p : properties) if (p.m_61708_().equals(name)) return p;
        return null;
    }

    /** Host-internal: the single state object for these property values (created on first request). */
    public S stateFor(Map<Property<?>, Comparable<?>> values) {
        S s = states.get(values);
        if (s == null) {
            Map<Property<?>, Comparable<?>> copy = new LinkedHashMap<>(values);
            s = factory.apply(owner, java.util.Collections.unmodifiableMap(copy));
            states.put(copy, s);
        }
        return s;
    }

    public S m_61090_() {
        return firstState();
    }

    public ImmutableList<S> m_61056_() {
        List<Map<Property<?>, Comparable<?>>> combos = new ArrayList<>();
        combos.add(new LinkedHashMap<>());
        for (Property<?> p : properties) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> c : combos) {
                for (Comparable<?> v : p.m_6908_()) {
                    Map<Property<?>, Comparable<?>> m = new LinkedHashMap<>(c);
                    m.put(p, v);
                    next.add(m);
                }
            }
            combos = next;
        }
        ImmutableList.Builder<S> out = ImmutableList.builder();
        for (Map<Property<?>, Comparable<?>> c : combos) out.add(stateFor(c));
        return out.build();
    }

    /** Host-internal: the state whose every property holds its first possible value. */
    public S firstState() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> p : properties) values.put(p, p.m_6908_().iterator().next());
        return stateFor(values);
    }

    public static class Builder<O, S> {
        private final O owner;
        private final List<Property<?>> properties = new ArrayList<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        /**
         * Duplicates are skipped silently and nothing is checked; Minecraft throws
         * IllegalArgumentException for a repeated property name or a property with fewer than two
         * values.
         */
        public Builder<O, S> m_61104_(Property<?>... props) {
            for (Property<?> p : props) if (!properties.contains(p)) properties.add(p);
            return this;
        }

        /** Host-internal: build with the given state factory. */
        public StateDefinition<O, S> build(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
