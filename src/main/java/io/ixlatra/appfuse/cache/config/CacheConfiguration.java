package io.ixlatra.appfuse.cache.config;

import lombok.Builder;
import lombok.Data;

/**
 * Declarative configuration for a cache instance.
 * Defines name, types, tiers, and expiry policies.
 */
@Data
@Builder
public class CacheConfiguration<K, V> {
    
    /**
     * The unique name of the cache.
     */
    private final String name;
    
    /**
     * The type of keys stored in the cache.
     */
    private final Class<K> keyType;
    
    /**
     * The type of values stored in the cache.
     */
    private final Class<V> valueType;
    
    /**
     * The tier configuration (heap, offheap, disk).
     */
    @Builder.Default
    private final TierConfiguration tierConfig = TierConfiguration.defaultConfig();
    
    /**
     * The expiry policy configuration.
     */
    @Builder.Default
    private final ExpiryConfiguration expiryConfig = ExpiryConfiguration.defaultConfig();
    
    /**
     * Whether this cache is managed by the cache manager.
     * Default is true.
     */
    @Builder.Default
    private final boolean managed = true;
    
    /**
     * Validates the configuration for consistency.
     * 
     * @throws IllegalArgumentException if configuration is invalid
     */
    public void validate() {
        // A blank name such as "  " is rejected, but an accepted name is stored untrimmed.
        if (name == null || name.trim().isEmpty()) {
            throw new IllegalArgumentException("Cache name cannot be null or empty");
        }
        
        if (keyType == null) {
            throw new IllegalArgumentException("Key type cannot be null");
        }
        
        if (valueType == null) {
            throw new IllegalArgumentException("Value type cannot be null");
        }
        
        // @Builder.Default applies only when the setter is never called. An explicit null
        // tierConfig or expiryConfig still reaches these checks.
        if (tierConfig == null) {
            throw new IllegalArgumentException("Tier configuration cannot be null");
        }
        
        if (expiryConfig == null) {
            throw new IllegalArgumentException("Expiry configuration cannot be null");
        }
        
        // This runs last, after the null check, so tierConfig is known to be non-null. Checking
        // stops at the first failure.
        tierConfig.validate();
    }
}
