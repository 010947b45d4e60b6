package io.ixlatra.appfuse.cache.adapter.ehcache;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheStatistics;
import io.ixlatra.appfuse.cache.api.CacheStatus;
import io.ixlatra.appfuse.cache.config.CacheConfiguration;

import java.time.LocalDateTime;
import java.util.Iterator;

import org.ehcache.CacheManager;

/**
 * Ehcache adapter that wraps org.ehcache.Cache to implement Cache interface.
 * This adapter translates between the domain-specific cache API and Ehcache.
 *
 * @param <K> Key type
 * @param <V> Value type
 */
public class EhcacheCacheAdapter<K, V> implements Cache<K, V> {

    private final org.ehcache.Cache<K, V> ehcache;
    private final CacheConfiguration<K, V> configuration;
    private final CacheManager cacheManager;
    private final LocalDateTime createdAt;

    /**
     * Creates an Ehcache adapter.
     *
     * @param ehcache Ehcache instance
     * @param configuration Cache configuration
     * @param cacheManager Ehcache CacheManager instance
     */
    public EhcacheCacheAdapter(
            org.ehcache.Cache<K, V> ehcache,
            CacheConfiguration<K, V> configuration,
            CacheManager cacheManager
    ) {
        this.ehcache = ehcache;
        this.configuration = configuration;
        this.cacheManager = cacheManager;
        // Set once per adapter. EhcacheCacheManager.getCache builds a new adapter on every call,
        // so this time marks when the wrapper was made, not when the Ehcache cache was made.
        this.createdAt = LocalDateTime.now();
    }

    @Override
    public V get(K key) {
        return ehcache.get(key);
    }

    @Override
    public void put(K key, V value) {
        ehcache.put(key, value);
    }

    @Override
    public void remove(K key) {
        ehcache.remove(key);
    }

    @Override
    public boolean remove(K key, V expectedValue) {
        return ehcache.remove(key, expectedValue);
    }

    @Override
    public void clear() {
        ehcache.clear();
    }

    @Override
    public boolean containsKey(K key) {
        return ehcache.containsKey(key);
    }

    @Override
    public void disable() {
        // Enable and disable gating lives in ManagedCache. Unmanaged caches are returned as bare
        // adapters, so these three methods always throw for them.
        throw new UnsupportedOperationException(
            "Disable/enable operations should be handled by ManagedCache wrapper");
    }

    @Override
    public void enable() {
        throw new UnsupportedOperationException(
            "Disable/enable operations should be handled by ManagedCache wrapper");
    }

    @Override
    public boolean isEnabled() {
        throw new UnsupportedOperationException(
            "Disable/enable operations should be handled by ManagedCache wrapper");
    }

    @Override
    public CacheStatistics getStatistics() {
        // Only size is real. Every counter is reported as zero, and the size comes from a full
        // pass over the entries.
        long currentSize = getCurrentSize();
        return CacheStatistics.builder()
            .cacheName(getName())
            .hitCount(0L)  // Statistics not tracked
            .missCount(0L)
            .getCount(0L)
            .putCount(0L)
            .removeCount(0L)
            .evictionCount(0L)
            .size(currentSize)
            .build();
    }

    @Override
    public CacheStatus getStatus() {
        // Always reports enabled and HEALTHY. buildCapacityInfo iterates every entry, so each
        // status call takes time linear in the entry count.
        return CacheStatus.builder()
            .cacheName(getName())
            .cacheType("Standard")
            .enabled(true)
            .createdAt(createdAt)
            .lastUpdatedAt(LocalDateTime.now())
            .capacityInfo(buildCapacityInfo())
            .healthStatus(CacheStatus.HealthStatus.HEALTHY)
            .build();
    }

    @Override
    public String getName() {
        return configuration.getName();
    }

    @Override
    public CacheConfiguration<K, V> getConfiguration() {
        return configuration;
    }

    /**
     * Gets the current number of elements in the cache.
     * Uses iteration to count entries since Ehcache doesn't provide a direct size method.
     *
     * @return Current size
     */
    private long getCurrentSize() {
        // Ehcache's Cache has no size method. Counting walks every entry, so this costs O(n) per
        // call.
        long count = 0;
        Iterator<org.ehcache.Cache.Entry<K, V>> iterator = ehcache.iterator();
        while (iterator.hasNext()) {
            iterator.next();
            count++;
        }
        return count;
    }

    /**
     * Builds capacity information for cache status.
     *
     * @return Capacity info
     */
    private CacheStatus.CapacityInfo buildCapacityInfo() {
        long currentSize = getCurrentSize();
        // This is null when no heap tier is configured, and maxEntries then carries null.
        Long maxEntries = configuration.getTierConfig().getHeapEntries();

        return CacheStatus.CapacityInfo.builder()
            .usedEntries(currentSize)
            .maxEntries(maxEntries)
            .usedMemory(0L)  // Memory info not available
            .maxMemory(null)
            .build();
    }

    /**
     * Gets the underlying Ehcache instance.
     *
     * @return Ehcache instance
     */
    public org.ehcache.Cache<K, V> getEhcache() {
        return ehcache;
    }
}
