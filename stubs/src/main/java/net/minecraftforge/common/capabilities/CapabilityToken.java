// Stand-in for Forge 47's net.minecraftforge.common.capabilities.CapabilityToken: only what Inkwright uses; not the real class.
package net.minecraftforge.common.capabilities;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;

/** Subclassed anonymously ({@code new CapabilityToken<X>(){}}) so the type X can be read back. */
public abstract class CapabilityToken<T> {
    protected final String getType() {
        Type sup = getClass().getGenericSuperclass();
        if (!(sup instanceof ParameterizedType pt)) {
            throw new IllegalStateException("CapabilityToken must be subclassed with its type argument: " + getClass());
        }
        Type arg = pt.getActualTypeArguments()[0];
        if (arg instanceof ParameterizedType inner) arg = inner.getRawType();
        if (arg instanceof Class<?> c) return c.getName();
        throw new IllegalStateException("CapabilityToken type argument is not a class: " + arg);
    }

    @Override
    public String toString() {
        return "CapabilityToken[" + getType() + "]";
    }
}
