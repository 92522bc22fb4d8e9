// Stand-in for Minecraft 1.20.1's net.minecraft.world.level.block.state.properties.Property: only what Inkwright uses; not the real class.
package net.minecraft.world.level.block.state.properties;

import java.util.Collection;
import java.util.Optional;

/**
 * Lacks Minecraft's value-based equals and hashCode; maps here match properties by identity.
 */
public abstract class Property<T extends Comparable<T>> {
    private final String name;
    private final Class<T> clazz;

    protected Property(String name, Class<T> clazz) {
        this.name = name;
        this.clazz = clazz;
    }

    public String m_61708_() {
        return name;
    }

    public Class<T> valueClass() {
        return clazz;
    }

    public abstract Collection<T> m_6908_();

    public abstract String m_6940_(T value);

    public abstract Optional<T> m_6215_(String text);

    @Override
    public String toString() {
        return name;
    }
}
