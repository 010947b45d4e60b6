package io.ixlatra.appfuse.cache.adapter.ehcache;

import io.ixlatra.appfuse.cache.config.ExpiryConfiguration;
import io.ixlatra.appfuse.cache.config.TierConfiguration;

import org.ehcache.config.CacheConfiguration;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.config.units.MemoryUnit;
import org.ehcache.expiry.ExpiryPolicy;

/**
 * Utility for mapping domain-specific cache configurations to Ehcache configurations.
 *
 */
public class EhcacheConfigMapper {

    private EhcacheConfigMapper() {
        // This throws even if the constructor is reached through reflection.
        throw new UnsupportedOperationException("Utility class cannot be instantiated");
    }

    /**
     * Converts a domain cache configuration to an Ehcache cache configuration.
     *
     * @param config Domain cache configuration
     * @param <K> Key type
     * @param <V> Value type
     * @return Ehcache cache configuration
     */
    public static <K, V> CacheConfiguration<K, V> toEhcacheConfig(
            io.ixlatra.appfuse.cache.config.CacheConfiguration<K, V> config
    ) {
        // Validate configuration
        config.validate();

        // Build resource pools
        ResourcePoolsBuilder poolsBuilder = buildResourcePools(config.getTierConfig());

        // Build expiry policy
        ExpiryPolicy<K, V> expiryPolicy = buildExpiryPolicy(config.getExpiryConfig());

        // Create Ehcache configuration
        CacheConfigurationBuilder<K, V> builder = CacheConfigurationBuilder
            .newCacheConfigurationBuilder(
                config.getKeyType(),
                config.getValueType(),
                poolsBuilder
            )
            .withExpiry(expiryPolicy);

        // The configuration is validated again here because this method is public and can be
        // called without going through createCache.
        return builder.build();
    }

    /**
     * Builds resource pools configuration from tier configuration.
     *
     * @param tierConfig Tier configuration
     * @return Resource pools builder
     */
    private static ResourcePoolsBuilder buildResourcePools(TierConfiguration tierConfig) {
        ResourcePoolsBuilder poolsBuilder = ResourcePoolsBuilder.newResourcePoolsBuilder();

        // Heap tier
        if (tierConfig.getHeapEntries() != null) {
            // heap() starts a new builder and replaces the empty one. That is why heap is handled
            // first: the offheap and disk tiers chain onto its result.
            poolsBuilder = ResourcePoolsBuilder.heap(tierConfig.getHeapEntries());
        }

        // Offheap tier
        if (tierConfig.getOffheapSizeMB() != null) {
            poolsBuilder = poolsBuilder.offheap(tierConfig.getOffheapSizeMB(), MemoryUnit.MB);
        }

        // Disk tier
        if (tierConfig.getDiskSizeMB() != null) {
            // Ehcache needs a persistence directory on the CacheManager for any disk tier. The
            // persistent flag decides whether disk data outlives the manager.
            poolsBuilder = poolsBuilder.disk(
                tierConfig.getDiskSizeMB(),
                MemoryUnit.MB,
                tierConfig.isPersistent()
            );
        }

        return poolsBuilder;
    }

    /**
     * Builds expiry policy from expiry configuration.
     *
     * @param expiryConfig Expiry configuration
     * @param <K> Key type
     * @param <V> Value type
     * @return Expiry policy
     */
    @SuppressWarnings("unchecked")
    private static <K, V> ExpiryPolicy<K, V> buildExpiryPolicy(ExpiryConfiguration expiryConfig) {
        // The switch has no default. A new enum constant stops compilation until it is handled,
        // and a null type throws NullPointerException.
        ExpiryPolicy<?, ?> policy = switch (expiryConfig.getType()) {
            case TIME_TO_LIVE ->
                ExpiryPolicyBuilder.timeToLiveExpiration(expiryConfig.getDuration());

            case TIME_TO_IDLE ->
                ExpiryPolicyBuilder.timeToIdleExpiration(expiryConfig.getDuration());

            case NO_EXPIRATION ->
                ExpiryPolicyBuilder.noExpiration();
        };

        // The builder methods return policies typed on Object. The cast is unchecked but holds,
        // because these policies never inspect keys or values.
        return (ExpiryPolicy<K, V>) policy;
    }
}
