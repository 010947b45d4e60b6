package io.ixlatra.appfuse.cache.api;

import io.ixlatra.appfuse.cache.config.CacheConfiguration;

/**
 * A named key-value cache with a kill switch, statistics and status.
 *
 * @param <K> key type
 * @param <V> value type
 */
public interface Cache<K, V> {

    V get(K key);

    void put(K key, V value);

    void remove(K key);

    /**
     * Removes the entry only while it still maps to the expected value, in one atomic step.
     *
     * @return true when the entry was removed
     */
    boolean remove(K key, V expectedValue);

    void clear();

    boolean containsKey(K key);

    void disable();

    void enable();

    boolean isEnabled();

    CacheStatistics getStatistics();

    CacheStatus getStatus();

    String getName();

    CacheConfiguration<K, V> getConfiguration();
}
