package io.ixlatra.appfuse.cache.core;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheStatistics;
import io.ixlatra.appfuse.cache.api.CacheStatus;
import io.ixlatra.appfuse.cache.config.CacheConfiguration;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Two-tier cache: a fast layer in front of a durable layer.
 *
 * <p>Reads check the fast layer first; on a miss they fall back to the durable layer (the value is
 * not copied back into the fast layer). The fallback can be skipped via the {@code allowFallback}
 * overloads. Writes go to both layers.
 *
 * @implNote Mutating operations touch both layers one after the other without rollback: if the
 *           second call throws, the first mutation is not undone and the exception propagates,
 *           leaving the layers in an asymmetric state.
 */
public class DualLayerCache<K, V> implements Cache<K, V> {

    private final Cache<K, V> fastLayer;
    private final Cache<K, V> durableLayer;
    private final String name;
    /**
     * Counts only durable-layer hits that follow a fast-layer miss. This class never resets it.
     */
    private final AtomicLong fallbackCount = new AtomicLong(0);

    /**
     * @param fastLayer    fast in-memory cache
     * @param durableLayer durable (persistent) cache
     * @param name         cache name
     */
    public DualLayerCache(Cache<K, V> fastLayer, Cache<K, V> durableLayer, String name) {
        this.fastLayer = fastLayer;
        this.durableLayer = durableLayer;
        this.name = name;
    }

    @Override
    public V get(K key) {
        // Standard read path: read fast layer, then fallback to durable layer.
        V value = fastLayer.get(key);
        // A null value is treated as a miss, so a stored null cannot be told apart from an absent
        // key.
        if (value != null) {
            return value;
        }

        // Fallback to durable layer under the default fallback policy.
        value = durableLayer.get(key);
        // A durable miss leaves the counter unchanged. Because the value is not copied back into
        // the fast layer, repeated reads of the same key each count as another fallback.
        if (value != null) {
            fallbackCount.incrementAndGet();
        }

        return value;
    }

    /**
     * Reads a value, deciding whether to fall back to the durable layer.
     *
     * @param key           cache key
     * @param allowFallback when {@code true}, read from the durable layer on a fast-layer miss;
     *                      otherwise treat a fast-layer miss as a full miss
     * @return the cached value, or {@code null} when missing
     */
    public V get(K key, boolean allowFallback) {
        V value = fastLayer.get(key);
        if (value != null) {
            return value;
        }

        // With allowFallback false, the durable layer is never consulted and fallbackCount never
        // changes.
        if (allowFallback) {
            value = durableLayer.get(key);
            if (value != null) {
                fallbackCount.incrementAndGet();
            }
        }

        return value;
    }

    @Override
    public void put(K key, V value) {
        // Write to both layers.
        fastLayer.put(key, value);
        // The fast layer is written first. If the durable put throws, the fast layer keeps the new
        // value.
        durableLayer.put(key, value);
    }

    @Override
    public void remove(K key) {
        // Fast layer first, then durable layer; no rollback on a durable-layer failure.
        fastLayer.remove(key);
        durableLayer.remove(key);
    }

    @Override
    public boolean remove(K key, V expectedValue) {
        // Durable layer first (its result is returned), then the fast layer.
        boolean removedFromDurable = durableLayer.remove(key, expectedValue);
        // The fast layer's result is ignored and it is attempted even when the durable removal
        // returned false, so true means only that the durable layer matched.
        fastLayer.remove(key, expectedValue);
        return removedFromDurable;
    }

    @Override
    public void clear() {
        // Clear both layers — fast layer first, then durable.
        fastLayer.clear();
        durableLayer.clear();
    }

    @Override
    public boolean containsKey(K key) {
        // True when either layer contains the key; the durable layer is checked only on a fast-layer miss.
        return fastLayer.containsKey(key) || durableLayer.containsKey(key);
    }

    /**
     * Checks key presence with an explicit fallback policy.
     *
     * @param key           cache key
     * @param allowFallback when {@code true}, also consult the durable layer on a fast-layer miss
     * @return {@code true} if the selected layer(s) contain the key
     */
    public boolean containsKey(K key, boolean allowFallback) {
        if (fastLayer.containsKey(key)) {
            return true;
        }

        if (allowFallback) {
            return durableLayer.containsKey(key);
        }

        return false;
    }

    @Override
    public void disable() {
        // Disable both layers.
        fastLayer.disable();
        durableLayer.disable();
    }

    @Override
    public void enable() {
        // Enable both layers.
        fastLayer.enable();
        durableLayer.enable();
    }

    /**
     * A layer disabled directly through getFastLayer or getDurableLayer makes this cache report
     * disabled, even though enable() was never undone here.
     */
    @Override
    public boolean isEnabled() {
        // Enabled when both layers are enabled.
        return fastLayer.isEnabled() && durableLayer.isEnabled();
    }

    @Override
    public CacheStatistics getStatistics() {
        // Aggregate statistics from both layers.
        CacheStatistics fastStats = fastLayer.getStatistics();
        CacheStatistics durableStats = durableLayer.getStatistics();

        // Hits and gets add up both layers but misses come from the fast layer alone, so hits +
        // misses need not equal getCount. For example, fast 8 hits/2 misses/10 gets plus durable 2
        // hits/0 misses/2 gets gives 10 hits, 2 misses, 12 gets. Keys written by put live in both
        // layers, so size counts them twice.
        return CacheStatistics.builder()
            .cacheName(name)
            .hitCount(fastStats.getHitCount() + durableStats.getHitCount())
            .missCount(fastStats.getMissCount()) // Miss count comes from the fast layer only.
            .getCount(fastStats.getGetCount() + durableStats.getGetCount())
            .putCount(fastStats.getPutCount() + durableStats.getPutCount())
            .removeCount(fastStats.getRemoveCount() + durableStats.getRemoveCount())
            .evictionCount(fastStats.getEvictionCount() + durableStats.getEvictionCount())
            .size(fastStats.getSize() + durableStats.getSize())
            .build();
    }

    @Override
    public CacheStatus getStatus() {
        // The layers' own statuses are not consulted: health is always HEALTHY and the timestamps
        // and capacity are always null.
        return CacheStatus.builder()
            .cacheName(name)
            .cacheType("DualLayer")
            .enabled(isEnabled())
            .createdAt(null)
            .lastUpdatedAt(null)
            .capacityInfo(null)
            .healthStatus(CacheStatus.HealthStatus.HEALTHY)
            .build();
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public CacheConfiguration<K, V> getConfiguration() {
        // getName returns the constructor's name, which need not match this configuration's name.
        return fastLayer.getConfiguration(); // Use the fast-layer configuration as the cache config.
    }

    /**
     * Clears only the fast layer.
     */
    public void clearFastLayer() {
        // Clear the fast layer only.
        fastLayer.clear();
    }

    /**
     * Clears only the durable layer.
     */
    public void clearDurableLayer() {
        // Clear the durable layer only.
        durableLayer.clear();
    }

    /**
     * @return number of fallback reads served by the durable layer
     */
    public long getFallbackCount() {
        return fallbackCount.get();
    }


    // ========================================
    // Internal Accessors
    // ========================================

    /**
     * Returns the fast layer.
     */
    public Cache<K, V> getFastLayer() {
        // The layer itself is returned. Writes made through it bypass the dual write in put and
        // are not counted in fallbackCount.
        return fastLayer;
    }

    /**
     * Returns the durable layer.
     */
    public Cache<K, V> getDurableLayer() {
        return durableLayer;
    }
}
