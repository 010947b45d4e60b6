package io.ixlatra.appfuse.cache.api;

import lombok.Builder;
import lombok.Value;

import java.time.LocalDateTime;

/**
 * A cache's state, capacity and health at one moment.
 */
@Value
@Builder
public class CacheStatus {
    String cacheName;
    String cacheType;
    boolean enabled;
    LocalDateTime createdAt;
    LocalDateTime lastUpdatedAt;
    CapacityInfo capacityInfo;
    HealthStatus healthStatus;
    String errorMessage;

    public enum HealthStatus {
        HEALTHY,
        WARNING
    }

    /**
     * Entry and memory figures; a figure that is not known is null.
     */
    @Value
    @Builder
    public static class CapacityInfo {
        Long usedEntries;
        Long maxEntries;
        Long usedMemory;
        Long maxMemory;
    }
}
