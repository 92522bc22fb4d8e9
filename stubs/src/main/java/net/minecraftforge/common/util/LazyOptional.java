// Stand-in for Forge 47's net.minecraftforge.common.util.LazyOptional: only what Inkwright uses; not the real class.
package net.minecraftforge.common.util;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.Objects;
import java.util.Optional;

/** A value made on first use, that its owner can invalidate. */
public class LazyOptional<T> {
    private static final LazyOptional<Void> EMPTY = new LazyOptional<>(null);

    private final NonNullSupplier<T> supplier;
    private T resolved;
    private boolean isValid = true;
    /**
     * Listeners are kept in a list, so a listener added twice runs twice on invalidate; Forge
     * keeps them in a set.
     */
    private final List<NonNullConsumer<LazyOptional<T>>> listeners = new ArrayList<>();

    private LazyOptional(NonNullSupplier<T> supplier) {
        this.supplier = supplier;
    }

    public static <T> LazyOptional<T> of(NonNullSupplier<T> supplier) {
        return supplier == null ? empty() : new LazyOptional<>(supplier);
    }

    @SuppressWarnings("unchecked")
    public static <T> LazyOptional<T> empty() {
        return (LazyOptional<T>) EMPTY;
    }

    @SuppressWarnings("unchecked")
    public <X> LazyOptional<X> cast() {
        return (LazyOptional<X>) this;
    }

    private T getValue() {
        if (!isValid || supplier == null) return null;
        // A null from the supplier throws here. Forge instead logs a warning and keeps the null,
        // so the optional then acts empty. Forge also resolves under a lock, which this stub does
        // not.
        if (resolved == null) resolved = Objects.requireNonNull(supplier.get(), "LazyOptional supplier gave null");
        return resolved;
    }

    public boolean isPresent() {
        return supplier != null && isValid;
    }

    public void ifPresent(NonNullConsumer<? super T> consumer) {
        T val = getValue();
        if (val != null) consumer.accept(val);
    }

    public <U> LazyOptional<U> lazyMap(NonNullFunction<? super T, ? extends U> mapper) {
        return isPresent() ? of(() -> mapper.apply(getValue())) : empty();
    }

    public <U> Optional<U> map(NonNullFunction<? super T, ? extends U> mapper) {
        return isPresent() ? Optional.ofNullable(mapper.apply(getValue())) : Optional.empty();
    }

    public Optional<T> filter(NonNullPredicate<? super T> predicate) {
        T val = getValue();
        return val != null && predicate.test(val) ? Optional.of(val) : Optional.empty();
    }

    public Optional<T> resolve() {
        return isPresent() ? Optional.of(getValue()) : Optional.empty();
    }

    public T orElse(T other) {
        T val = getValue();
        return val != null ? val : other;
    }

    public T orElseGet(NonNullSupplier<? extends T> other) {
        T val = getValue();
        return val != null ? val : other.get();
    }

    public T orElseThrow() {
        T val = getValue();
        if (val == null) throw new NoSuchElementException("No value present");
        return val;
    }

    public <X extends Throwable> T orElseThrow(NonNullSupplier<? extends X> exceptionSupplier) throws X {
        T val = getValue();
        if (val == null) throw exceptionSupplier.get();
        return val;
    }

    public void addListener(NonNullConsumer<LazyOptional<T>> listener) {
        if (isPresent()) listeners.add(listener);
        else listener.accept(this);
    }

    public void invalidate() {
        if (isValid && supplier != null) {
            isValid = false;
            for (NonNullConsumer<LazyOptional<T>> l : new ArrayList<>(listeners)) l.accept(this);
            listeners.clear();
        }
    }

    @Override
    public String toString() {
        return "LazyOptional[" + (isPresent() ? "present" : "empty") + "]";
    }

}
