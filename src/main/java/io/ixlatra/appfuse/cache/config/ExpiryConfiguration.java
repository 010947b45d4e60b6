package io.ixlatra.appfuse.cache.config;

import java.time.Duration;

import lombok.Builder;
import lombok.Data;

/**
 * Declarative configuration for cache expiry policy.
 * Defines how entries expire and are evicted from the cache.
 */
@Data
@Builder
public class ExpiryConfiguration {

    /**
     * Each factory below pairs a type with a duration. NO_EXPIRATION is the only one given a null
     * duration.
     */
    public enum ExpiryType {
        TIME_TO_LIVE, // All entries expire after duration from creation
        TIME_TO_IDLE, // All entries expire after duration of non-use
        NO_EXPIRATION // Entries never expire
    }

    /**
     * The type of expiry policy.
     */
    private final ExpiryType type;

    /**
     * The duration for expiry. Required for TIME_TO_LIVE and TIME_TO_IDLE.
     */
    private final Duration duration;

    /**
     * Creates a time-to-live expiry configuration.
     * Entries expire a fixed duration after creation, regardless of access.
     * 
     * @param duration the time to live
     * @return expiry configuration with time-to-live policy
     */
    public static ExpiryConfiguration timeToLive(Duration duration) {
        // @Data with final fields generates getters but no setters, so a built configuration
        // cannot be changed afterwards.
        return ExpiryConfiguration.builder()
                .type(ExpiryType.TIME_TO_LIVE)
                .duration(duration)
                .build();
    }

    /**
     * Creates a time-to-idle expiry configuration.
     * Entries expire after a duration of non-use.
     * 
     * @param duration the time idle before expiry
     * @return expiry configuration with time-to-idle policy
     */
    public static ExpiryConfiguration timeToIdle(Duration duration) {
        return ExpiryConfiguration.builder()
                .type(ExpiryType.TIME_TO_IDLE)
                .duration(duration)
                .build();
    }

    /**
     * Creates configuration with no expiration.
     * Entries are only evicted based on size constraints.
     * 
     * @return expiry configuration with no expiration
     */
    public static ExpiryConfiguration noExpiration() {
        // The builder would leave duration null anyway, since it has no @Builder.Default; this
        // call only states it.
        return ExpiryConfiguration.builder()
                .type(ExpiryType.NO_EXPIRATION)
                .duration(null)
                .build();
    }

    /**
     * Creates default configuration.
     * Uses time-to-live of 5 minutes.
     * 
     * @return default expiry configuration
     */
    public static ExpiryConfiguration defaultConfig() {
        // Five minutes is the TTL CacheBuilder starts with. It is also what CacheConfiguration
        // falls back to when no expiryConfig is set.
        return timeToLive(Duration.ofMinutes(5));
    }
}
