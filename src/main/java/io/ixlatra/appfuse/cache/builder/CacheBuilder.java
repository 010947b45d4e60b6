package io.ixlatra.appfuse.cache.builder;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.config.CacheConfiguration;
import io.ixlatra.appfuse.cache.config.ExpiryConfiguration;
import io.ixlatra.appfuse.cache.config.TierConfiguration;

import java.time.Duration;

/**
 * Builder for creating and configuring cache instances.
 * Provides a fluent API for cache configuration with sensible defaults.
 */
public class CacheBuilder<K, V> {

    private final CacheManager cacheManager;
    private final String name;
    private final Class<K> keyType;
    private final Class<V> valueType;

    /**
     * A null tier size means that tier was never requested. The null goes through to
     * TierConfiguration unchanged, so only tiers set by heap, offheap, disk or persistentDisk
     * carry a value.
     */
    private Long heapEntries;
    private Long offheapSizeMB;
    private Long diskSizeMB;
    private boolean persistent = false;
    private ExpiryConfiguration.ExpiryType expiryType = ExpiryConfiguration.ExpiryType.TIME_TO_LIVE;
    /**
     * This is the same five-minute TTL as ExpiryConfiguration.defaultConfig, so a cache built with
     * no expiry call gets the same expiry as a configuration built without one.
     */
    private Duration expiryDuration = Duration.ofMinutes(5); // default 5 minutes
    private boolean managed = true;

    private CacheBuilder(CacheManager cacheManager, String name, Class<K> keyType, Class<V> valueType) {
        this.cacheManager = cacheManager;
        this.name = name;
        this.keyType = keyType;
        this.valueType = valueType;
    }

    /**
     * Start building a new cache.
     *
     * @param cacheManager the cache manager to use
     * @param name         the cache name
     * @param keyType      the key type
     * @param valueType    the value type
     * @param <K>          key type
     * @param <V>          value type
     * @return a new CacheBuilder instance
     */
    public static <K, V> CacheBuilder<K, V> newCache(
            CacheManager cacheManager,
            String name,
            Class<K> keyType,
            Class<V> valueType) {
        return new CacheBuilder<>(cacheManager, name, keyType, valueType);
    }

    /**
     * Add a heap tier with maximum entry count.
     *
     * @param entries maximum number of entries
     * @return this builder
     */
    public CacheBuilder<K, V> heap(long entries) {
        this.heapEntries = entries;
        return this;
    }

    /**
     * Add an offheap tier with size in MB.
     *
     * @param sizeMB size in megabytes
     * @return this builder
     */
    public CacheBuilder<K, V> offheap(long sizeMB) {
        this.offheapSizeMB = sizeMB;
        return this;
    }

    /**
     * Add a disk tier with size in MB.
     *
     * @param sizeMB size in megabytes
     * @return this builder
     */
    public CacheBuilder<K, V> disk(long sizeMB) {
        this.diskSizeMB = sizeMB;
        return this;
    }

    /**
     * Enable persistence for this cache.
     *
     * @return this builder
     */
    public CacheBuilder<K, V> persistent() {
        this.persistent = true;
        return this;
    }

    /**
     * Set disk size and enable persistence.
     *
     * @param sizeMB size in megabytes
     * @return this builder
     */
    public CacheBuilder<K, V> persistentDisk(long sizeMB) {
        // Unlike disk, this also turns persistence on. Calling disk alone leaves persistent false
        // unless persistent() is called too.
        this.diskSizeMB = sizeMB;
        this.persistent = true;
        return this;
    }

    /**
     * Set time-to-live expiry policy.
     *
     * @param duration the TTL duration
     * @return this builder
     */
    public CacheBuilder<K, V> ttl(Duration duration) {
        // ttl, tti and noExpiration each replace both type and duration, so whichever is called
        // last wins.
        this.expiryType = ExpiryConfiguration.ExpiryType.TIME_TO_LIVE;
        this.expiryDuration = duration;
        return this;
    }

    /**
     * Set time-to-live expiry policy in minutes.
     *
     * @param minutes the TTL in minutes
     * @return this builder
     */
    public CacheBuilder<K, V> ttl(long minutes) {
        // Duration.ofMinutes throws ArithmeticException when minutes times 60 overflows a long.
        // For example, ttl(30) gives a 30-minute TTL.
        return ttl(Duration.ofMinutes(minutes));
    }

    /**
     * Set time-to-idle expiry policy.
     *
     * @param duration the TTI duration
     * @return this builder
     */
    public CacheBuilder<K, V> tti(Duration duration) {
        this.expiryType = ExpiryConfiguration.ExpiryType.TIME_TO_IDLE;
        this.expiryDuration = duration;
        return this;
    }

    /**
     * Set time-to-idle expiry policy in minutes.
     *
     * @param minutes the TTI in minutes
     * @return this builder
     */
    public CacheBuilder<K, V> tti(long minutes) {
        return tti(Duration.ofMinutes(minutes));
    }

    /**
     * Set no expiration.
     *
     * @return this builder
     */
    public CacheBuilder<K, V> noExpiration() {
        this.expiryType = ExpiryConfiguration.ExpiryType.NO_EXPIRATION;
        // The duration is cleared because NO_EXPIRATION carries none. A later ttl or tti call sets
        // it again.
        this.expiryDuration = null;
        return this;
    }

    /**
     * Set whether to mark this cache as managed. Default is true.
     *
     * @param managed true to mark the cache as managed
     * @return this builder
     */
    public CacheBuilder<K, V> managed(boolean managed) {
        this.managed = managed;
        return this;
    }

    /**
     * Build and register the cache.
     *
     * @return the created cache instance
     */
    public Cache<K, V> build() {
        // Every build call makes fresh configuration objects from the current fields and passes
        // them to createCache under the same name. Calling build again therefore asks the manager
        // for that cache name again.
        TierConfiguration tierConfig = TierConfiguration.builder()
                .heapEntries(heapEntries)
                .offheapSizeMB(offheapSizeMB)
                .diskSizeMB(diskSizeMB)
                .persistent(persistent)
                .build();
        if (!tierConfig.hasAnyTier()) {
            tierConfig = TierConfiguration.defaultConfig();
        }

        ExpiryConfiguration expiryConfig = ExpiryConfiguration.builder()
                .type(expiryType)
                .duration(expiryDuration)
                .build();

        CacheConfiguration<K, V> configuration = CacheConfiguration.<K, V>builder()
                .name(name)
                .keyType(keyType)
                .valueType(valueType)
                .tierConfig(tierConfig)
                .expiryConfig(expiryConfig)
                .managed(managed)
                .build();

        return cacheManager.createCache(configuration);
    }
}
