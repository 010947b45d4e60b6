package io.ixlatra.appfuse.report.internal.pdf;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;

/**
 * A cache keyed by key identity that does not keep its keys alive: an entry goes away once its
 * key is garbage collected.
 */
final class WeakIdentityCache<K, V> {

    private final Map<IdentityKey<K>, V> entries = new HashMap<>();
    private final ReferenceQueue<K> cleared = new ReferenceQueue<>();

    private static final class IdentityKey<K> extends WeakReference<K> {
        private final int hash;

        IdentityKey(K key, ReferenceQueue<K> queue) {
            super(key, queue);
            this.hash = System.identityHashCode(key);
        }

        @Override
        public int hashCode() {
            return hash;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            return o instanceof IdentityKey<?> other && get() != null && get() == other.get();
        }
    }

    /**
     * The mapping function runs outside the map's own computeIfAbsent, so it may use this cache
     * for other keys.
     */
    V computeIfAbsent(K key, Function<? super K, ? extends V> mapping) {
        expunge();
        IdentityKey<K> lookup = new IdentityKey<>(key, null);
        V value = entries.get(lookup);
        if (value == null) {
            value = mapping.apply(key);
            if (value != null) {
                entries.put(new IdentityKey<>(key, cleared), value);
            }
        }
        return value;
    }

    void remove(K key) {
        expunge();
        entries.remove(new IdentityKey<>(key, null));
    }

    int size() {
        expunge();
        return entries.size();
    }

    private void expunge() {
        for (Object ref; (ref = cleared.poll()) != null; ) {
            entries.remove(ref);
        }
    }
}
