/*
 * Pairs a front cache with a backing store cache holding the same key and value types. Every put
 * writes to both, and reads try the front cache first and, unless the caller disables fallback,
 * the store next.
 */
package io.ixlatra.appfuse.ehcache;

import java.util.Spliterator;

import org.ehcache.Cache;

public class DuraCache<K, V> {
    private final Cache<K, V> store;
    private final Cache<K, V> cache;

    protected DuraCache(Cache<K, V> cache, Cache<K, V> store) {
        this.cache = cache;
        this.store = store;
    }

    public void put(K key, V value) {
        cache.put(key, value);
        store.put(key, value);
    }

    public V get(K key) {
        return get(key, true);
    }

    /**
     * With fallback false the store is never consulted, so an entry missing from the front cache
     * reads as null.
     */
    public V get(K key, boolean fallback) {
        if (cache.containsKey(key))
            return cache.get(key);
        else if (fallback)
            return store.get(key);
        else
            return null;
    }

    public boolean containsKey(K key) {
        return containsKey(key, true);
    }

    public boolean containsKey(K key, boolean fallback) {
        return cache.containsKey(key) || fallback && store.containsKey(key);
    }

    /**
     * Iterates the store rather than the front cache, since the store also receives every put.
     */
    public Spliterator<Cache.Entry<K, V>> spliterator() {
        return store.spliterator();
    }
}
