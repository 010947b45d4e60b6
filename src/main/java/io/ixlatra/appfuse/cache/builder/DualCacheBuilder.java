package io.ixlatra.appfuse.cache.builder;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.config.CacheConfiguration;
import io.ixlatra.appfuse.cache.config.ExpiryConfiguration;
import io.ixlatra.appfuse.cache.config.TierConfiguration;
import io.ixlatra.appfuse.cache.core.DualLayerCache;

import java.time.Duration;

/**
 * Builder for creating dual-layer cache instances.
 * The dual-layer pattern involves a fast cache with short TTL backed by a
 * durable cache with no expiration.
 *
 * <p>Example usage:
 * <pre>
 * Cache&lt;String, UserDTO&gt; cache = DualCacheBuilder
 *     .newCache(cacheManager, "userCache", String.class, UserDTO.class)
 *     .fastHeap(2000)
 *     .fastOffheap(20)
 *     .fastTtl(30)  // minutes
 *     .store(100)   // MB
 *     .build();
 * </pre>
 */
public class DualCacheBuilder<K, V> {

    private final CacheManager cacheManager;
    private final String name;
    private final Class<K> keyType;
    private final Class<V> valueType;

    // Fast layer configuration
    private Long fastHeapEntries;
    /**
     * Null sizes mean the tier was not requested, and they are passed through to TierConfiguration
     * unchanged.
     */
    private Long fastOffheapSizeMB;
    /**
     * The fast layer TTL defaults to 30 minutes, unlike the five-minute default in CacheBuilder.
     */
    private Duration fastTtl = Duration.ofMinutes(30);

    // Durable layer configuration
    private static final long DURABLE_HEAP_ENTRIES = 100;
    private Long durableOffheapSizeMB;
    /**
     * The durable layer has no heap size setting. Only offheap (store) and disk (persistentStore)
     * apply to it; when both are set it gets DURABLE_HEAP_ENTRIES on heap above them.
     */
    private Long durableDiskSizeMB;
    private boolean persistent = false;
    private boolean managed = true;

    private DualCacheBuilder(CacheManager cacheManager, String name, Class<K> keyType, Class<V> valueType) {
        this.cacheManager = cacheManager;
        this.name = name;
        this.keyType = keyType;
        this.valueType = valueType;
    }

    /**
     * Start building a new dual-layer cache.
     *
     * @param cacheManager the cache manager to use
     * @param name         the cache name
     * @param keyType      the key type
     * @param valueType    the value type
     * @param <K>          key type
     * @param <V>          value type
     * @return a new DualCacheBuilder instance
     */
    public static <K, V> DualCacheBuilder<K, V> newCache(
            CacheManager cacheManager,
            String name,
            Class<K> keyType,
            Class<V> valueType) {
        return new DualCacheBuilder<>(cacheManager, name, keyType, valueType);
    }

    /**
     * Configure the fast layer heap tier.
     *
     * @param entries maximum number of entries in the fast cache heap
     * @return this builder
     */
    public DualCacheBuilder<K, V> fastHeap(long entries) {
        this.fastHeapEntries = entries;
        return this;
    }

    /**
     * Configure the fast layer offheap tier.
     *
     * @param sizeMB size in megabytes for the fast cache offheap
     * @return this builder
     */
    public DualCacheBuilder<K, V> fastOffheap(long sizeMB) {
        this.fastOffheapSizeMB = sizeMB;
        return this;
    }

    /**
     * Configure the TTL for the fast cache layer.
     *
     * @param duration the TTL duration
     * @return this builder
     */
    public DualCacheBuilder<K, V> fastTtl(Duration duration) {
        this.fastTtl = duration;
        return this;
    }

    /**
     * Configure the TTL for the fast cache layer in minutes.
     *
     * @param minutes the TTL in minutes
     * @return this builder
     */
    public DualCacheBuilder<K, V> fastTtl(long minutes) {
        return fastTtl(Duration.ofMinutes(minutes));
    }

