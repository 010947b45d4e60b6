package io.ixlatra.appfuse.cache.api;

import io.ixlatra.appfuse.cache.config.CacheConfiguration;

import java.util.Collection;

/**
 * Creates, looks up and switches named caches.
 */
public interface CacheManager extends AutoCloseable {

    <K, V> Cache<K, V> createCache(CacheConfiguration<K, V> configuration);

    /**
     * @return the cache, or null when no cache has that name
     */
    <K, V> Cache<K, V> getCache(String name, Class<K> keyType, Class<V> valueType);

    void removeCache(String name);

    Collection<String> getCacheNames();

    boolean hasCache(String name);

    void disableAll();

    void enableAll();

    boolean isEnabled();

    void disableCache(String name);

    void enableCache(String name);

    boolean isCacheEnabled(String name);

    @Override
    void close();
}
