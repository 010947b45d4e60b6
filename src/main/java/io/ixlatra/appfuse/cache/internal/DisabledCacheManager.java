/*
 * Provides a cache manager whose caches never hold values but are still registered by name, so
 * creation, lookup and removal behave like a working manager. createCache validates the
 * configuration and registers a DisabledCache under its name. getCache hands that cache back only
 * when the requested key and value classes match the configuration. Each DisabledCache answers
 * reads with null or false, ignores writes, and reports a zero-capacity status. close empties the
 * registry.
 */
package io.ixlatra.appfuse.cache.internal;

import io.ixlatra.appfuse.cache.api.Cache;
import io.ixlatra.appfuse.cache.api.CacheManager;
import io.ixlatra.appfuse.cache.api.CacheStatistics;
import io.ixlatra.appfuse.cache.api.CacheStatus;
import io.ixlatra.appfuse.cache.config.CacheConfiguration;

import java.time.LocalDateTime;
import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Cache manager that does nothing.
 *
 * <p>The API contract is preserved, but every cache operation is a no-op.</p>
 *
 * <p>Registered caches are tracked by name so repeated creation attempts,
 * lookups, and removals still behave consistently, while all cached values are
 * discarded.</p>
 */
public final class DisabledCacheManager implements CacheManager {

    /**
     * A concurrent map so parallel createCache calls can race through putIfAbsent; each name maps
     * to at most one cache.
     */
    private final Map<String, DisabledCache<?, ?>> caches = new ConcurrentHashMap<>();

    @Override
    public <K, V> Cache<K, V> createCache(CacheConfiguration<K, V> configuration) {
        // Validation runs before registration, so an invalid configuration never reaches the map.
        configuration.validate();

        DisabledCache<K, V> cache = new DisabledCache<>(configuration);
        // putIfAbsent checks and inserts atomically: when two threads create the same name, one
        // succeeds and the other gets IllegalStateException, leaving the first cache in place.
        if (caches.putIfAbsent(configuration.getName(), cache) != null) {
            throw new IllegalStateException("Cache '" + configuration.getName() + "' already exists");
        }
        return cache;
    }

    @Override
    public <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType) {
        DisabledCache<?, ?> cache = caches.get(name);
        if (cache == null) {
            // An unknown name yields null rather than an exception.
            return null;
        }

        CacheConfiguration<?, ?> configuration = cache.getConfiguration();
        // Class equality is exact: a cache created with Integer keys fails here when requested
        // with Number.class.
        if (!configuration.getKeyType().equals(keyType) || !configuration.getValueType().equals(valueType)) {
            throw new IllegalArgumentException("Cache '" + name + "' type mismatch");
        }

        // The unchecked cast relies on the type check above.
        return (Cache<K, V>) cache;
    }

    @Override
    public void removeCache(String name) {
        caches.remove(name);
    }

    @Override
    public Collection<String> getCacheNames() {
        // This is the map's live key view, so later creates and removals show through it.
        return caches.keySet();
    }

    @Override
    public boolean hasCache(String name) {
        return caches.containsKey(name);
    }

    @Override
    public void disableAll() {
        // Caching is already disabled for every manager instance.
    }

    @Override
    public void enableAll() {
        // The no-op implementation never enables caching.
    }

    @Override
    public boolean isEnabled() {
        return false;
    }

    @Override
    public void disableCache(String name) {
        // Named caches remain no-ops.
    }

    @Override
    public void enableCache(String name) {
        // Named caches remain no-ops.
    }

    @Override
    public boolean isCacheEnabled(String name) {
        return false;
    }

    @Override
    public void close() {
        // After clearing, every name can be created again; the manager itself stays usable.
        caches.clear();
    }

    private static final class DisabledCache<K, V> implements Cache<K, V> {

        private final CacheConfiguration<K, V> configuration;
        /**
         * Captured once; getStatus reports it as both the creation and the last-update time, since
         * the cache never changes.
         */
        private final LocalDateTime createdAt = LocalDateTime.now();

        private DisabledCache(CacheConfiguration<K, V> configuration) {
            this.configuration = configuration;
        }

        @Override
        public V get(K key) {
            return null;
        }

        @Override
        public void put(K key, V value) {
            // The no-op implementation never stores values.
        }

        @Override
        public void remove(K key) {
            // There is never any cached value to remove.
        }

        @Override
        public boolean remove(K key, V expectedValue) {
            // Nothing is ever stored, so there is no value to match.
            return false;
        }

        @Override
        public void clear() {
            // There is never any cached value to clear.
        }

        @Override
        public boolean containsKey(K key) {
            return false;
        }

        @Override
        public void disable() {
            // The cache is already disabled.
        }

        @Override
        public void enable() {
            // This implementation cannot be enabled.
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public CacheStatistics getStatistics() {
            // Built on each call from the name alone, because no hits or misses are counted.
            return CacheStatistics.reset(configuration.getName());
        }

        @Override
        public CacheStatus getStatus() {
            // All capacity figures are zero, and the WARNING health with an error message marks
            // the cache as hard-disabled to anyone reading its status.
            return CacheStatus.builder()
                    .cacheName(configuration.getName())
                    .cacheType("Disabled")
                    .enabled(false)
                    .createdAt(createdAt)
                    .lastUpdatedAt(createdAt)
                    .capacityInfo(CacheStatus.CapacityInfo.builder()
                            .usedEntries(0L)
                            .maxEntries(0L)
                            .usedMemory(0L)
                            .maxMemory(0L)
                            .build())
                    .healthStatus(CacheStatus.HealthStatus.WARNING)
                    .errorMessage("Cache manager is hard-disabled")
                    .build();
        }

        @Override
        public String getName() {
            return configuration.getName();
        }

        @Override
        public CacheConfiguration<K, V> getConfiguration() {
            return configuration;
        }
    }
}
