// Stand-in helper for Forge 47's event bus: finds the event type a Consumer listener accepts; not a real Forge class.
package net.minecraftforge.eventbus;

import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;

final class ListenerTypes {
    private static final String CAST_MARK = "cannot be cast to class ";

    private ListenerTypes() {}

    /**
     * The event class of a listener. A class implementing Consumer&lt;X&gt; names X in its generic interfaces or in its
     * own accept(X). A lambda or method reference is a hidden class whose accept(Object) first casts its argument to the
     * listener's parameter type; handing it a plain Object makes that cast fail before any listener code runs, and the
     * failure names the type.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    static Class<?> eventTypeOf(Consumer<?> consumer) {
        Class<?> cls = consumer.getClass();
        for (Class<?> c = cls; c != null && c != Object.class; c = c.getSuperclass()) {
            for (Type t : c.getGenericInterfaces()) {
                if (t instanceof ParameterizedType pt && pt.getRawType() == Consumer.class) {
                    Type arg = pt.getActualTypeArguments()[0];
                    if (arg instanceof ParameterizedType inner) arg = inner.getRawType();
                    if (arg instanceof Class<?> k && Event.class.isAssignableFrom(k)) return k;
                }
            }
            for (Method m : c.getDeclaredMethods()) {
                if (m.getName().equals("accept") && m.getParameterCount() == 1 && !m.isBridge()
                        && Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                    return m.getParameterTypes()[0];
                }
            }
        }
        try {
            ((Consumer) consumer).accept(new Object());
        } catch (ClassCastException e) {
            String msg = String.valueOf(e.getMessage());
            int at = msg.indexOf(CAST_MARK);
            if (at >= 0) {
                String rest = msg.substring(at + CAST_MARK.length());
                int end = rest.indexOf(' ');
                String name = end < 0 ? rest : rest.substring(0, end);
                try {
                    Class<?> k = Class.forName(name, false, cls.getClassLoader());
                    if (Event.class.isAssignableFrom(k)) return k;
                } catch (ClassNotFoundException ignored) {
                    // fall through to the error below
                }
            }
        }
        throw new IllegalArgumentException("Cannot tell the event type of listener " + consumer
                + "; use addListener(priority, receiveCancelled, eventType, consumer)");
    }
}
