// Stand-in for Forge 47's net.minecraftforge.eventbus.api.IGenericEvent: only what Inkwright uses; not the real class.
package net.minecraftforge.eventbus.api;

import java.lang.reflect.Type;

public interface IGenericEvent<T> {
    Type getGenericType();
}
