// Stand-in for Minecraft 1.20.1's net.minecraft.core.HolderSet: only what Inkwright uses; not the real class.
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    /** direct(holders...) */
    @SafeVarargs
    static <T> HolderSet<T> m_205809_(Holder<T>... holders) {
        List<Holder<T>> list = List.of(holders);
        return list::iterator;
    }

    @Override
    Iterator<Holder<T>> iterator();
}
