// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderLookup: only what Inkwright uses; not the real class.
package net.minecraft.core;

public interface HolderLookup<T> extends HolderGetter<T> {
    /** Host-internal: a lookup reading one registry. */
    static <T> HolderLookup<T> ofRegistry(Registry<T> registry) {
        return registry::m_203636_;
    }
}
