// Stand-in for Minecraft 1.20.1's net.minecraft.stats.StatType: only what Inkwright uses; not the real class.
package net.minecraft.stats;

import java.util.IdentityHashMap;
import java.util.Map;

public class StatType<T> {
    private final String name;
    private final Map<T, Stat<T>> stats = new IdentityHashMap<>();

    public StatType(String name) {
        this.name = name;
    }

    /** get(value) */
    public synchronized Stat<T> m_12902_(T value) {
        return stats.computeIfAbsent(value, v -> new Stat<>(this, v));
    }

    /** Host-internal: the type's name. */
    public String name() {
        return name;
    }
}
