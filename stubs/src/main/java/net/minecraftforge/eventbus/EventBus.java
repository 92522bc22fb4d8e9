// Stand-in for Forge 47's event bus implementation (net.minecraftforge.eventbus.EventBus): a plain working bus; not the real class.
package net.minecraftforge.eventbus;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.GenericEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.eventbus.api.IGenericEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;

/** A working event bus: listeners by event type (and generic filter), priorities, cancellation. */
public class EventBus implements IEventBus {
    private record Listener(Class<?> eventType, Type genericFilter, EventPriority priority, boolean receiveCanceled,
                            Consumer<Event> handler, Object owner) {}

    private final String name;
    private final Class<?> markerType;
    private final List<Listener> listeners = new CopyOnWriteArrayList<>();
    private final Map<Class<?>, List<Listener>> byClass = new ConcurrentHashMap<>();

    public EventBus(String name) {
        this(name, null);
    }

    /** A bus that only takes events of the marker type (Forge's mod buses take IModBusEvent only). */
    public EventBus(String name, Class<?> markerType) {
        this.name = name;
        this.markerType = markerType;
    }

    public String name() {
        return name;
    }

    @Override
    public void register(Object target) {
        // Forge ignores a second register call for the same target. Here each call adds the
        // listeners again, so they run once per registration.
        boolean statics = target instanceof Class<?>;
        Class<?> cls = statics ? (Class<?>) target : target.getClass();
        // Like Forge: the public methods (inherited ones included) carrying @SubscribeEvent; static ones for a class,
        // instance ones for an object.
        List<Method> found = new ArrayList<>();
        // Forge also accepts an override whose @SubscribeEvent sits only on a supertype's
        // declaration. This loop sees only the annotations on the method that getMethods returns.
        for (Method m : cls.getMethods()) {
            if (m.isAnnotationPresent(SubscribeEvent.class) && Modifier.isStatic(m.getModifiers()) == statics) found.add(m);
        }
        for (Method m : found) {
            if (m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) {
                throw new IllegalArgumentException("@SubscribeEvent method " + m + " must take exactly one Event argument");
            }
            m.setAccessible(true);
            SubscribeEvent ann = m.getAnnotation(SubscribeEvent.class);
            Type filter = null;
            Type param = m.getGenericParameterTypes()[0];
            if (param instanceof ParameterizedType pt && IGenericEvent.class.isAssignableFrom(m.getParameterTypes()[0])) {
                Type arg = pt.getActualTypeArguments()[0];
                if (arg instanceof ParameterizedType inner) arg = inner.getRawType();
                if (arg instanceof Class<?>) filter = arg;
            }
            Object receiver = statics ? null : target;
            add(new Listener(m.getParameterTypes()[0], filter, ann.priority(), ann.receiveCanceled(), event -> {
                try {
                    m.invoke(receiver, event);
                } catch (InvocationTargetException e) {
                    // Forge first passes the failure to the bus's exception handler, which logs it
                    // by default. Here the cause is rethrown unwrapped and unlogged.
                    throw EventBus.<RuntimeException>sneaky(e.getCause());
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }, target));
        }
    }

    @Override
    public <T extends Event> void addListener(Consumer<T> consumer) {
        addListener(EventPriority.NORMAL, false, consumer);
    }

    @Override
    public <T extends Event> void addListener(EventPriority priority, Consumer<T> consumer) {
        addListener(priority, false, consumer);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Consumer<T> consumer) {
        addListener(priority, receiveCancelled, (Class) ListenerTypes.eventTypeOf(consumer), consumer);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Event> void addListener(EventPriority priority, boolean receiveCancelled, Class<T> eventType, Consumer<T> consumer) {
        add(new Listener(eventType, null, priority, receiveCancelled, e -> ((Consumer<Event>) consumer).accept(e), consumer));
    }

    @Override
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, Consumer<T> consumer) {
        addGenericListener(genericClassFilter, EventPriority.NORMAL, consumer);
    }

    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public <T extends GenericEvent<? extends F>, F> void addGenericListener(Class<F> genericClassFilter, EventPriority priority, Consumer<T> consumer) {
        add(new Listener(ListenerTypes.eventTypeOf(consumer), genericClassFilter, priority, false,
                e -> ((Consumer) consumer).accept(e), consumer));
    }

    @Override
    public void unregister(Object object) {
        listeners.removeIf(l -> l.owner() == object);
        byClass.clear();
    }

    private void add(Listener listener) {
        if (markerType != null && !markerType.isAssignableFrom(listener.eventType())) {
            throw new IllegalArgumentException("Listener for event " + listener.eventType().getName() + " on bus " + name
                    + " takes an event that is not a " + markerType.getSimpleName());
        }
        listeners.add(listener);
        byClass.clear();
    }

    private List<Listener> listenersFor(Class<?> eventClass) {
        return byClass.computeIfAbsent(eventClass, c -> {
            List<Listener> out = new ArrayList<>();
            for (Listener l : listeners) if (l.eventType().isAssignableFrom(c)) out.add(l);
            out.sort(Comparator.comparingInt(l -> l.priority().ordinal()));
            return out;
        });
    }

    /** Posts the event to every matching listener; answers whether it ended up cancelled. */
    @Override
    public boolean post(Event event) {
        if (markerType != null && !markerType.isInstance(event)) {
            throw new IllegalArgumentException("Cannot post event " + event.getClass().getName() + " on bus " + name
                    + ": it is not a " + markerType.getSimpleName());
        }
        Type generic = event instanceof IGenericEvent<?> g ? g.getGenericType() : null;
        for (Listener l : listenersFor(event.getClass())) {
            if (l.genericFilter() != null && !l.genericFilter().equals(generic)) continue;
            if (event.isCanceled() && !l.receiveCanceled()) continue;
            l.handler().accept(event);
        }
        return event.isCancelable() && event.isCanceled();
    }

    @SuppressWarnings("unchecked")
    static <E extends Throwable> E sneaky(Throwable t) throws E {
        throw (E) t;
    }

    @Override
    public String toString() {
        return "EventBus[" + name + ", " + listeners.size() + " listeners]";
    }
}
