// Stand-in for Forge 47's net.minecraftforge.common.capabilities.Capability: only what Inkwright uses; not the real class.
package net.minecraftforge.common.capabilities;

import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.common.util.NonNullSupplier;

/** One capability type, known by the name of its interface; one instance per name (see CapabilityManager). */
public final class Capability<T> {
    private final String name;
    private boolean registered;

    Capability(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isRegistered() {
        return registered;
    }

    void markRegistered() {
        registered = true;
    }

    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, LazyOptional<T> inst) {
        return this == toCheck ? inst.cast() : LazyOptional.empty();
    }

    public <R> LazyOptional<R> orEmpty(Capability<R> toCheck, NonNullSupplier<T> inst) {
        return this == toCheck ? LazyOptional.of(inst).cast() : LazyOptional.empty();
    }

    @Override
    public String toString() {
        return "Capability[" + name + (registered ? "" : ", unregistered") + "]";
    }
}
