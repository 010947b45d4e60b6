package io.ixlatra.appfuse.cache.core;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheStatistics;
import io.ixlatra.appfuse.cache.api.CacheStatus;
import io.ixlatra.appfuse.cache.config.CacheConfiguration;

import java.time.LocalDateTime;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Instance wrapper that layers a {@link CacheMonitor} onto a delegate cache.
 *
 * <p>Adds metric collection (hit/miss/put/remove counts), lifecycle timestamps and shared
 * manager-level and cache-level enable flags.</p>
 */
public class ManagedCache<K, V> implements Cache<K, V> {
    
    private final Cache<K, V> delegate;
    private final CacheMonitor monitor;
    private final CacheConfiguration<K, V> configuration;
    /**
     * Both flags are held by reference, so toggling them elsewhere takes effect on the next call
     * here. disable() and enable() only touch cacheEnabled.
     */
    private final AtomicBoolean managerEnabled;
    private final AtomicBoolean cacheEnabled;
    private final LocalDateTime createdAt;
    private volatile LocalDateTime lastUpdatedAt;
    
    /**
     * Creates a ManagedCache wrapping the delegate cache.
     *
     * @param delegate the delegate cache
     * @param configuration cache configuration
     * @param managerEnabled manager-level enabled flag (shared)
     * @param cacheEnabled cache-level enabled flag (shared)
     */
    public ManagedCache(
            Cache<K, V> delegate,
            CacheConfiguration<K, V> configuration,
            AtomicBoolean managerEnabled,
            AtomicBoolean cacheEnabled) {
        this.delegate = delegate;
        this.configuration = configuration;
        this.managerEnabled = managerEnabled;
        this.cacheEnabled = cacheEnabled;
        
        // Create the monitor
        this.monitor = new CacheMonitor(configuration.getName());
        
        // [Lifecycle] record creation time
        this.createdAt = LocalDateTime.now();
        // createdAt and lastUpdatedAt come from separate now() calls, so they may differ slightly.
        this.lastUpdatedAt = LocalDateTime.now();
    }
    
    /**
     * Creates a ManagedCache wrapping the delegate cache with default 'enabled' state.
     *
     * @param delegate the delegate cache
     * @param configuration cache configuration
     */
    public ManagedCache(Cache<K, V> delegate, CacheConfiguration<K, V> configuration) {
        this(delegate, configuration, new AtomicBoolean(true), new AtomicBoolean(true));
    }

    /**
     * Requires both flags: after enable(), nothing is served while the manager-level flag is still
     * false.
     */
    private boolean served() {
        return managerEnabled.get() && cacheEnabled.get();
    }

    @Override
    public V get(K key) {
        // A get made while not served neither reaches the delegate nor records a miss, so
        // statistics exclude calls made while disabled.
        if (!served()) {
            return null;
        }

        V value = delegate.get(key);

        // [Metrics] record a hit or a miss
        if (value != null) {
            monitor.recordHit();
        } else {
            monitor.recordMiss();
        }

        return value;
    }

    @Override
    public void put(K key, V value) {
        if (!served()) {
            return;
        }

        // Metrics and the timestamp are updated only after the delegate returns. If the put
        // throws, no put is counted.
        delegate.put(key, value);

        // [Metrics] record a put
        monitor.recordPut();

        // [Lifecycle] update the last-updated timestamp
        lastUpdatedAt = LocalDateTime.now();
    }
    
    /**
     * Counts a removal on every call whether or not the key was present, unlike the conditional
     * remove, which counts only successful removals.
     */
    @Override
    public void remove(K key) {
        // A state-management operation: applied regardless of the enable state so invalidation stays complete.
        delegate.remove(key);

        // [Metrics] record a removal
        monitor.recordRemove();

        // [Lifecycle] update the last-updated timestamp
        lastUpdatedAt = LocalDateTime.now();
    }

    @Override
    public boolean remove(K key, V expectedValue) {
        // Unlike remove(key) and clear(), this conditional removal is blocked while not served and
        // then reports false without touching the delegate.
        if (!served()) {
            return false;
        }

        boolean removed = delegate.remove(key, expectedValue);

        if (removed) {
            // [Metrics] record a removal
            monitor.recordRemove();

            // [Lifecycle] update the last-updated timestamp
            lastUpdatedAt = LocalDateTime.now();
        }

        return removed;
    }
    
    /**
     * The monitor counters are neither reset nor incremented here; only the timestamp moves.
     */
    @Override
    public void clear() {
        // A state-management operation: applied regardless of the enable state so invalidation stays complete.
        delegate.clear();

        // [Lifecycle] update the last-updated timestamp
        lastUpdatedAt = LocalDateTime.now();
    }

    @Override
    public boolean containsKey(K key) {
        if (!served()) {
            return false;
        }

        return delegate.containsKey(key);
    }

    @Override
    public void disable() {
        cacheEnabled.set(false);
    }

    @Override
    public void enable() {
        cacheEnabled.set(true);
    }

    @Override
    public boolean isEnabled() {
        return served();
    }
    
    /**
     * Hit, miss, put and remove counts come from the monitor and replace the delegate's own.
     * Eviction count and size come from the delegate. Size is read once, so both snapshots agree
     * on it.
     */
    @Override
    public CacheStatistics getStatistics() {
        // Get the delegate cache size.
        CacheStatistics delegateStats = delegate.getStatistics();
        
        // Enrich with the monitor's metrics.
        CacheStatistics monitorStats = monitor.getStatistics(delegateStats.getSize());
        
        // Merge the statistics.
        return CacheStatistics.builder()
            .cacheName(monitorStats.getCacheName())
            .hitCount(monitorStats.getHitCount())
            .missCount(monitorStats.getMissCount())
            .getCount(monitorStats.getGetCount())
            .putCount(monitorStats.getPutCount())
            .removeCount(monitorStats.getRemoveCount())
            .evictionCount(delegateStats.getEvictionCount())
            .size(delegateStats.getSize())
            .build();
    }
    
    @Override
    public CacheStatus getStatus() {
        // Collect lifecycle information.
        CacheStatus.CapacityInfo capacityInfo = buildCapacityInfo();
        
        // enabled reflects both flags, not just this cache's own flag.
        return CacheStatus.builder()
            .cacheName(configuration.getName())
            .cacheType("Standard")  // ManagedCache is the Standard cache instance.
            .enabled(served())
            .createdAt(createdAt)
            .lastUpdatedAt(lastUpdatedAt)
            .capacityInfo(capacityInfo)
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
    
    // ========================================
    // Internal Accessors
    // ========================================
    
    /**
     * Returns the delegate cache.
     */
    public Cache<K, V> getDelegate() {
        return delegate;
    }
    
    // ========================================
    // Private Helpers
    // ========================================
    
    /**
     * Builds capacity information.
     * 
     * <p>Used entries and used memory are not tracked and are reported as 0.
     * 
     * @return capacity information
     */
    private CacheStatus.CapacityInfo buildCapacityInfo() {
        // maxEntries is null when no heap tier is configured. The configuration must carry a
        // non-null tier configuration.
        return CacheStatus.CapacityInfo.builder()
            .usedEntries(0L)
            .maxEntries(configuration.getTierConfig().getHeapEntries())
            .usedMemory(0L)
            .maxMemory(null)  // TierConfiguration has no byte limit, so it is null.
            .build();
    }
}