    /**
     * Configure the durable cache layer offheap tier.
     *
     * @param sizeMB size in megabytes for the durable cache offheap
     * @return this builder
     */
    public DualCacheBuilder<K, V> store(long sizeMB) {
        this.durableOffheapSizeMB = sizeMB;
        return this;
    }

    /**
     * Configure the durable cache layer with persistent disk tier.
     *
     * @param sizeMB size in megabytes for the durable cache disk
     * @return this builder
     */
    public DualCacheBuilder<K, V> persistentStore(long sizeMB) {
        // Only the disk size and persistence change here. A store size set earlier is kept, so the
        // durable layer can have both offheap and disk tiers.
        this.durableDiskSizeMB = sizeMB;
        this.persistent = true;
        return this;
    }

    /**
     * Set whether both caches should be marked as managed. Default is true.
     *
     * @param managed true to mark both caches as managed
     * @return this builder
     */
    public DualCacheBuilder<K, V> managed(boolean managed) {
        // One flag covers both layers, so they cannot be marked differently.
        this.managed = managed;
        return this;
    }

    /**
     * Build and create the dual-layer cache.
     * This creates two underlying caches: one fast with TTL and one durable with
     * no expiration.
     *
     * @return the created DualLayerCache instance
     */
    public DualLayerCache<K, V> build() {
        // Create fast layer cache (with TTL)
        Cache<K, V> fastLayer = buildFastLayer();

        // Create durable layer cache (no expiration)
        Cache<K, V> durableLayer = buildDurableLayer();

        // The fast layer is created before the durable one. If creating the durable layer throws,
        // the fast cache has already been created through the manager and is not removed here.
        return new DualLayerCache<>(fastLayer, durableLayer, name);
    }

    private Cache<K, V> buildFastLayer() {
        // Layer names are derived from the given name: "userCache" yields "userCache.fast" and
        // "userCache.durable". Both layers are created under these names, never under the plain
        // name.
        String fastLayerName = name + ".fast";

        TierConfiguration tierConfig = TierConfiguration.builder()
                .heapEntries(fastHeapEntries)
                .offheapSizeMB(fastOffheapSizeMB)
                .persistent(false) // Fast layer is never persistent
                .build();

        // The fast layer always uses TTL, never TTI, so its entries expire a fixed time after
        // creation no matter how often they are read.
        ExpiryConfiguration expiryConfig = ExpiryConfiguration.builder()
                .type(ExpiryConfiguration.ExpiryType.TIME_TO_LIVE)
                .duration(fastTtl)
                .build();

        CacheConfiguration<K, V> configuration = CacheConfiguration.<K, V>builder()
                .name(fastLayerName)
                .keyType(keyType)
                .valueType(valueType)
                .tierConfig(tierConfig)
                .expiryConfig(expiryConfig)
                .managed(managed)
                .build();

        return cacheManager.createCache(configuration);
    }

    private Cache<K, V> buildDurableLayer() {
        String durableLayerName = name + ".durable";

        // Ehcache stacks offheap and disk only beneath a heap tier, so that combination gets a
        // small heap tier; otherwise the durable layer has offheap or disk alone.
        boolean stacked = durableOffheapSizeMB != null && durableDiskSizeMB != null;
        TierConfiguration tierConfig = TierConfiguration.builder()
                .heapEntries(stacked ? DURABLE_HEAP_ENTRIES : null)
                .offheapSizeMB(durableOffheapSizeMB)
                .diskSizeMB(durableDiskSizeMB)
                .persistent(persistent)
                .build();

        // With no expiry, entries leave the durable layer only through size-based eviction. It
        // still holds values after the fast layer's TTL has passed.
        ExpiryConfiguration expiryConfig = ExpiryConfiguration.noExpiration();

        CacheConfiguration<K, V> configuration = CacheConfiguration.<K, V>builder()
                .name(durableLayerName)
                .keyType(keyType)
                .valueType(valueType)
                .tierConfig(tierConfig)
                .expiryConfig(expiryConfig)
                .managed(managed)
                .build();

        return cacheManager.createCache(configuration);
    }
}
