/*
 * Keeps per-cache hit, miss, put and remove counters that callers bump one event at a time, and on
 * request turns them into a CacheStatistics snapshot that also carries a size passed in by the
 * caller; reset zeroes all four counters.
 */
package io.ixlatra.appfuse.cache.core;

import io.ixlatra.appfuse.cache.api.CacheStatistics;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Lightweight cache-statistics collector. All counters are atomic.
 */
public class CacheMonitor {

    private final String cacheName;
    private final AtomicLong hitCount = new AtomicLong(0);
    private final AtomicLong missCount = new AtomicLong(0);
    private final AtomicLong putCount = new AtomicLong(0);
    private final AtomicLong removeCount = new AtomicLong(0);

    public CacheMonitor(String cacheName) {
        this.cacheName = cacheName;
    }

    public void recordHit() {
        hitCount.incrementAndGet();
    }

    public void recordMiss() {
        missCount.incrementAndGet();
    }

    public void recordPut() {
        putCount.incrementAndGet();
    }

    public void recordRemove() {
        removeCount.incrementAndGet();
    }

    /**
     * Builds a statistics snapshot.
     *
     * @param currentSize current number of entries in the underlying cache
     */
    public CacheStatistics getStatistics(long currentSize) {
        // Hits and misses are read once into locals so that the reported get count is exactly
        // their sum within this snapshot; for example, 3 hits and 2 misses give a get count of 5.
        long hits = hitCount.get();
        long misses = missCount.get();

        return CacheStatistics.builder()
            .cacheName(cacheName)
            .hitCount(hits)
            .missCount(misses)
            .getCount(hits + misses)
            .putCount(putCount.get())
            .removeCount(removeCount.get())
            .evictionCount(0) // Evictions are not tracked here; always 0
            .size(currentSize)
            .build();
    }

    /**
     * Each counter is zeroed separately, and the cache name is kept.
     */
    public void reset() {
        hitCount.set(0);
        missCount.set(0);
        putCount.set(0);
        removeCount.set(0);
    }
}
