/*
 * Collects the settings for one Ehcache cache and creates it on a given CacheManager when build is
 * called. The heap, offheap and disk sizes stay null until set, and null means that tier is left
 * out. Expiry starts as a five-minute time-to-live, and each expiry setter replaces the earlier
 * one. build picks a default tier only when no size was set, and it chooses that tier by checking
 * whether the manager was built with persistence.
 */
package io.ixlatra.appfuse.ehcache;

import java.time.Duration;
import java.time.temporal.ChronoUnit;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;
import org.ehcache.impl.config.persistence.CacheManagerPersistenceConfiguration;
import org.springframework.lang.NonNull;

// @formatter:off

@SuppressWarnings("java:S6539")
public class CacheBuilder<K, V> {
    /**
     * Megabytes of off-heap storage used only when no tier is set and the manager has no
     * persistence.
     */
    private static final long OFF_HEAP_SIZE = 20;
    /**
     * Megabytes of disk used only when no tier is set and the manager is persistent.
     */
    private static final long DISK_SIZE = 50;
    private static final Duration EXPIRATION = Duration.of(5, ChronoUnit.MINUTES);

    @NonNull private final CacheManager cacheManager;
    @NonNull private final String name;
    @NonNull private final Class<K> keyType;
    @NonNull private final Class<V> valueType;
    /**
     * Heap size counts entries, while the off-heap and disk sizes below are megabytes.
     */
    private Long heapSize;
    private Long offheapSize;
    private Long diskSize;
    @NonNull private ExpiryPolicy<? super K, ? super V> expiryPolicy;

    public CacheBuilder(@NonNull CacheManager cacheManager, @NonNull String name, @NonNull Class<K> keyType, @NonNull Class<V> valueType) {
        this.cacheManager = cacheManager;
        this.name = name;
        this.keyType = keyType;
        this.valueType = valueType;
        this.expiryPolicy = ExpiryPolicyBuilder.timeToLiveExpiration(EXPIRATION);
    }

    public static <K, V> CacheBuilder<K, V> newCache(@NonNull CacheManager cacheManager, @NonNull String name, @NonNull Class<K> keyType, @NonNull Class<V> valueType) {
        return new CacheBuilder<>(cacheManager, name, keyType, valueType);
    }

    public CacheBuilder<K, V> heap(long size) {
        this.heapSize = size;
        return this;
    }

    public CacheBuilder<K, V> offheap(long size) {
        this.offheapSize = size;
        return this;
    }

    public CacheBuilder<K, V> disk(long size) {
        this.diskSize = size;
        return this;
    }

    public CacheBuilder<K, V> withTimeToLiveExpiration(@NonNull Duration duration) {
        this.expiryPolicy = ExpiryPolicyBuilder.timeToLiveExpiration(duration);
        return this;
    }

    public CacheBuilder<K, V> withTimeToLiveExpirationByMinutes(long duration) {
        return this.withTimeToLiveExpiration(Duration.of(duration, ChronoUnit.MINUTES));
    }

    public CacheBuilder<K, V> withTimeToIdleExpiration(@NonNull Duration duration) {
        this.expiryPolicy = ExpiryPolicyBuilder.timeToIdleExpiration(duration);
        return this;
    }

    public CacheBuilder<K, V> withTimeToIdleExpirationByMinutes(long duration) {
        return this.withTimeToIdleExpiration(Duration.of(duration, ChronoUnit.MINUTES));
    }

    public CacheBuilder<K, V> withNoExpiration() {
        this.expiryPolicy = ExpiryPolicyBuilder.noExpiration();
        return this;
    }

    public Cache<K, V> build() {
        boolean isPersistent = this.isCacheManagerPersistent(cacheManager);

        ResourcePoolsBuilder resourcePoolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder();
        if (heapSize != null)
            resourcePoolsBuilder = ResourcePoolsBuilder.heap(heapSize);
        if (offheapSize != null)
            resourcePoolsBuilder = resourcePoolsBuilder.offheap(offheapSize, MemoryUnit.MB);
        if (diskSize != null)
            resourcePoolsBuilder = resourcePoolsBuilder.disk(diskSize, MemoryUnit.MB, true);
        // Example: with no sizes set on a manager without persistence, the cache gets 20 MB
        // off-heap and a five-minute time-to-live.
        if (heapSize == null && offheapSize == null && diskSize == null) {
            if (isPersistent)
                resourcePoolsBuilder = resourcePoolsBuilder.disk(DISK_SIZE, MemoryUnit.MB);
            else
                resourcePoolsBuilder = resourcePoolsBuilder.offheap(OFF_HEAP_SIZE, MemoryUnit.MB);
        }
        CacheConfigurationBuilder<K, V> cacheConfigurationBuilder =
                CacheConfigurationBuilder.newCacheConfigurationBuilder(keyType, valueType, resourcePoolsBuilder)
                                         .withExpiry(expiryPolicy);
        // Ehcache rejects a name that already belongs to a cache in this manager.
        return cacheManager.createCache(name, cacheConfigurationBuilder.build());
    }

    private boolean isCacheManagerPersistent(@NonNull CacheManager cacheManager) {
        // usingPersistence in CacheManagerBuilder adds exactly this kind of configuration, so this
        // detects managers built with a persistence folder.
        return cacheManager.getRuntimeConfiguration()
                           .getServiceCreationConfigurations()
                           .stream()
                           .anyMatch(CacheManagerPersistenceConfiguration.class::isInstance);
    }
}
