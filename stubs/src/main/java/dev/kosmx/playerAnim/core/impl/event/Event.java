// Stand-in for playerAnimator's dev.kosmx.playerAnim.core.impl.event.Event: only what Inkwright uses; not the real class. Holds its listeners; the invoker calls each in turn.
package dev.kosmx.playerAnim.core.impl.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();
    private final Function<List<T>, T> invokerFactory;

    public Event(Class<T> type, Function<List<T>, T> invokerFactory) {
        this.invokerFactory = invokerFactory;
    }

    public void register(T listener) {
        listeners.add(listener);
    }

    public void unregister(T listener) {
        listeners.remove(listener);
    }

    public T invoker() {
        return invokerFactory.apply(listeners);
    }
}
