package io.ixlatra.appfuse.cache.api;

import lombok.Builder;
import lombok.Value;

/**
 * A snapshot of a cache's counters.
 */
@Value
@Builder
public class CacheStatistics {
    String cacheName;
    long hitCount;
    long missCount;
    long getCount;
    long putCount;
    long removeCount;
    long evictionCount;
    long size;

    /**
     * @return statistics with every counter at zero
     */
    public static CacheStatistics reset(String cacheName) {
        return builder().cacheName(cacheName).build();
    }
}
