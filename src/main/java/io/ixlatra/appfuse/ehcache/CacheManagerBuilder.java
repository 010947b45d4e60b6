/*
 * Builds an Ehcache CacheManager step by step, optionally adding a persistence folder and a
 * profiler's statistics service. Each option reassigns the wrapped Ehcache builder, because that
 * builder returns a new instance on every with or using call.
 */
package io.ixlatra.appfuse.ehcache;

import java.io.File;
import java.nio.file.Path;

import org.ehcache.CacheManager;
import org.springframework.lang.NonNull;

public class CacheManagerBuilder {
    @NonNull private org.ehcache.config.builders.CacheManagerBuilder builder;

    public CacheManagerBuilder() {
        this.builder = org.ehcache.config.builders.CacheManagerBuilder.newCacheManagerBuilder();
    }

    public static CacheManagerBuilder newCacheManager() {
        return new CacheManagerBuilder();
    }

    public CacheManagerBuilder usingPersistence(@NonNull Path folder) {
        return usingPersistence(folder.toFile());
    }

    public CacheManagerBuilder usingPersistence(@NonNull File folder) {
        this.builder = this.builder.with(org.ehcache.config.builders.CacheManagerBuilder.persistence(folder));
        return this;
    }

    public CacheManagerBuilder usingProfiler(@NonNull CacheProfiler cacheProfiler) {
        this.builder = this.builder.using(cacheProfiler.getStatisticsService());
        return this;
    }

    public CacheManager build() {
        // true initialises the manager, so caches can be created on it right away.
        return this.builder.build(true);
    }
}
