/*
 * Wraps a Guava BiMap so that reads, writes, values, inverse and forEach use the whole map, while
 * entrySet exposes only a tracked subset. The subset, asked, holds entries whose value passed keep
 * when written or seeded in the constructor, plus any key read successfully through get. Given a
 * hot predicate, a second subset backs entrySet instead. prune drops asked entries that now fail
 * keep and refreshes that hot set.
 */
package dev.evrevik.inkwright.common.spell;

import com.google.common.collect.BiMap;
import com.google.common.collect.ForwardingMap;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Predicate;

public final class AskedBiMap<K, V> extends ForwardingMap<K, V> implements BiMap<K, V> {
    private final BiMap<K, V> all;
    private final Predicate<? super V> keep;
    private final Map<K, V> asked = new ConcurrentHashMap<>();
    private final Predicate<? super V> hot;
    private final Map<K, V> hotEntries = new ConcurrentHashMap<>();
    private final Set<K> touched = ConcurrentHashMap.newKeySet();
    /**
     * Read-only view over the concurrent asked map, so callers see later additions and prunes
     * without copying.
     */
    private final Set<Map.Entry<K, V>> keptView = Collections.unmodifiableSet(asked.entrySet());
    private final Set<Map.Entry<K, V>> view;

    public AskedBiMap(BiMap<K, V> all, Predicate<? super V> keep) {
        this(all, keep, null);
    }

    public AskedBiMap(BiMap<K, V> all, Predicate<? super V> keep, Predicate<? super V> hot) {
        this.all = all;
        this.keep = keep;
        this.hot = hot;
        // Without a hot predicate, entrySet and hotCount fall back to the asked view.
        this.view = hot == null ? keptView : Collections.unmodifiableSet(hotEntries.entrySet());
        all.forEach(this::note);
    }

    public Set<Map.Entry<K, V>> kept() {
        return keptView;
    }

    public int hotCount() {
        return view.size();
    }

    public BiMap<K, V> whole() {
        return all;
    }

    public int askedCount() {
        return asked.size();
    }

    @Override
    protected Map<K, V> delegate() {
        return all;
    }

    @Override
    public BiMap<V, K> inverse() {
        return all.inverse();
    }

    @Override
    public Set<V> values() {
        return all.values();
    }

    @Override
    @SuppressWarnings("unchecked")
    public V get(Object key) {
        // A hit is recorded even if its value fails keep. The next prune removes it unless keep
        // holds by then.
        V value = all.get(key);
        if (value != null) {
            asked.put((K) key, value);
            if (hot != null) {
                hotEntries.put((K) key, value);
                touched.add((K) key);
            }
        }
        return value;
    }

    @Override
    public Set<Map.Entry<K, V>> entrySet() {
        return view;
    }

    @Override
    public void forEach(BiConsumer<? super K, ? super V> action) {
        all.forEach(action);
    }

    @Override
    public V put(K key, V value) {
        V old = all.put(key, value);
        note(key, value);
        return old;
    }

    @Override
    public V forcePut(K key, V value) {
        // Looked up before forcePut, which removes whatever key held this value, so that key's
        // tracked entries can be dropped as well.
        K evicted = all.inverse().get(value);
        V old = all.forcePut(key, value);
        if (evicted != null && !evicted.equals(key)) {
            asked.remove(evicted);
            hotEntries.remove(evicted);
        }
        note(key, value);
        return old;
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        all.putAll(map);
        map.forEach(this::note);
    }

    @Override
    public V remove(Object key) {
        asked.remove(key);
        hotEntries.remove(key);
        return all.remove(key);
    }

    @Override
    public void clear() {
        asked.clear();
        hotEntries.clear();
        touched.clear();
        all.clear();
    }

    public void prune() {
        asked.values().removeIf(value -> !keep.test(value));
        if (hot == null) {
            return;
        }
        // The snapshot spares keys touched while this prune runs. A hot entry outlives one prune
        // after its last touch even if it fails hot. For example, it is read, kept at the first
        // prune, then dropped at the second unless it is touched again or passes hot.
        Set<K> recent = Set.copyOf(touched);
        touched.removeAll(recent);
        hotEntries.entrySet().removeIf(e -> !asked.containsKey(e.getKey())
                || (!recent.contains(e.getKey()) && !touched.contains(e.getKey()) && !hot.test(e.getValue())));
        asked.forEach((k, v) -> {
            if (hot.test(v)) {
                hotEntries.put(k, v);
            }
        });
    }

    private void note(K key, V value) {
        // Clearing first means that rewriting a key with null, or with a value failing keep, drops
        // its stale tracked entry.
        asked.remove(key);
        hotEntries.remove(key);
        if (value != null && keep.test(value)) {
            asked.put(key, value);
            if (hot != null) {
                hotEntries.put(key, value);
                touched.add(key);
            }
        }
    }
}
