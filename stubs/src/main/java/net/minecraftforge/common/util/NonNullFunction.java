// Stand-in for Forge 47's net.minecraftforge.common.util.NonNullFunction: only what Inkwright uses; not the real class.
package net.minecraftforge.common.util;

@FunctionalInterface
public interface NonNullFunction<T, R> {
    R apply(T t);
}
