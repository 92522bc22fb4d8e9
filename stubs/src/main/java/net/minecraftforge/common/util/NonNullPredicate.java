// Stand-in for Forge 47's net.minecraftforge.common.util.NonNullPredicate: only what Inkwright uses; not the real class.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullPredicate<T> {
    boolean test(T t);
}
